// Stands in for com.dinuscxj.progressbar.CircleProgressBar (CircleProgressBar library): a ring filled
// clockwise from the top by the progress 0..100, with the formatted progress in the middle.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressBar extends View {
    /** Turns the progress into the text drawn in the middle. */
    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    /**
     * Fixed here; the library's max can be changed with setMax.
     */
    private static final int MAX = 100;

    private int progress;
    private ProgressFormatter formatter = (progress, max) -> Math.round(100f * progress / max) + "%";
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * The library's own layout attributes for colours, stroke width and style are ignored here;
     * both colours come from the theme's colorAccent, or dark grey without one.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        int color = themed ? accent.data : Color.DKGRAY;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * dp);
        ring.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(4 * dp);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(color);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        text.setColor(color);
    }

    /** Sets the progress, clamped to 0..100. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /** null draws no text. */
    public void setProgressFormatter(ProgressFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - ring.getStrokeWidth() / 2;
        if (r <= 0) {
            return;
        }
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(oval, ring);
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arc);
        CharSequence label = formatter == null ? null : formatter.format(progress, MAX);
        if (label != null && label.length() > 0) {
            float baseline = cy - (text.descent() + text.ascent()) / 2;
            canvas.drawText(label, 0, label.length(), cx, baseline, text);
        }
    }
}
