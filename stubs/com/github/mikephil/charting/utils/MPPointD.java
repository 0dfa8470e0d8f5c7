// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.utils;

/** A point in double precision (pixels or chart values). */
public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Always a new object here, while MPAndroidChart takes one from a pool.
     */
    public static MPPointD getInstance(double x, double y) {
        return new MPPointD(x, y);
    }
}
