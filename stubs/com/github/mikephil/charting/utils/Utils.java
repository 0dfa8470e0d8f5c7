// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;

/** Small helpers shared by the stand-in classes. */
public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // Needs no Utils.init here, while MPAndroidChart returns dp unchanged before init.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float calcTextWidth(Paint paint, String text) {
        return text == null ? 0f : paint.measureText(text);
    }

    public static float calcTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }
}
