package mitetec.sonostube.Fragment;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Binds the bass and treble bars, the loudness switch and the two number labels at construction.
 * A click forwards them, with the clicked view last, to the fragment's handleEqualizerClick.
 */
public final class EqualizerOnClickListener implements View.OnClickListener {
    private final EqualizerFragment fragment;
    private final SeekBar bassBar;
    private final SeekBar trebleBar;
    private final Switch loudness;
    private final TextView bassNumber;
    private final TextView trebleNumber;

    public EqualizerOnClickListener(EqualizerFragment fragment, SeekBar bassBar,
                                    SeekBar trebleBar, Switch loudness,
                                    TextView bassNumber, TextView trebleNumber) {
        this.fragment = fragment;
        this.bassBar = bassBar;
        this.trebleBar = trebleBar;
        this.loudness = loudness;
        this.bassNumber = bassNumber;
        this.trebleNumber = trebleNumber;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.handleEqualizerClick(
            this.bassBar,
            this.trebleBar,
            this.loudness,
            this.bassNumber,
            this.trebleNumber,
            view
        );
    }
}
