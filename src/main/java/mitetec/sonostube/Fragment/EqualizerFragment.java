/*
 * Dialog that reads the cached bass, treble and loudness of one speaker from Utils and shows them
 * on two seek bars and a switch. Each change goes to the SonosController that Utils.allControllers
 * maps to selUUID. A bar's progress is its level plus 10. Bar steps go through one shared
 * single-thread executor, while loudness toggles and the reset button each start a new thread.
 * When the speaker accepts a reset, the controls are moved through EqualizerResetRunnable and the
 * caches get 0, 0 and on.
 */
package mitetec.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dialog for the bass, treble and loudness of the speaker keyed by selUUID. Every change is sent
 * off the UI thread, and the Utils caches change only when the call returns non-null.
 */
public class EqualizerFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so the caller must assign it before the view is created. The
     * saved state keeps it for a recreated dialog.
     */
    public String selUUID = null;
    /**
     * Sends the bars' steps to the speaker in the order they were made.
     */
    private static final ExecutorService equalizerSender = Executors.newSingleThreadExecutor();

    public EqualizerFragment() {
        // Required empty public constructor
    }


    public static EqualizerFragment newInstance() {
        EqualizerFragment fragment = new EqualizerFragment();

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated dialog has saved state; on first creation selUUID keeps the value the
        // caller assigned.
        if (savedInstanceState != null)
            selUUID = savedInstanceState.getString("selUUID");
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);

        // Equalizer Title
        TextView equalizerTitle = (TextView) rootView.findViewById(R.id.equalizer_title);
        equalizerTitle.setTypeface(Utils.boldPanton);
        // If there is no controller for selUUID, the title keeps the text from the layout. The
        // controls are still built, and each of their requests is then dropped where the
        // controller is looked up again.
        SonosController sonos = Utils.allControllers.get(this.selUUID);
        if (sonos != null) {
            equalizerTitle.setText(sonos.name);
        }

        // Bass title
        TextView equalizerBassTitle = (TextView) rootView.findViewById(R.id.equalizer_bass_title);
        equalizerBassTitle.setTypeface(Utils.semiBoldPanton);
        SeekBar equalizerBassBar = (SeekBar) rootView.findViewById(R.id.equalizer_bass_bar);
        TextView equalizerBassNumber = (TextView) rootView.findViewById(R.id.equalizer_bass_number);
        equalizerBassNumber.setTypeface(Utils.regularPanton);

        // Treble Title
        TextView equalizerTrebleTitle = (TextView) rootView.findViewById(R.id.equalizer_treble_title);
        equalizerTrebleTitle.setTypeface(Utils.semiBoldPanton);
        SeekBar equalizerTrebleBar = (SeekBar) rootView.findViewById(R.id.equalizer_treble_bar);
        TextView equalizerTrebleNumber = (TextView) rootView.findViewById(R.id.equalizer_treble_number);
        equalizerTrebleNumber.setTypeface(Utils.regularPanton);

        // Loudness Title
        Switch equalizerLoudness = (Switch) rootView.findViewById(R.id.equalizer_loudness);
        equalizerLoudness.setTypeface(Utils.semiBoldPanton);

        // Reset button
        Button equalizerReset = (Button) rootView.findViewById(R.id.equalizer_reset);
        equalizerReset.setTypeface(Utils.semiBoldPanton);
        // The reset listener gets the controls themselves, because the reset has to move them
        // after the speaker replies.
        equalizerReset.setOnClickListener(new EqualizerOnClickListener(this, equalizerBassBar, equalizerTrebleBar, equalizerLoudness, equalizerBassNumber, equalizerTrebleNumber));

        // Ok button
        Button equalizerOk = (Button) rootView.findViewById(R.id.equalizer_ok);
        equalizerOk.setTypeface(Utils.semiBoldPanton);
        // OK only closes the dialog, since every change was already sent when it was made.
        equalizerOk.setOnClickListener((View v) -> {
            this.getDialog().dismiss();
        });

        // Missing cache entries show as bass 0, treble 0 and loudness off; nothing is sent for
        // these defaults.
        Integer basses = Utils.basses.get(this.selUUID);
        if (basses == null) {
            basses = 0;
        }
        Integer trebles = Utils.trebles.get(this.selUUID);
        if (trebles == null) {
            trebles = 0;
        }
        Boolean loudnesses = Utils.loudnesses.get(this.selUUID);
        if (loudnesses == null) {
            loudnesses = false;
        }

        // Init value
        equalizerBassBar.setProgress(basses + 10);
        equalizerTrebleBar.setProgress(trebles + 10);
        equalizerLoudness.setChecked(loudnesses);
        equalizerBassNumber.setText(String.valueOf(basses));
        equalizerTrebleNumber.setText(String.valueOf(trebles));

        // Init listener
        equalizerBassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reverses the offset, so progress 13 gives bass 3. A drag sends one request per
                // step, one after another, so the last step is the one that stays.
                int bass = i - 10;
                // The controller is looked up when the runnable runs on the sender, so a speaker
                // removed from Utils.allControllers in the meantime gets no request.
                Runnable runnable = () -> {
                    SonosController sonos2 = Utils.allControllers.get(selUUID);
                    if (sonos2 != null) {
                        String result = sonos2.setBass(bass);
                        // The label and Utils.basses change only after a non-null reply. A failed
                        // step therefore leaves the label at the last accepted value while the bar
                        // shows the new one.
                        if (result != null) {
                            MainActivity activity = (MainActivity)getActivity();
                            if (activity != null) {
                                // The label is a view, so its update is posted from the sender
                                // thread back to the UI thread.
                                activity.runOnUiThread(() -> {
                                    equalizerBassNumber.setText(String.valueOf(bass));
                                });
                            }
                            Utils.basses.put(selUUID, bass);
                        }
                    }
                };
                // execute queues this step behind earlier ones, so sends never overlap and a fast
                // drag can queue many steps.
                equalizerSender.execute(runnable);
            }
            // Nothing happens at touch start or end, because every step is already sent from
            // onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        equalizerTrebleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same mapping and sending as the bass bar: progress 7 gives treble -3, which goes
                // through the shared sender and into Utils.trebles on a non-null reply.
                int treble = i - 10;
                Runnable runnable = () -> {
                    SonosController sonos2 = Utils.allControllers.get(selUUID);
                    if (sonos2 != null) {
                        String result = sonos2.setTreble(treble);
                        if (result != null) {
                            MainActivity activity = (MainActivity)getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    equalizerTrebleNumber.setText(String.valueOf(treble));
                                });
                            }
                            Utils.trebles.put(selUUID, treble);
                        }
                    }
                };
                equalizerSender.execute(runnable);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        equalizerLoudness.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle runs on a thread of its own rather than on the shared sender. Only
            // Utils.loudnesses is updated, because the switch already shows the new state.
            new Thread(() -> {
                SonosController sonos2 = Utils.allControllers.get(selUUID);
                if (sonos2 != null) {
                    String result = sonos2.setLoudness(isChecked);
                    if (result != null) {
                        Utils.loudnesses.put(selUUID, isChecked);
                    }
                }
            }).start();
        });

        return rootView;
    }

    /**
     * Handles the reset button of the dialog, with its controls as EqualizerOnClickListener binds them.
     */
    void handleEqualizerClick(SeekBar bassBar, SeekBar trebleBar, Switch loudness, TextView bassNumber, TextView trebleNumber, View view) {
        new Thread(() -> {
            SonosController sonos2 = Utils.allControllers.get(this.selUUID);
            if (sonos2 != null) {
                // Asks for flat bass and treble with loudness on; a null reply leaves both the
                // controls and the caches unchanged.
                String result = sonos2.resetEQ(0, 0, true);
                if (result != null) {
                    MainActivity activity = (MainActivity)getActivity();
                    if (activity != null) {
                        // Moving the controls fires the listeners of onCreateView for every value that
                        // changes, and those send the same values again.
                        activity.runOnUiThread(new EqualizerResetRunnable(this, bassBar, trebleBar, loudness, bassNumber, trebleNumber));
                    }
                    // The caches are written whether or not the activity is still attached, so
                    // they follow the speaker even after the dialog has closed.
                    Utils.basses.put(this.selUUID, 0);
                    Utils.trebles.put(this.selUUID, 0);
                    Utils.loudnesses.put(this.selUUID, true);
                }
            }
        }).start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selUUID", selUUID);
    }
}
