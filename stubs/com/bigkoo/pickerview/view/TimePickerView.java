// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.TimePickerView (library not served):
// up to six wheels (year, month, day, hour, minute, second; setType picks the shown ones) bounded by
// the range date, with the lower wheels narrowed whenever a higher one reaches a bound. A custom
// layout (setLayoutRes) supplies WheelViews with the ids year, month, day, hour, min and second.
// The picker's root covers the decor view (or a Dialog when isDialog(true)); its content sits in
// dialogContainerLayout at the builder's gravity. returnData() hands the shown date to the listener.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerView {
    private static final String[] IDS = {"year", "month", "day", "hour", "min", "second"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder options;
    private final FrameLayout rootView;
    private final FrameLayout contentContainer;
    private final WheelView[] wheels = new WheelView[6];
    private final int[] values = new int[6];
    private final int[] low = new int[6];
    private final int[] high = new int[6];
    private final int[] start;
    private final int[] end;
    private boolean keyBackCancelable = true;
    private boolean showing;
    private Dialog dialog;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        Context context = options.context;
        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (options.outSideColor != null) rootView.setBackgroundColor(options.outSideColor);
        rootView.setOnClickListener(v -> {
            if (options.outSideCancelable) dismiss();
        });
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyBackCancelable && showing) {
                dismiss();
                return true;
            }
            return false;
        });
        contentContainer = new FrameLayout(context);
        contentContainer.setBackgroundColor(options.bgColor != null ? options.bgColor : 0xFFFFFFFF);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = options.gravity;
        rootView.addView(contentContainer, params);

        View content;
        if (options.layoutRes != 0) {
            content = LayoutInflater.from(context).inflate(options.layoutRes, contentContainer, false);
            for (int i = 0; i < 6; i++) {
                int id = context.getResources().getIdentifier(IDS[i], "id", context.getPackageName());
                wheels[i] = id == 0 ? null : content.findViewById(id);
            }
        } else {
            // Without a custom layout, this builds only the row of wheels. The library's default
            // layout also has a title bar with cancel and confirm buttons. Here the caller must
            // run returnData() and dismiss() itself.
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 6; i++) {
                wheels[i] = new WheelView(context);
                row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            content = row;
        }
        contentContainer.addView(content);
        if (options.customListener != null) options.customListener.customLayout(content);

        Calendar from = options.startDate;
        if (from == null) {
            from = Calendar.getInstance();
            from.clear();
            from.set(1900, Calendar.JANUARY, 1);
        }
        Calendar to = options.endDate;
        if (to == null) {
            to = Calendar.getInstance();
            to.clear();
            to.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        start = fieldsOf(from);
        end = fieldsOf(to);
        int[] initial = fieldsOf(options.date != null ? options.date : Calendar.getInstance());
        System.arraycopy(initial, 0, values, 0, 6);

        for (int i = 0; i < 6; i++) {
            WheelView wheel = wheels[i];
            if (wheel == null) continue;
            wheel.setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            wheel.setTextSize(options.contentTextSize);
            wheel.setLabel(options.labels[i]);
            wheel.isCenterLabel(options.centerLabel);
            if (options.dividerColor != null) wheel.setDividerColor(options.dividerColor);
            if (options.dividerType != null) wheel.setDividerType(options.dividerType);
            if (options.textColorCenter != null) wheel.setTextColorCenter(options.textColorCenter);
            if (options.textColorOut != null) wheel.setTextColorOut(options.textColorOut);
            final int field = i;
            wheel.setOnItemSelectedListener(index -> {
                values[field] = low[field] + index;
                refresh(field + 1);
            });
        }
        refresh(0);
    }

    /** Clamps the fields from index `from` on into the range and refills their wheels. */
    private void refresh(int from) {
        for (int i = from; i < 6; i++) {
            boolean atStart = true;
            boolean atEnd = true;
            for (int j = 0; j < i; j++) {
                atStart &= values[j] == start[j];
                atEnd &= values[j] == end[j];
            }
            low[i] = atStart ? start[i] : min(i);
            high[i] = atEnd ? end[i] : max(i);
            values[i] = Math.max(low[i], Math.min(high[i], values[i]));
            WheelView wheel = wheels[i];
            if (wheel == null) continue;
            List<Integer> items = new ArrayList<>();
            for (int v = low[i]; v <= high[i]; v++) items.add(v);
            wheel.setAdapter(new ArrayWheelAdapter<>(items));
            wheel.setCurrentItem(values[i] - low[i]);
        }
    }

    private int min(int field) {
        return field == 0 ? start[0] : field == 1 || field == 2 ? 1 : 0;
    }

    private int max(int field) {
        switch (field) {
            case 0: return end[0];
            case 1: return 12;
            case 2:
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(values[0], values[1] - 1, 1);
                return c.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3: return 23;
            default: return 59;
        }
    }

    private static int[] fieldsOf(Calendar c) {
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) f[i] = c.get(FIELDS[i]) + (i == 1 ? 1 : 0);
        return f;
    }

    public ViewGroup getDialogContainerLayout() {
        return contentContainer;
    }

    public void setKeyBackCancelable(boolean cancelable) {
        keyBackCancelable = cancelable;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        show(true);
    }

    /**
     * withAnim is ignored. The picker appears at once, and dismiss() removes it at once, while the
     * library's picker slides in and out with an animation.
     */
    public void show(boolean withAnim) {
        if (showing) return;
        showing = true;
        if (options.dialog) {
            dialog = new Dialog(options.context);
            dialog.setCancelable(keyBackCancelable);
            dialog.setOnDismissListener(d -> showing = false);
            dialog.setContentView(rootView);
            dialog.show();
            return;
        }
        ViewGroup parent = options.decorView;
        if (parent == null && options.context instanceof Activity) {
            parent = ((Activity) options.context).findViewById(android.R.id.content);
        }
        if (parent != null) parent.addView(rootView);
        rootView.requestFocus();
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    /** Hands the date the wheels show to the builder's OnTimeSelectListener. */
    public void returnData() {
        if (options.listener == null) return;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1] - 1, 1, values[3], values[4], values[5]);
        c.set(Calendar.DAY_OF_MONTH, values[2]);
        options.listener.onTimeSelect(c.getTime(), null);
    }
}
