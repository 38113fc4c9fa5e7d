package mitetec.sonostube.Fragment;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Binds two seek bars, a switch and two labels at construction. A click forwards them, with the
 * clicked view last, to the fragment's handleEqualizerClick.
 */
public final class EqualizerOnClickListener implements View.OnClickListener {
    private final EqualizerFragment fragment;
    private final SeekBar firstBar;
    private final SeekBar secondBar;
    private final Switch toggle;
    private final TextView firstLabel;
    private final TextView secondLabel;

    public EqualizerOnClickListener(EqualizerFragment fragment, SeekBar bar,
                                    SeekBar bar1, Switch s,
                                    TextView view, TextView view1) {
        this.fragment = fragment;
        this.firstBar = bar;
        this.secondBar = bar1;
        this.toggle = s;
        this.firstLabel = view;
        this.secondLabel = view1;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.handleEqualizerClick(
            this.firstBar,
            this.secondBar,
            this.toggle,
            this.firstLabel,
            this.secondLabel,
            view
        );
    }
}
