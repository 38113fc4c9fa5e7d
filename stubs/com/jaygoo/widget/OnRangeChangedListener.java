// Stands in for com.jaygoo.widget.OnRangeChangedListener (RangeSeekBar library): what a RangeSeekBar reports.
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    /** The value moved; isFromUser is true for a drag, false for setProgress. */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
