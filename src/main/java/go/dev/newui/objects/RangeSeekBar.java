/*
 * Draws a line with two circular thumbs and keeps the selection as two fractions of the range,
 * normalizedMin and normalizedMax. Values go in and out through toNormalized and toValue, which
 * use the bounds given to setRangeValues, and touches go in through toNormalizedFromX.
 * onTouchEvent picks a thumb on ACTION_DOWN, and moveThumb then moves it, redraws and reports both
 * values. setRangeValues must come before any getter or setter of selected values, since those
 * read the bounds.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range between the values given to setRangeValues. Values keep
 * the type of those bounds (Integer bounds give Integer values). Dragging a thumb reports the new
 * range to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    /**
     * Null until setRangeValues, and onDraw and onTouchEvent do nothing while it is null.
     */
    private T absoluteMinValue, absoluteMaxValue;
    // Selected values as fractions of the range, 0 to 1
    private double normalizedMin = 0d, normalizedMax = 1d;
    /**
     * Chosen on ACTION_DOWN and kept for the later moves of the same touch.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    /**
     * The selection is kept as fractions, so new bounds rescale it. For example, a middle
     * selection of 0.5 over new bounds 18 to 60 reads back as 39.
     */
    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // The minimum cannot pass the maximum. With the maximum at 0.4, asking for 0.7 leaves the
        // minimum at 0.4.
        normalizedMin = Math.min(toNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = absoluteMinValue.doubleValue();
        // For example, Integer bounds 18 and 60 with 0.25 give 18 + 0.25 * 42 = 28.5, which is
        // rounded to 29.
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) value);
        // Bounds of any other Number type come back as Double.
        return (T) Double.valueOf(value);
    }

    private double toNormalized(T value) {
        double min = absoluteMinValue.doubleValue(), max = absoluteMaxValue.doubleValue();
        // Equal bounds would divide by zero, so every value maps to the start.
        if (max == min) return 0d;
        // Values outside the bounds are clamped to the ends.
        return Math.max(0d, Math.min(1d, (value.doubleValue() - min) / (max - min)));
    }

    private float toScreenX(double normalized) {
        // The track is inset by the radius so whole circles fit. With a width of 300 and a radius
        // of 24, 0 maps to 24 and 1 maps to 276.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedFromX(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout the width can be zero or less, so touches then map to the start.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar takes 200 pixels.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Tall enough for one thumb plus padding, unless the parent sets an exact height.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (absoluteMinValue == null) return;
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
        canvas.drawLine(toScreenX(normalizedMin), centerY, toScreenX(normalizedMax), centerY, paint);
        canvas.drawCircle(toScreenX(normalizedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMinValue == null) return false;
        double touched = toNormalizedFromX(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger; on a tie the one on the free side does
                draggingMin = Math.abs(touched - normalizedMin) < Math.abs(touched - normalizedMax)
                        || (normalizedMin == normalizedMax && touched < normalizedMin);
                // Keeps scrolling parents from taking over the drag until the finger lifts.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(touched);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(touched);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as extra pointers, are not handled.
        return false;
    }

    private void moveThumb(double touched) {
        // The thumbs can meet but not cross, and every down and move reports both values to the
        // listener.
        if (draggingMin) normalizedMin = Math.min(touched, normalizedMax);
        else normalizedMax = Math.max(touched, normalizedMin);
        invalidate();
        if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
}
