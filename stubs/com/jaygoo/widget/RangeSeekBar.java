// Stands in for com.jaygoo.widget.RangeSeekBar (RangeSeekBar library): a horizontal one-thumb slider whose
// range comes from android:min / android:max in the layout (0..100 when absent).
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final float min;
    private final float max;
    private float value;
    private OnRangeChangedListener listener;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:min and android:max, where the library takes its range from its own
        // rsb_min and rsb_max attributes or setRange; here the range is fixed once the view is
        // built.
        min = read(attrs, "min", 0f);
        float top = read(attrs, "max", 100f);
        max = top > min ? top : min + 1;
        value = min;
        float dp = getResources().getDisplayMetrics().density;
        radius = 8 * dp;
        track.setStrokeWidth(3 * dp);
        track.setStrokeCap(Paint.Cap.ROUND);
        thumb.setStrokeWidth(3 * dp);
        track.setColor(Color.LTGRAY);
        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        thumb.setColor(themed ? accent.data : Color.WHITE);
    }

    /** aapt stores android:min / android:max as integers, but a float written in the layout also counts. */
    private static float read(AttributeSet attrs, String name, float fallback) {
        if (attrs == null) {
            return fallback;
        }
        try {
            return attrs.getAttributeFloatValue(ANDROID, name, fallback);
        } catch (RuntimeException notAFloat) {
            return attrs.getAttributeIntValue(ANDROID, name, (int) fallback);
        }
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb (clamped to the range) and reports it as not coming from the user. */
    public void setProgress(float progress) {
        move(progress, false);
    }

    /** A drag reports only real moves; setProgress always reports. */
    private void move(float progress, boolean fromUser) {
        float next = Math.max(min, Math.min(max, progress));
        if (fromUser && next == value) {
            return;
        }
        value = next;
        invalidate();
        if (listener != null) {
            // Left and right are always the same value here, and isLeft is always true below; the
            // library's range mode has two thumbs.
            listener.onRangeChanged(this, value, value, fromUser);
        }
    }

    private float left() {
        return getPaddingLeft() + radius;
    }

    private float width() {
        return Math.max(1f, getWidth() - getPaddingRight() - radius - left());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(4 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = left() + width() * (value - min) / (max - min);
        canvas.drawLine(left(), y, left() + width(), y, track);
        canvas.drawLine(left(), y, x, y, thumb);
        canvas.drawCircle(x, y, radius, thumb);
    }

    /** A touch anywhere on the bar takes the thumb there; dragging moves it until the finger lifts. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float touched = min + (max - min) * (event.getX() - left()) / width();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                move(touched, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(touched, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    move(touched, true);
                }
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
