// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** Easing curves that callers name when they ask for an animation. */
public class Easing {
    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    public static final EasingFunction Linear = input -> input;

    public static final EasingFunction EaseInOutQuad = input -> {
        float t = input * 2f;
        if (t < 1f) return 0.5f * t * t;
        t -= 1f;
        return -0.5f * (t * (t - 2f) - 1f);
    };
}
