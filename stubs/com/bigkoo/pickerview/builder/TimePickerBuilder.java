// Stand-in for Android-PickerView's com.bigkoo.pickerview.builder.TimePickerBuilder (library not
// served): collects the options of a date/time wheel picker and builds a TimePickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.contrarywind.view.WheelView;

import java.util.Calendar;

public class TimePickerBuilder {
    /**
     * The options live in public fields here for TimePickerView to read, whereas the library's
     * TimePickerBuilder keeps them in a PickerOptions object that it hands to TimePickerView.
     */
    public final Context context;
    public final OnTimeSelectListener listener;
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String[] labels = {"", "", "", "", "", ""};
    public int layoutRes;
    public CustomListener customListener;
    public int contentTextSize = 18;
    /** Sizes of the built-in title bar, which a custom layout (setLayoutRes) replaces. */
    public int titleSize = 18;
    public int subCalSize = 17;
    public boolean centerLabel = true;
    public ViewGroup decorView;
    public boolean dialog;
    public Integer dividerColor;
    public WheelView.DividerType dividerType;
    public Integer outSideColor;
    public Integer bgColor;
    public Integer textColorOut;
    public Integer textColorCenter;
    public boolean outSideCancelable = true;
    public int gravity = Gravity.BOTTOM;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public TimePickerBuilder setLayoutRes(int res, CustomListener customListener) {
        this.layoutRes = res;
        this.customListener = customListener;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) { contentTextSize = size; return this; }

    public TimePickerBuilder setTitleSize(int size) { titleSize = size; return this; }

    public TimePickerBuilder setSubCalSize(int size) { subCalSize = size; return this; }

    public TimePickerBuilder isCenterLabel(boolean centerLabel) { this.centerLabel = centerLabel; return this; }

    public TimePickerBuilder setDecorView(ViewGroup decorView) { this.decorView = decorView; return this; }

    public TimePickerBuilder isDialog(boolean dialog) { this.dialog = dialog; return this; }

    public TimePickerBuilder setDividerColor(int color) { dividerColor = color; return this; }

    public TimePickerBuilder setDividerType(WheelView.DividerType type) { dividerType = type; return this; }

    public TimePickerBuilder setOutSideColor(int color) { outSideColor = color; return this; }

    public TimePickerBuilder setBgColor(int color) { bgColor = color; return this; }

    public TimePickerBuilder setTextColorOut(int color) { textColorOut = color; return this; }

    public TimePickerBuilder setTextColorCenter(int color) { textColorCenter = color; return this; }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) { outSideCancelable = cancelable; return this; }

    public TimePickerBuilder setGravity(int gravity) { this.gravity = gravity; return this; }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
