/*
 * Puts the equalizer controls back to flat. Both bars go to progress 10, which the +10 offset of
 * EqualizerFragment reads as level 0; the labels show "0" and loudness is switched on. It changes
 * views, so it has to run on the UI thread.
 */
package mitetec.sonostube.Fragment;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

class EqualizerResetRunnable implements Runnable {

    final EqualizerFragment fragment;
    final SeekBar bassBar;
    final SeekBar trebleBar;
    final Switch loudnessSwitch;
    final TextView tvBassNum;
    final TextView tvTrebleNum;

    EqualizerResetRunnable(EqualizerFragment fragment, SeekBar bassBar, SeekBar trebleBar, Switch loudnessSwitch, TextView tvBassNum, TextView tvTrebleNum) {
        this.fragment = fragment;
        this.bassBar = bassBar;
        this.trebleBar = trebleBar;
        this.loudnessSwitch = loudnessSwitch;
        this.tvBassNum = tvBassNum;
        this.tvTrebleNum = tvTrebleNum;
    }

    @Override
    public void run() {
        this.bassBar.setProgress(10);
        this.trebleBar.setProgress(10);
        this.loudnessSwitch.setChecked(true);
        this.tvBassNum.setText("0");
        this.tvTrebleNum.setText("0");
    }
}
