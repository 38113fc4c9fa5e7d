/*
 * Builds the settings screen and keeps each control in sync with shared static state in Utils,
 * writing most changes to Utils.sharedPref as they are made. onCreateView sets every control from
 * the current Utils values and attaches listeners that update those values. Alarm and sleep-timer
 * changes also reach the current speaker's SonosController on worker threads. The sleep timer
 * works through startUpdateSleepTime, updateSleepTime and stopUpdateSleepTime: a java.util.Timer
 * ticks once a minute, and each tick is posted back to hUpdate to count down, lower the volume and
 * finally stop playback. The scroll position is kept in Utils.settingsScrollPosition so a rebuilt
 * view opens where the old one was left.
 */
package mitetec.sonostube.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.MediaType.MediaTypeListAdapter;
import mitetec.sonostube.Model.TypefaceSpan;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment {
    /**
     * Created once in onCreate rather than per view, so the same adapter is handed to each
     * RecyclerView built by onCreateView, including after the theme switch rebuilds the view.
     */
    private MediaTypeListAdapter mediaTypeListAdapter = null;

    private NestedScrollView scrollView = null;
    /**
     * Held as fields because the timer tick and the cancel action in the sleep dialog move the
     * picker after onCreateView has returned.
     */
    private NumberPicker npSleepTimer = null;

    /**
     * Non-null only while a countdown runs; stopUpdateSleepTime cancels it and resets both fields
     * to null.
     */
    private Timer tUpdate = null;
    private TimerTask ttUpdate = null;

    private Handler hUpdate = new Handler();

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaTypeListAdapter = new MediaTypeListAdapter(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // Immersive plus layout-stable flags keep this view's layout from shifting when the system
        // bars are shown or hidden.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        scrollView = v.findViewById(R.id.settings_scroll);

        TextView tvTitle = v.findViewById(R.id.settings_option);
        TextView tvMediaTypeTitle = v.findViewById(R.id.settings_media_type);
        TextView tvVideoDelayTitle = v.findViewById(R.id.video_delay_title);
        final SeekBar sbVideoDelay = v.findViewById(R.id.video_delay_bar);
        final TextView tvVideoDelay = v.findViewById(R.id.video_delay_number);
        TextView tvSleepTimerTitle = v.findViewById(R.id.sleep_timer_title);
        Switch swDevolume = v.findViewById(R.id.sleep_timer_decrease_volume);
        TextView tvPlayHistoryTitle = v.findViewById(R.id.play_history_title);
        Button btnClearPlayHistory = v.findViewById(R.id.clear_play_history_button);
        Button btnClearSearchHistory = v.findViewById(R.id.clear_search_history_button);
        npSleepTimer = v.findViewById(R.id.sleep_timer_time);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvMediaTypeTitle.setTypeface(Utils.semiBoldPanton);
        tvVideoDelayTitle.setTypeface(Utils.regularPanton);
        tvVideoDelay.setTypeface(Utils.regularPanton);
        tvSleepTimerTitle.setTypeface(Utils.regularPanton);
        swDevolume.setTypeface(Utils.regularPanton);
        tvPlayHistoryTitle.setTypeface(Utils.regularPanton);
        btnClearPlayHistory.setTypeface(Utils.regularPanton);
        btnClearSearchHistory.setTypeface(Utils.regularPanton);

        Toolbar toolbar = v.findViewById(R.id.settings_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // The toolbar becomes the activity's action bar, so its title is only set once that bar
        // exists.
        setHasOptionsMenu(true);

        final MainActivity curActivity = (MainActivity) getActivity();
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null && curActivity != null){
            SpannableString s = new SpannableString(curActivity.getString(R.string.settings));
            TypefaceSpan typeface = new TypefaceSpan(getContext(), "Panton-Bold.otf");
            s.setSpan(typeface, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        //END header layout

        RecyclerView rvMediaTypeList = v.findViewById(R.id.media_type_list);
        rvMediaTypeList.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvMediaTypeList.setLayoutManager(layoutManager);
        rvMediaTypeList.setAdapter(mediaTypeListAdapter);

        // Maps the delay onto the bar as progress = 20 + 10 * delay, so 1.5s gives 35 and progress
        // 0 means -2.0s; the cast truncates, so a delay of 0.25 gives 22, which reads back as
        // 0.2s.
        sbVideoDelay.setProgress((int)(20 + 10 * Utils.videoDelay));
        tvVideoDelay.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
        sbVideoDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of the mapping above; for example, progress 35 gives (35 - 20) / 10
                // = 1.5s. The value changes live while dragging.
                Utils.videoDelay = (progress - 20) / 10.0f;
                tvVideoDelay.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving and resync run once, when the finger lifts, and not on every progress
                // step during the drag.
                final MainActivity  activity = (MainActivity) getActivity();
                if(activity != null){
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putFloat(activity.getString(R.string.key_video_delay), Utils.videoDelay);
                    editor.apply();

                    activity.runOnUiThread(activity::resync);
                }
            }
        });

        Switch advancedSync = v.findViewById(R.id.advanced_sync);
        advancedSync.setTypeface(Utils.regularPanton);
        advancedSync.setChecked(Utils.enableAdvancedSync);
        advancedSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Below Android 6 the setting is never stored: switching it on is undone at once and a
            // dialog explains why.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.enableAdvancedSync = isChecked;
                if (curActivity != null) {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(curActivity.getString(R.string.key_enable_advanced_sync), Utils.enableAdvancedSync);
                    editor.apply();
                }
            } else if (isChecked) {
                // Only the switch turned on is answered: setting it back off calls this again.
                advancedSync.setChecked(false);

                if (curActivity != null) {
                    // Dialog colours follow dark mode, with gray content text at 155 on black or
                    // 100 on white.
                    final int textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    final int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int gray = Utils.darkMode ? 155 : 100;
                    final int themeColor = Color.rgb(gray, gray, gray);
                    curActivity.runOnUiThread(() -> new MaterialDialog.Builder(curActivity)
                            .titleColor(textColor)
                            .backgroundColor(bgColor)
                            .contentColor(themeColor)
                            .title(R.string.app_name)
                            .content(R.string.support_android_6)
                            .positiveText(R.string.OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show());
                }
            }
        });

        Switch pauseCall = v.findViewById(R.id.pause_call);
        pauseCall.setTypeface(Utils.regularPanton);
        pauseCall.setChecked(Utils.pauseWhenCall);
        pauseCall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.pauseWhenCall = isChecked;
            if(curActivity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(curActivity.getString(R.string.key_pause_call), Utils.pauseWhenCall);
                editor.apply();
            }
        });

        Switch disableAlarm = v.findViewById(R.id.disable_alarm);
        disableAlarm.setTypeface(Utils.regularPanton);

        disableAlarm.setChecked(Utils.disableAlarm);
        // Each toggle stores the new value and then pushes it to the speaker's alarms.
        disableAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.disableAlarm = isChecked;
            if(curActivity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(curActivity.getString(R.string.key_disable_alarm), Utils.disableAlarm);
                editor.apply();
            }

            // Alarm changes go to the current device's controller only, and only when a device is
            // selected and its controller is known.
            // The speaker is called on a worker thread, as the group change does.
            new Thread(() -> {
                if(Utils.curUUID != null){
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if(controller != null){
                        // Alarms are switched off only while Utils.isOpenedPlayer is set, but are
                        // switched back on whenever the list is known.
                        if(Utils.disableAlarm){
                            if(Utils.isOpenedPlayer && Utils.onAlarms != null) {
                                for (Map<String, String> alarm : Utils.onAlarms) {
                                    controller.updateAlarm(alarm, false);
                                }
                            }
                        }else{
                            if(Utils.onAlarms != null) {
                                for (Map<String, String> alarm : Utils.onAlarms) {
                                    controller.updateAlarm(alarm, true);
                                }
                            }
                        }
                    }
                }
            }).start();
        });

        Switch darkMode = v.findViewById(R.id.dark_mode);
        darkMode.setTypeface(Utils.regularPanton);

        darkMode.setChecked(Utils.darkMode);
        darkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.darkMode = isChecked;
            if(curActivity != null) {
                SharedPreferences.Editor optionEditor = Utils.sharedPref.edit();
                optionEditor.putBoolean(curActivity.getString(R.string.key_dark_mode), Utils.darkMode);
                optionEditor.apply();

                curActivity.runOnUiThread(() -> {
                    // setTheme only affects views inflated afterwards, so the fragment is detached
                    // and reattached to inflate its view again in the new theme.
                    if(Utils.darkMode) curActivity.setTheme(R.style.theme_dark);
                    else curActivity.setTheme(R.style.theme_light);

                    // commitAllowingStateLoss lets the rebuild go ahead even if the activity state
                    // has already been saved.
                    curActivity.getSupportFragmentManager().beginTransaction().detach(SettingsFragment.this).attach(SettingsFragment.this).commitAllowingStateLoss();
                    curActivity.updateBottomNavColor();
                });
            }
        });

        // 121 positions, 0 to 120 minutes. NumberPicker needs Utils.sleepTimes to hold at least
        // that many labels, and 0 means no timer.
        npSleepTimer.setMinValue(0);
        npSleepTimer.setMaxValue(120);
        npSleepTimer.setDisplayedValues(Utils.sleepTimes);
        npSleepTimer.setWrapSelectorWheel(false);
        // A countdown still running shows its minutes left on a rebuilt view.
        npSleepTimer.setValue(Utils.sleepTime);
        npSleepTimer.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Any running countdown is cancelled first, so a new value restarts the timer and only
            // one timer runs at a time. A new value of 0 stops the timer and starts nothing.
            stopUpdateSleepTime();

            Utils.sleepTime = newVal;

            if(Utils.sleepTime > 0){
                // The confirmation appears only on the first move off zero, from 0 to 1, not on
                // later changes.
                if(oldVal == 0 && newVal == 1 && curActivity != null){
                    final int textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    final int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int gray = Utils.darkMode ? 155 : 100;
                    final int themeColor = Color.rgb(gray, gray, gray);
                    curActivity.runOnUiThread(() -> new MaterialDialog.Builder(curActivity)
                            .titleColor(textColor)
                            .backgroundColor(bgColor)
                            .contentColor(themeColor)
                            .title(R.string.app_name)
                            .content(R.string.set_sleep)
                            .positiveText(R.string.OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> dialog.dismiss())
                            .negativeText(R.string.cancel)
                            .onNegative((dialog, which) -> {
                                dialog.dismiss();

                                stopUpdateSleepTime();
                                Utils.sleepTime = 0;
                                // NumberPicker.setValue does not call the change listener, so the
                                // timer state is reset by hand on the lines above.
                                npSleepTimer.setValue(0);
                            })
                            .show());
                }
                // calculate decreased volume
                Integer curVolume = Utils.volumes.get(Utils.curUUID);
                if (Utils.enableDevolume && curVolume != null) {
                    Utils.totalDevolume = 0.0;
                    // Spreads the whole current volume over the chosen minutes. For example,
                    // volume 30 over 60 minutes gives 0.5 per minute, reaching about zero as the
                    // timer ends. totalDevolume collects the fractions between ticks.
                    Utils.devolumePerMin = Math.max(0.0, (double) curVolume / Utils.sleepTime);
                }

                // The first tick comes one minute after this call, not at once.
                startUpdateSleepTime();
            }
        });

        swDevolume.setChecked(Utils.enableDevolume);
        swDevolume.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.enableDevolume = isChecked;
            if(curActivity != null) {
                SharedPreferences.Editor optionEditor = Utils.sharedPref.edit();
                optionEditor.putBoolean(curActivity.getString(R.string.key_enable_volume_decrease), Utils.enableDevolume);
                optionEditor.apply();
            }

            // calculate decreased volume
            Integer curVolume = Utils.volumes.get(Utils.curUUID);
            // The rate is recomputed from the minutes still left, so switching this on in
            // mid-countdown spreads the current volume over the remaining time.
            if (Utils.enableDevolume && Utils.sleepTime > 0 && curVolume != null) {
                Utils.totalDevolume = 0.0;
                Utils.devolumePerMin = Math.max(0.0, curVolume / (double)Utils.sleepTime);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Saved into static state because the fragment's own fields are rebuilt along with its
        // view. onActivityCreated reads the values back.
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posted so the scroll runs after the new view has been laid out; scrolling earlier would
        // have no content height to scroll within.
        scrollView.post(() -> scrollView.scrollTo(Utils.settingsScrollPosition[0], Utils.settingsScrollPosition[1]));
    }

    private void startUpdateSleepTime(){
        // A new Timer is created on each start. Callers stop the old one first, as the picker
        // listener does.
        tUpdate = new Timer();

        // Builds ttUpdate before it is scheduled on the next line, so this order is needed;
        // scheduling before the task exists would pass null.
        updateSleepTime();
        tUpdate.schedule(ttUpdate, 1000 * 60, 1000 * 60);
    }

    private void updateSleepTime(){
        // Timer runs on its own thread, so each tick is posted to hUpdate. hUpdate was created
        // with the looper of the thread that built the fragment, and the picker and activity are
        // touched there. The activity is the one the timer was set in, so the countdown goes on
        // while another tab is shown; once that activity is gone, the timer is cancelled.
        final MainActivity timerActivity = (MainActivity) getActivity();
        ttUpdate = new TimerTask() {
            @Override
            public void run() {
                hUpdate.post(() -> {
                    if(timerActivity == null || timerActivity.isDestroyed()) {
                        stopUpdateSleepTime();
                    } else {
                        // Each tick takes one minute off. A timer set to 3 goes 3 to 2, 2 to 1,
                        // and then stops playback on the third tick, three minutes after it was
                        // set.
                        if (Utils.sleepTime > 1) {
                            Utils.sleepTime -= 1;
                            npSleepTimer.setValue(Utils.sleepTime);

                            Integer curVolume = Utils.volumes.get(Utils.curUUID);
                            if (Utils.enableDevolume && Utils.curUUID != null && curVolume != null) {
                                // Capped at 100 before subtracting, so the new volume never starts
                                // above 100.
                                if (curVolume > 100) curVolume = 100;
                                Utils.totalDevolume += Utils.devolumePerMin;
                                // Only whole steps are applied and the fraction is kept. At 0.5
                                // per minute, the first tick applies nothing (total 0.5) and the
                                // second lowers the volume by 1 (total 1.0, leaving 0).
                                final double ndecVolume = Math.floor(Utils.totalDevolume);
                                Utils.totalDevolume -= ndecVolume;
                                if (ndecVolume > 0) {
                                    final int destVolume = curVolume - (int) ndecVolume;
                                    new Thread(() -> {
                                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                        if (controller != null) {
                                            // The stored volume is updated only when setVolume
                                            // returns non-null. Every speaker in
                                            // Utils.relativeUUIDs is set to the same destination
                                            // volume.
                                            if(controller.setVolume(destVolume) != null)
                                                Utils.volumes.put(Utils.curUUID, destVolume);
                                            for (String uuid : Utils.relativeUUIDs) {
                                                SonosController rController = Utils.allControllers.get(uuid);
                                                if(rController != null) {
                                                    if(rController.setVolume(destVolume) != null)
                                                        Utils.volumes.put(uuid, destVolume);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            }
                        } else if (Utils.sleepTime == 1) {
                            stopUpdateSleepTime();
                            Utils.sleepTime = 0;
                            npSleepTimer.setValue(0);

                            // Local playback is stopped through the activity, otherwise the remote
                            // media client is stopped; the speaker then gets its own stop on a
                            // worker thread.
                            if (Utils.playbackMode == Utils.PlaybackMode.Local) timerActivity.stopVideo();
                            else Utils.remoteMediaClient.stop();

                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null) {
                                        controller.stop();
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        };
    }

    /**
     * Does nothing when no timer is running, so it can be called before any start and more than
     * once.
     */
    private void stopUpdateSleepTime() {
        if(tUpdate != null) {
            tUpdate.cancel();
            tUpdate = null;
            ttUpdate = null;
        }
    }
}
