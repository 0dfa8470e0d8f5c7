// Stand-in for Android-PickerView's com.contrarywind.view.WheelView (library not served): a vertical
// wheel of adapter items with the selected item in the middle between two divider lines. Dragging
// moves it and it snaps to the nearest item on release; a tap above or below the middle moves to the
// tapped item; either tells the OnItemSelectedListener. Cyclic wheels wrap around. Text size is in sp.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {

    public enum DividerType { FILL, WRAP, CIRCLE }

    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private int currentItem;
    private boolean cyclic = false;
    private int visibleCount = 7;
    private boolean alphaGradient = false;
    private String label;
    private boolean centerLabel = true;
    private int textColorCenter = 0xFF2A2A2A;
    private int textColorOut = 0xFFA8A8A8;
    private DividerType dividerType = DividerType.FILL;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downY;
    private float lastY;
    private float offsetY;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(20f);
        dividerPaint.setColor(0xFFD5D5D5);
        dividerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        dividerPaint.setStyle(Paint.Style.STROKE);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = clamp(currentItem);
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = clamp(currentItem);
        offsetY = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setTextColorCenter(int color) {
        textColorCenter = color;
        invalidate();
    }

    public void setTextColorOut(int color) {
        textColorOut = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setDividerType(DividerType type) {
        dividerType = type;
        invalidate();
    }

    public void setItemsVisibleCount(int count) {
        visibleCount = count % 2 == 0 ? count + 1 : count;
        requestLayout();
        invalidate();
    }

    public void setAlphaGradient(boolean alphaGradient) {
        this.alphaGradient = alphaGradient;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void isCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        int n = count();
        if (n == 0) return 0;
        if (cyclic) return ((index % n) + n) % n;
        return Math.max(0, Math.min(n - 1, index));
    }

    private float itemHeight() {
        return textPaint.getTextSize() * 2f;
    }

    private String textAt(int index) {
        Object item = adapter.getItem(index);
        String text = String.valueOf(item);
        return label == null || label.isEmpty() || centerLabel ? text : text + label;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < count(); i++) widest = Math.max(widest, textPaint.measureText(textAt(i)));
        int width = resolveSize((int) (widest + textPaint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (itemHeight() * visibleCount) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float top = centerY - h / 2f;
        float bottom = centerY + h / 2f;
        if (dividerType == DividerType.CIRCLE) {
            canvas.drawCircle(centerX, centerY, h * 0.6f, dividerPaint);
        } else {
            float left = 0;
            float right = getWidth();
            if (dividerType == DividerType.WRAP && count() > 0) {
                float half = textPaint.measureText(textAt(currentItem)) / 2f + textPaint.getTextSize() / 2f;
                left = centerX - half;
                right = centerX + half;
            }
            canvas.drawLine(left, top, right, top, dividerPaint);
            canvas.drawLine(left, bottom, right, bottom, dividerPaint);
        }
        int n = count();
        if (n == 0) return;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        int half = visibleCount / 2 + 1;
        int shift = Math.round(offsetY / h);
        for (int k = -half - shift; k <= half - shift; k++) {
            int index = currentItem + k;
            if (cyclic) index = ((index % n) + n) % n;
            else if (index < 0 || index >= n) continue;
            float y = centerY + k * h + offsetY;
            float distance = Math.abs(y - centerY) / h;
            if (distance > visibleCount / 2f + 0.5f) continue;
            textPaint.setColor(distance < 0.5f ? textColorCenter : textColorOut);
            if (alphaGradient) {
                float fade = 1f - Math.min(1f, distance / (visibleCount / 2f + 0.5f));
                textPaint.setAlpha((int) (255 * Math.max(0.2f, fade)));
            }
            canvas.drawText(textAt(index), centerX, y + baselineShift, textPaint);
        }
        if (centerLabel && label != null && !label.isEmpty()) {
            textPaint.setColor(textColorCenter);
            float textHalf = textPaint.measureText(textAt(currentItem)) / 2f;
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, centerX + textHalf + textPaint.getTextSize() / 4f, centerY + baselineShift, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    offsetY += event.getY() - lastY;
                    if (!cyclic) {
                        float h = itemHeight();
                        offsetY = Math.max(-(count() - 1 - currentItem) * h, Math.min(currentItem * h, offsetY));
                    }
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Release jumps straight to the nearest item, or to the tapped one, with no fling
                // or settling animation. The library's WheelView keeps scrolling with the release
                // speed and animates the settle.
                int moved = dragging
                        ? -Math.round(offsetY / itemHeight())
                        : Math.round((event.getY() - getHeight() / 2f) / itemHeight());
                if (!dragging) performClick();
                offsetY = 0;
                select(currentItem + moved);
                return true;
            case MotionEvent.ACTION_CANCEL:
                offsetY = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void select(int index) {
        int target = clamp(index);
        boolean changed = target != currentItem;
        currentItem = target;
        invalidate();
        // The listener is told at once, inside the touch event. The library's WheelView posts
        // onItemSelected with a short delay after the scroll stops.
        if (changed && listener != null) listener.onItemSelected(currentItem);
    }
}
