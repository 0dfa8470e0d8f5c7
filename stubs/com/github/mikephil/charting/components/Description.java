// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.components;

/** The small text drawn at the chart's bottom right corner. */
public class Description extends ComponentBase {
    private String mText = "Description Label";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
