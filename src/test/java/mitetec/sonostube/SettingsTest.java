/*
 * Drives the Settings and Info screens under Robolectric against SonosSpeakers speakers started
 * through Host, checking that each setting reaches Utils' static fields, the shared preferences
 * and the speaker itself. Each test starts the speakers with Host.start, launches MainActivity
 * with Host.launch, switches bottom tabs with tab and plays a trending row with play, while
 * Host.run and Host.waitFor advance the looper until a condition holds. Utils keeps its state in
 * static fields that the tests both read and set, so tearDown stops Host after every test. restart
 * rewrites the preference file and reruns Application.onCreate when a test needs a fresh start
 * with kept values.
 */
package mitetec.sonostube;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimerTask;

import br.com.mauker.materialsearchview.MaterialSearchView;
import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.SettingsFragment;
import standin.SonosSpeakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SonosSpeakers.PLAYING;
import static standin.SonosSpeakers.STOPPED;

/** Issue 9: the Settings and Info screens (J28-J35). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Runs after every test, failing ones included, because each test calls Host.start anew.
     */
    @After
    public void tearDown() {
        Host.stop();
    }

    /** J28: the chosen quality is kept; with HD, each video gets 1080p if it is under ten minutes, else 720p. */
    @Test
    public void preferredQualityIsKeptAndPicksByEachVideosLength() throws Exception {
        Host.start("Living Room");
        MainActivity main = Host.launch();
        // Set on the static field after launch, so the test itself decides which videos play.
        Utils.autoplay = false;
        // Row 1 is the 720 choice, as the stored value below shows, and the list is single choice:
        // checking row 1 unchecks row 0.
        RecyclerView types = tab(main, R.id.navigation_settings).findViewById(R.id.media_type_list);
        types.getChildAt(1).performClick();
        // Lets the click's posted work finish before the rows and the preference are read.
        Host.run(100);
        assertTrue(((CheckedTextView) types.getChildAt(1)).isChecked());
        assertFalse(((CheckedTextView) types.getChildAt(0)).isChecked());
        // The default 0 would mean nothing was stored under key_preferred_media_type.
        assertEquals(720, Utils.sharedPref.getInt(main.getString(R.string.key_preferred_media_type), 0));
        tab(main, R.id.navigation_search);
        // The third trending video lasts 62 minutes, the first one 3.
        play(main, 2);
        // The check matches the video id inside the URL, so a stream URL left over from an earlier
        // play cannot pass.
        Host.waitFor("the long one's stream", () -> Utils.videoStreamUrl != null && Utils.videoStreamUrl.contains("id=stGuitar001"));
        assertTrue(Utils.videoStreamUrl, Utils.videoStreamUrl.endsWith("&itag=136")); // p720
        main.lYouTube.goMin();
        play(main, 0);
        Host.waitFor("the short one's stream", () -> Utils.videoStreamUrl != null && Utils.videoStreamUrl.contains("id=stPiano0001"));
        assertTrue(Utils.videoStreamUrl, Utils.videoStreamUrl.endsWith("&itag=137")); // p1080
    }

    /** J29: the A/V delay and advanced sync are kept, and the next play waits the delay and offers fine sync. */
    @Test
    public void videoDelayAndAdvancedSyncAreKeptAndApplied() throws Exception {
        Host.start("Living Room");
        MainActivity main = Host.launch();
        View settings = tab(main, R.id.navigation_settings);
        SeekBar delay = settings.findViewById(R.id.video_delay_bar);
        // A tap at the bar's right edge, just inside the padding, moves the SeekBar to its
        // maximum, which the asserts show is 2.0 seconds.
        tap(delay, delay.getWidth() - delay.getPaddingRight());
        // A delta of 0 means the float must be exactly 2.0.
        assertEquals(2.0f, Utils.videoDelay, 0);
        assertEquals("2.0s", ((TextView) settings.findViewById(R.id.video_delay_number)).getText().toString());
        assertEquals(2.0f, Utils.sharedPref.getFloat(main.getString(R.string.key_video_delay), 0), 0);
        settings.findViewById(R.id.advanced_sync).performClick();
        assertTrue(Utils.enableAdvancedSync);
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_enable_advanced_sync), false));
        tab(main, R.id.navigation_search);
        play(main, 0);
        SonosSpeakers.Speaker speaker = Host.speakers.speaker(0);
        // The speaker starts first; one more simulated second later the picture must still wait,
        // since the delay is 2.0 s.
        Host.waitFor("the speaker to play", () -> speaker.transportState().equals(PLAYING));
        Host.run(1000);
        assertFalse("the picture waits the delay", main.player.isPlaying());
        Host.waitFor("the picture", () -> main.player.isPlaying());
        // The forward button is the fine sync control that advanced sync brings up.
        assertEquals(View.VISIBLE, main.findViewById(R.id.forward_button).getVisibility());
        assertEquals("a trial play is no review count", 0, Utils.canReview);
    }

    /**
     * J30: with the setting on, the speaker's enabled alarms are off while a video plays and on
     * again once the player is closed; the switch turns them on while the player is open.
     */
    @Test
    public void disableAlarmSilencesTheSpeakersAlarmsWhilePlaying() throws Exception {
        Host.start("Living Room");
        SonosSpeakers.Speaker speaker = Host.speakers.speaker(0);
        // The first alarm is enabled and the second is not; enabled() joins their flags in list
        // order, so "10" is the starting state and "00" means the enabled alarm was turned off.
        speaker.addAlarm("07:00:00", "DAILY", true);
        speaker.addAlarm("08:00:00", "WEEKDAYS", false);
        MainActivity main = Host.launch();
        Utils.autoplay = false;
        tab(main, R.id.navigation_settings).findViewById(R.id.disable_alarm).performClick();
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_disable_alarm), false));
        tab(main, R.id.navigation_search);
        play(main, 0);
        Host.waitFor("the alarms off while playing", () -> enabled(speaker).equals("00") && speaker.transportState().equals(PLAYING));
        // Closing the player turns back on only the alarm that was enabled before, so the second
        // flag stays "0".
        main.findViewById(R.id.close_button).performClick();
        Host.waitFor("the alarms on after playing", () -> enabled(speaker).equals("10"));
        play(main, 0);
        Host.waitFor("the alarms off again", () -> enabled(speaker).equals("00"));
        // Turning the setting off while the player is still open restores the alarm without
        // closing the player.
        tab(main, R.id.navigation_settings).findViewById(R.id.disable_alarm).performClick();
        Host.waitFor("the switch to turn them on", () -> enabled(speaker).equals("10"));
    }

    /** J31: dark mode switches the theme and the bottom bar, and is kept. */
    @Test
    public void darkModeSwitchesTheThemeAndIsKept() throws Exception {
        Host.start("Living Room");
        MainActivity main = Host.launch();
        // The theme's background is read before the switch so that the change can be compared.
        int light = background(main);
        tab(main, R.id.navigation_settings).findViewById(R.id.dark_mode).performClick();
        Host.run(200);
        assertTrue(Utils.darkMode);
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_dark_mode), false));
        assertTrue(light != background(main));
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        // In dark mode the bottom bar's background is a ColorDrawable with exactly this color.
        assertEquals(Color.rgb(22, 22, 22), ((ColorDrawable) nav.getBackground()).getColor());
        // The switch is read from whatever fragment is in the container now, after the theme
        // change.
        assertTrue(((Switch) current(main).getView().findViewById(R.id.dark_mode)).isChecked());
    }

    /**
     * J32: the sleep timer counts down each minute, lowering the volume step by step, and stops
     * playback at the end. The code times the minutes with a java.util.Timer on real time, so the
     * test runs its scheduled task for each minute.
     */
    @Test
    public void sleepTimerLowersTheVolumeAndStopsPlayback() throws Exception {
        // The app restarts with no purchase and with autoplay off already kept, before the
        // speakers start.
        restart(false);
        Host.start("Living Room");
        MainActivity main = Host.launch();
        play(main, 0);
        SonosSpeakers.Speaker speaker = Host.speakers.speaker(0);
        Host.waitFor("the speaker to play", () -> speaker.transportState().equals(PLAYING));
        View settings = tab(main, R.id.navigation_settings);
        settings.findViewById(R.id.sleep_timer_decrease_volume).performClick();
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_enable_volume_decrease), false));
        NumberPicker minutes = settings.findViewById(R.id.sleep_timer_time);
        // The first pick brings up a MaterialDialog, which is confirmed; the second pick sets 2
        // minutes, so the countdown runs 2, then 1, then 0.
        pick(minutes, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        pick(minutes, 2);
        SettingsFragment screen = (SettingsFragment) current(main);
        // One minute: the picker drops to 1 and the speaker's volume is lowered to 10.
        minute(screen);
        Host.waitFor("the volume to drop", () -> speaker.volume() == 10);
        assertEquals(1, minutes.getValue());
        // The countdown goes on while another tab is shown.
        tab(main, R.id.navigation_search);
        // The task is still reached through the kept fragment reference, so the countdown goes on
        // with Search shown.
        minute(screen);
        Host.waitFor("playback to stop", () -> speaker.transportState().equals(STOPPED));
        assertFalse(main.player.isPlaying());
        assertEquals(0, minutes.getValue());
        // Once the count reaches 0, the timer is cleared in Utils.sleepTime as well.
        assertEquals(0, Utils.sleepTime);
    }

    /** J33: the two Settings buttons clear the play history and the search history. */
    @Test
    public void settingsClearsPlayAndSearchHistory() throws Exception {
        Host.start("Living Room");
        MainActivity main = Host.launch();
        play(main, 0);
        // Waits until the play has added an entry to the history list.
        Host.waitFor("the play history", () -> !Utils.playHistories.isEmpty());
        ((MaterialSearchView) main.findViewById(R.id.search_view)).setQuery("piano", true);
        assertTrue(searchHistory(main).contains("piano"));
        View settings = tab(main, R.id.navigation_settings);
        settings.findViewById(R.id.clear_play_history_button).performClick();
        Host.run(100);
        assertTrue(Utils.playHistories.isEmpty());
        // The play history is stored as an empty string and not removed, because the default null
        // would fail the check.
        assertEquals("", Utils.sharedPref.getString(main.getString(R.string.key_playback_history), null));
        // shown searches the whole window for a TextView with exactly this message.
        Host.waitFor("the play history message", () -> shown(main, main.getString(R.string.playback_history_cleared)));
        settings.findViewById(R.id.clear_search_history_button).performClick();
        Host.run(100);
        // Here the key is gone, so getString returns the null default.
        assertNull(searchHistory(main));
        Host.waitFor("the search history message", () -> shown(main, main.getString(R.string.search_history_cleared)));
    }

    /** J34: Info shows the version and tips; buy and restore find no billing, so the trial stays; contact us opens an e-mail. */
    @Test
    public void infoShowsVersionAndTipsKeepsTheTrialAndOpensAnEmail() throws Exception {
        Host.start("Living Room");
        MainActivity main = Host.launch();
        View info = tab(main, R.id.navigation_info);
        assertEquals(Utils.appVer, ((TextView) info.findViewById(R.id.app_version)).getText().toString());
        RecyclerView tips = info.findViewById(R.id.tips_list);
        // One tip row per entry of Utils.allOptions, in the same order.
        assertEquals(Utils.allOptions.length, tips.getChildCount());
        for (int i = 0; i < Utils.allOptions.length; i++)
            assertEquals(Utils.allOptions[i], ((TextView) tips.getChildAt(i).findViewById(R.id.option_item_title)).getText().toString());
        // Both buttons give the same wait message, since billing never initializes in the test;
        // the dialog is dismissed with its positive button each time.
        for (int button : new int[]{R.id.activate_basic, R.id.restore}) {
            info.findViewById(button).performClick();
            MaterialDialog wait = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Initializing billing. Please try again later.", wait.getContentView().getText().toString());
            wait.getActionButton(DialogAction.POSITIVE).performClick();
        }
        assertFalse(Utils.activated);
        assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_activated), false));
        info.findViewById(R.id.contact_us).performClick();
        // getNextStartedActivity hands back the intent that the click started.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail has no recipient, only a subject and body taken from Utils.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Utils.emailSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Utils.emailBody, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * J35: for a paying user the related-app promotion shows once, and after enough plays the
     * rating prompt shows; rating records it and opens the store.
     */
    @Test
    public void payingUserGetsRelatedAppOnceThenTheRatingPrompt() throws Exception {
        // The purchase is kept before launch, so the app starts on the paying-user path.
        restart(true);
        Host.start("Living Room");
        MainActivity main = Host.launch();
        Host.run(200);
        Fragment related = main.getSupportFragmentManager().findFragmentByTag("RelatedApp_Fragment");
        assertTrue(related != null && related.getView() != null);
        // While the promotion shows, the key is stored as false; a missing key would read the
        // default true and fail.
        assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_shown_related_app), true));
        related.getView().findViewById(R.id.related_app_close).performClick();
        // Each pass plays row 0, waits until canReview equals the pass number and the picture
        // plays, then waits for it to end, so the count grows by exactly one per play up to
        // canReviewMax.
        for (int n = 1; n <= Utils.canReviewMax; n++) {
            play(main, 0);
            // The lambda needs an effectively final copy of the loop counter.
            int plays = n;
            Host.waitFor("play " + n, () -> Utils.canReview == plays && main.player.isPlaying());
            Host.waitFor("its end", () -> !main.player.isPlaying());
        }
        main.findViewById(R.id.close_button).performClick();
        Host.waitFor("the player to close", () -> main.lYouTube.getVisibility() == View.INVISIBLE);
        // The rate prompt is looked for after leaving Search and coming back to it.
        tab(main, R.id.navigation_settings);
        tab(main, R.id.navigation_search);
        Fragment rate = main.getSupportFragmentManager().findFragmentByTag("Rate_Fragment");
        assertTrue(rate != null && rate.getView() != null);
        // The promotion does not come back, so it was shown only once.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RelatedApp_Fragment"));
        rate.getView().findViewById(R.id.rate_ok).performClick();
        assertTrue(Utils.reviewed);
        // The review key carries the app version as a suffix, so a different Utils.appVer reads a
        // different key.
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_review) + Utils.appVer, false));
        assertEquals("market://details?id=mitetec.sonostube", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Starts the app anew, as a new process does, with autoplay off already kept, and with the
     * purchase if the test marks one.
     */
    private static void restart(boolean activated) {
        // Writes the purchase and autoplay values straight into the app's preference file, then
        // reruns onCreate to load them as a new process would.
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are on file before onCreate reads them.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).edit()
                .putBoolean(app.getString(R.string.key_activated), activated)
                .putBoolean(app.getString(R.string.key_autoplay), false).commit();
        app.onCreate();
    }

    /**
     * Selects the bottom item, gives the fragment transaction 200 ms and returns the view of the
     * fragment now in the container.
     */
    private static View tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        Host.run(200);
        return current(main).getView();
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the trending video at that position, taking the free trial on a first play. */
    private static void play(MainActivity main, int position) {
        // Waits for both the trending rows and at least one speaker controller, since a tap before
        // either is ready would not start playback.
        RecyclerView list = main.findViewById(R.id.search_list);
        Host.waitFor("the trending list and a speaker", () -> list.getChildCount() > 0 && !Utils.allControllers.isEmpty());
        // Scrolling alone does not bind the row, so the holder is waited for before it is tapped.
        list.scrollToPosition(position);
        Host.waitFor("its row", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_item_select).performClick();
        // The latest dialog may be an older, dismissed one, so it is confirmed only if it is a
        // MaterialDialog and is still showing.
        Dialog trial = ShadowDialog.getLatestDialog();
        if (trial instanceof MaterialDialog && trial.isShowing())
            ((MaterialDialog) trial).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Sends a down and an up event 50 ms apart at x, halfway down the view; a SeekBar moves to the
     * position under x.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /** Turns the picker to value as the user does: the picker tells its listener. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call its OnValueChangeListener, so the listener is
        // fetched from the shadow and called with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        Host.run(100);
    }

    /** One minute of the sleep timer: runs the task its Timer runs each minute. */
    private static void minute(SettingsFragment screen) throws Exception {
        // Reads the private field ttUpdate by reflection and runs its task on the test thread, in
        // place of waiting a real minute; renaming that field breaks this helper.
        Field task = SettingsFragment.class.getDeclaredField("ttUpdate");
        task.setAccessible(true);
        ((TimerTask) task.get(screen)).run();
    }

    /**
     * Joins each alarm's "Enabled" value in list order; for an enabled alarm followed by a
     * disabled one this gives "10".
     */
    private static String enabled(SonosSpeakers.Speaker speaker) {
        StringBuilder flags = new StringBuilder();
        for (Map<String, String> alarm : speaker.alarms())
            flags.append(alarm.get("Enabled"));
        return flags.toString();
    }

    private static int background(MainActivity main) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the resolved color value and not a reference.
        main.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private static String searchHistory(MainActivity main) {
        // Reads the MaterialSearchView preference file; the value is null once the history has
        // been cleared.
        return main.getSharedPreferences("MaterialSearchView", 0).getString("history", null);
    }

    private static boolean shown(MainActivity main, String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first walk of the view tree that returns true at the first TextView whose text equals
     * text exactly.
     */
    private static boolean find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
