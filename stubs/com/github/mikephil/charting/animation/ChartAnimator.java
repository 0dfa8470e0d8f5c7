// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.animation;

/**
 * Holds the drawing phases (0..1 of the data shown along x and y). Nothing is animated here:
 * an animation request shows the full data at once.
 */
public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        mPhaseX = Math.max(0f, Math.min(1f, phase));
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void setPhaseY(float phase) {
        mPhaseY = Math.max(0f, Math.min(1f, phase));
    }

    /** Shows the data fully; the duration and easing are not played out. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        // Jumps to 1 at once; MPAndroidChart animates the phase from 0 to 1 over the duration.
        mPhaseY = 1f;
    }

    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        mPhaseX = 1f;
    }
}
