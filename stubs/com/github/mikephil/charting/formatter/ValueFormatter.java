// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Turns values into the text drawn for axis labels and data values. */
public abstract class ValueFormatter {
    /** By default up to one decimal, e.g. 12.0 gives "12" and 3.25 gives "3.2". */
    public String getFormattedValue(float value) {
        // MPAndroidChart returns String.valueOf(value) here, showing 12 as 12.0.
        return new DecimalFormat("0.#").format(value);
    }
}
