// Stands in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (Android Simple Tooltip library):
// a text bubble with an arrow, shown in a PopupWindow beside an anchor view.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    /** Called once, when the tooltip goes away for any reason. */
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int text;
        private int arrowColor = Color.BLACK;
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch = true;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /** A string resource. */
        public Builder text(int text) {
            this.text = text;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** Where the bubble goes: Gravity.TOP above the anchor, anything else below it. */
        public Builder gravity(int gravity) {
            // Gravity.START, END and CENTER, which the library places beside or over the anchor,
            // all put the bubble below it here.
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("SimpleTooltip needs an anchorView");
            }
            return new SimpleTooltip(this);
        }
    }

    private final View anchor;
    private final boolean above;
    private final LinearLayout content;
    private final PopupWindow popup;
    private final OnDismissListener onDismissListener;
    /** Between show() and dismiss(): the bubble is up whenever the anchor is on screen. */
    private boolean wanted;

    private SimpleTooltip(Builder b) {
        anchor = b.anchorView;
        onDismissListener = b.onDismissListener;
        above = b.gravity == Gravity.TOP;
        float dp = b.context.getResources().getDisplayMetrics().density;
        TextView label = new TextView(b.context);
        label.setText(b.text);
        label.setTextColor(b.textColor);
        label.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(b.backgroundColor);
        bubble.setCornerRadius(6 * dp);
        label.setBackground(bubble);
        LinearLayout.LayoutParams arrowSize = new LinearLayout.LayoutParams((int) (16 * dp), (int) (8 * dp));
        arrowSize.gravity = Gravity.CENTER_HORIZONTAL;
        content = new LinearLayout(b.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(label);
        content.addView(new Arrow(b.context, b.arrowColor, above), above ? 1 : 0, arrowSize);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup also closes while its anchor is off screen; only dismiss() ends the tooltip.
        popup.setOnDismissListener(() -> {
            if (!wanted && onDismissListener != null) {
                onDismissListener.onDismiss(this);
            }
        });
        // There is no dismissOnOutsideTouch here: a touch outside the bubble never closes it,
        // where in the library it does by default.
        if (b.dismissOnInsideTouch) {
            content.setOnClickListener(v -> dismiss());
        }
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                place();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                popup.dismiss();
            }
        });
    }

    /** Shows the bubble centred on the anchor, below it (above for Gravity.TOP), once the anchor is laid out. */
    public void show() {
        wanted = true;
        anchor.post(this::place);
    }

    private void place() {
        if (!wanted || popup.isShowing() || !anchor.isAttachedToWindow()) {
            return;
        }
        content.measure(View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = above ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
        popup.showAsDropDown(anchor, x, y);
    }

    /** Closes the bubble and tells the dismiss listener, once. */
    public void dismiss() {
        if (!wanted) {
            return;
        }
        wanted = false;
        if (popup.isShowing()) {
            popup.dismiss();
        } else if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

    /** A triangle pointing at the anchor. */
    private static class Arrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean down;

        Arrow(Context context, int color, boolean down) {
            super(context);
            paint.setColor(color);
            this.down = down;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            path.moveTo(0, down ? 0 : h);
            path.lineTo(w, down ? 0 : h);
            path.lineTo(w / 2, down ? h : 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
