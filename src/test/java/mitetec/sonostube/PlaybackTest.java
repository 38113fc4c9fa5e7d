/*
 * Drives MainActivity under Robolectric through video playback, and checks both the speaker and
 * the phone's own player. setUp starts Host with one speaker named "Living Room", launches the
 * activity and keeps that first speaker. The assertions read what the speaker recorded: command
 * counts, track URI, transport state, position and volume. Tests tap rows of the search list,
 * answer MaterialDialogs and wait until speaker and player agree before checking transport,
 * playlist, slider, share, error, phone call, history and cast behaviour. Static fields in Utils
 * are set before actions and read after them, so the order of steps within a test matters.
 */
package mitetec.sonostube;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import standin.SonosSpeakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 (J13-J20): a tapped video plays on the speaker with its picture on the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The activity under test; a fresh one is launched in setUp before each test.
     */
    private MainActivity main;
    /**
     * The speaker whose recorded commands and state show that the audio was sent to it and not
     * only played on the phone.
     */
    private SonosSpeakers.Speaker speaker;

    @Before
    public void setUp() throws Exception {
        Host.start("Living Room");
        main = Host.launch();
        // Index 0 is the speaker started just above, the only name passed to Host.start here.
        speaker = Host.speakers.speaker(0);
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so Host never carries one test's state into
        // the next.
        Host.stop();
    }

    /** J13: the trial gate, the streams, the relay, the speaker and the muted picture. */
    @Test
    public void tappedVideoPlaysOnSpeakerWithPictureBehindTrialGate() {
        // Most tests turn autoplay off so that the end of the short stream does not start a
        // related video and change Utils.curVideo under later assertions.
        // upNextPlaysRelatedVideoOnCompletion leaves it on because it relies on that.
        Utils.autoplay = false;
        // The trial prompt is checked here, so the app must start unactivated.
        assertFalse(Utils.activated);
        tap("stPiano0001");
        // dialog() also asserts that the newest dialog is a showing MaterialDialog, so this step
        // fails if no prompt appeared.
        MaterialDialog trial = dialog();
        assertEquals(main.getString(R.string.free_trial), trial.getContentView().getText().toString());
        // Accepting the offer starts the trial and lets playback go on.
        trial.getActionButton(DialogAction.POSITIVE).performClick();
        waitPlaying("stPiano0001");
        // The speaker got the relay's address, and the relay sent it on to the sound stream.
        assertEquals("http://127.0.0.1:" + Utils.Port + "/stPiano0001.mp4", speaker.trackUri());
        // The fetched URL is passed as the failure message, so a mismatch prints what the relay
        // actually asked for.
        assertTrue(speaker.fetchedUrl(), speaker.fetchedUrl().endsWith("/videoplayback?id=stPiano0001&itag=18"));
        assertEquals("Quiet Piano Morning", text(R.id.title_text));
        // The duration comes from the played stream, which lasts two seconds. The cast test shows
        // the listed length is much longer.
        assertEquals("00:02", text(R.id.duration_text));
        // Waits for the position text and the seek bar together, so the check fails if only one of
        // the two views moves with playback.
        Host.waitFor("position", () -> text(R.id.position_text).equals("00:01")
                && ((SeekBar) main.findViewById(R.id.progress_bar)).getProgress() >= 500);

        // Three days after the trial began, playing is refused.
        Utils.limitDate = new Date(System.currentTimeMillis() - 3 * 86400000L);
        tap("stGuitar001");
        assertEquals(main.getString(R.string.free_trial_over), dialog().getContentView().getText().toString());
        // A refused tap leaves the video that was already playing as the current one.
        assertEquals("stPiano0001", Utils.curVideo.mediaId);
        // Once the trial is over, the stored limit under key_limit_date is overwritten with the
        // fixed string asserted here.
        assertEquals("01-1-1900 00:00:00 AM", Utils.sharedPref.getString(main.getString(R.string.key_limit_date), null));
    }

    /** J14: pause and play, resync, backward and forward, and the seek bar move the speaker and the picture together. */
    @Test
    public void transportControlsMoveSpeakerAndPicture() {
        Utils.autoplay = false;
        play("stPiano0001");
        // play() left the video playing, so this first click pauses it.
        main.findViewById(R.id.play_button).performClick();
        // The pause must reach both the speaker's transport state and the phone's player.
        Host.waitFor("pause", () -> SonosSpeakers.PAUSED.equals(speaker.transportState()) && !main.player.isPlaying());
        // The Play count is taken before resuming, so the wait below needs a new Play command and
        // cannot be met by the one from the first play.
        int plays = speaker.count("Play");
        main.findViewById(R.id.play_button).performClick();
        Host.waitFor("play again", () -> speaker.count("Play") > plays && main.player.isPlaying());

        // One baseline serves both the resync and the drag below. That is why the drag's wait
        // needs more than seeks + 1.
        int seeks = speaker.count("Seek");
        main.findViewById(R.id.resync_button).performClick();
        // The hint shows at once on click, before the resync's Seek reaches the speaker.
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint_view).getVisibility());
        Host.waitFor("resync", () -> speaker.count("Seek") > seeks && main.player.isPlaying());
        main.findViewById(R.id.backward_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint_view).getVisibility());
        // The hint shown by the backward button must also hide again by itself.
        Host.waitFor("hint hidden", () -> main.findViewById(R.id.hint_view).getVisibility() != View.VISIBLE);

        // Dragging the seek bar to the middle of the 2 s stream seeks both to 1 s.
        SeekBar bar = main.findViewById(R.id.progress_bar);
        // The bar ignores drags until it is enabled, so the drag waits for that.
        Host.waitFor("seek bar", bar::isEnabled);
        // Down, moves and up all fall on the bar's middle. On a 2 s stream that is 1 s: with a
        // width of 1000 px, x = 500 maps to 00:01.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals("00:01", text(R.id.position_text));
        // Needs seeks + 2 or more, because the resync above already added one Seek.
        Host.waitFor("seeked", () -> speaker.count("Seek") > seeks + 1 && main.player.isPlaying());
        // A lower limit of 900 ms leaves room for rounding below the 1 s seek target.
        assertTrue(speaker.positionMs() >= 900);
    }

    /** J14: in a playlist, previous and next play its neighbours, and the order button cycles the four play orders. */
    @Test
    public void previousNextAndPlayOrderFollowThePlaylist() {
        ((MaterialSearchView) main.findViewById(R.id.search_view)).setQuery("road trip", true);
        // Submitting "road trip" is expected to list the PLroadTrip playlist; its select view
        // opens the playlist's videos.
        row("PLroadTrip").findViewById(R.id.playlist_item_select).performClick();
        Host.run(100);
        // The videos appear in a DialogFragment found by this tag.
        DialogFragment playlist = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("YouTube_Playlist_Videos_Fragment");
        RecyclerView list = playlist.getView().findViewById(R.id.youtube_playlist_videos_list);
        // Also waits for row 0 to be bound, because tapRow needs its view holder.
        Host.waitFor("playlist", () -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(0) != null);
        tapRow(list, 0);
        // The first play in this test shows the trial prompt, which is accepted here.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitPlaying("stGuitar001");
        View pre = main.findViewById(R.id.pre_button), next = main.findViewById(R.id.next_button);
        // In the default order the first video has no previous one, so the button is hidden.
        assertEquals(View.INVISIBLE, pre.getVisibility());
        next.performClick();
        waitPlaying("stGuitar002");
        pre.performClick();
        waitPlaying("stGuitar001");

        View order = main.findViewById(R.id.order_button);
        // Four clicks starting from KeepOrder go through the other three orders and end back at
        // KeepOrder. The loop checks each step.
        Utils.PlayOrder[] orders = {Utils.PlayOrder.RepeatOne, Utils.PlayOrder.RepeatAll, Utils.PlayOrder.Shuffle, Utils.PlayOrder.KeepOrder};
        for (Utils.PlayOrder expected : orders) {
            order.performClick();
            Host.run(20);
            assertEquals(expected, Utils.selPlayOrder);
            // Only RepeatAll wraps around, giving the first video a previous one.
            if (expected == Utils.PlayOrder.RepeatAll) {
                // The first video's previous one is the last of the list.
                assertEquals("stDrums0002", Utils.preVideo.mediaId);
                assertEquals(View.VISIBLE, pre.getVisibility());
            }
        }
        // Back at KeepOrder, the first video again has no previous one.
        assertEquals(View.INVISIBLE, pre.getVisibility());
    }

    /** J14: the volume and brightness sliders, fullscreen, and dragging the player to the mini player and back, and away. */
    @Test
    public void slidersFullscreenAndMiniPlayer() {
        Utils.autoplay = false;
        play("stPiano0001");
        View volume = main.findViewById(R.id.volume_control_bar);
        // Pressing and lifting at the bar's right end sets the speaker's volume to 100.
        drag(volume, volume.getWidth(), volume.getHeight() / 2f, volume.getWidth(), volume.getHeight() / 2f);
        Host.waitFor("volume", () -> speaker.volume() == 100);
        View brightness = main.findViewById(R.id.brightness_control_bar);
        // Pressing at the left end must write 3 into the system brightness setting; -1 is only the
        // default read when the setting is absent.
        drag(brightness, 0, brightness.getHeight() / 2f, 0, brightness.getHeight() / 2f);
        Host.waitFor("brightness", () -> android.provider.Settings.System.getInt(main.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1) == 3);
        main.findViewById(R.id.fullscreen_button).performClick();
        // Fullscreen asks for user landscape and does not force a rotation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());

        View player = main.findViewById(R.id.player_view);
        View nav = main.findViewById(R.id.navigation);
        // An 800 px downward drag shrinks the player. When the player is small the navigation bar
        // gets a nonzero height; at full size its height is 0.
        drag(player, 100, 100, 100, 900);
        Host.waitFor("mini player", () -> main.lYouTube.getCurScale() < 1 && nav.getLayoutParams().height != 0);
        // A drag that does not move acts as a tap on the mini player and restores full size.
        drag(player, 20, 20, 20, 20);
        Host.waitFor("full player", () -> main.lYouTube.getCurScale() == 1 && nav.getLayoutParams().height == 0);
        // Maximized again while the minimize animation still runs: it stays full size.
        main.lYouTube.goMin();
        main.lYouTube.goMax();
        Host.run(400);
        assertEquals(1f, main.lYouTube.getCurScale(), 0f);
        // At full size the layout width is MATCH_PARENT again, not a width left over from the
        // animation.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.lYouTube.getLayoutParams().width);
        drag(player, 100, 100, 100, 900);
        Host.waitFor("mini player", () -> main.lYouTube.getCurScale() < 1);
        // Lets the minimize settle before the sideways swipe, so the swipe acts on the mini
        // player.
        Host.run(300);
        // Swiping the mini player left past the screen edge, from x 100 to -800, dismisses it.
        // That stops the speaker and clears Utils.curVideo.
        drag(player, 100, 20, -800, 20);
        Host.waitFor("dismissed", () -> main.lYouTube.getVisibility() != View.VISIBLE
                && SonosSpeakers.STOPPED.equals(speaker.transportState()));
        assertEquals(null, Utils.curVideo);
    }

    /** J15: related videos fill up next, the description and likes show, and the next one plays on completion. */
    @Test
    public void upNextPlaysRelatedVideoOnCompletion() {
        // Autoplay stays on, so the end of the stream plays Utils.nextVideo.
        play("stPiano0001");
        RecyclerView detail = main.findViewById(R.id.detail_list);
        // More than one child means the header plus at least one related video.
        Host.waitFor("related videos", () -> Utils.detailList.size() > 0 && Utils.nextVideo != null && detail.getChildCount() > 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.next_button).getVisibility());
        View header = detail.getChildAt(0);
        // The like count is shown in its abbreviated form.
        assertEquals("3.1K", ((TextView) header.findViewById(R.id.likes_view)).getText().toString());
        header.findViewById(R.id.description_button).performClick();
        Host.waitFor("description", () -> detail.getChildAt(0).findViewById(R.id.description_view).getVisibility() == View.VISIBLE);
        assertEquals("Soft piano to start the day.", ((TextView) detail.getChildAt(0).findViewById(R.id.description_view)).getText().toString());
        // The next video is kept before the wait, so the check compares against the video chosen
        // now, not one picked later.
        Media next = Utils.nextVideo;
        // The 20 s limit covers the rest of the stream plus loading the next one.
        Host.waitFor("next on completion", 20000, () -> Utils.curVideo == next && speaker.trackUri().endsWith("/" + next.mediaId + ".mp4"));
    }

    /** J16: share sends the link to the chooser, open in YouTube asks for the YouTube app. */
    @Test
    public void shareAndOpenInYouTubeSendIntents() {
        // Only the details are needed here, so nothing waits for playback after the trial prompt
        // is accepted.
        tap("stGuitar002");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        RecyclerView detail = main.findViewById(R.id.detail_list);
        Host.waitFor("details", () -> detail.getChildCount() > 0);
        View header = detail.getChildAt(0);
        // The header's buttons are found by their label text.
        button(header, R.string.share).performClick();
        // Share starts a chooser; the real ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.youtube.com/watch?v=stGuitar002", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("YouTube video: Acoustic Guitar Lesson", send.getStringExtra(Intent.EXTRA_SUBJECT));
        button(header, R.string.open_youtube).performClick();
        // Open in YouTube uses the vnd.youtube scheme followed by the video id.
        assertEquals("vnd.youtube:stGuitar002", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** J17: after a video has played, a broken picture stream switches to the other stream; with no other one the video is given up with a message. */
    @Test
    public void brokenStreamSwitchesOrIsSkipped() {
        Utils.autoplay = false;
        play("stPiano0001");
        main.lYouTube.goMin();
        // Baseline for SetAVTransportURI. At least two more calls means one for the first stream
        // and one more after the switch.
        int setUris = speaker.count("SetAVTransportURI");
        tap("stDrums0002");
        waitPlaying("stDrums0002");
        // The picture plays although its first stream, the 720p one, is broken; the speaker was set up again for the switch.
        assertTrue(Utils.videoStreamUrl.endsWith("itag=22"));
        assertTrue(speaker.count("SetAVTransportURI") >= setUris + 2);
        main.lYouTube.goMin();
        // stDrums0001 has no working stream, so its tap ends in the error dialog instead of
        // playback.
        tap("stDrums0001");
        Host.waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.error_4), dialog().getContentView().getText().toString());
        // After the error the phone's player is left stopped.
        assertFalse(main.player.isPlaying());
    }

    /** J18: a ringing phone pauses the speaker when the setting is on, and playback resumes after the call. */
    @Test
    public void phoneCallPausesAndResumes() {
        Utils.autoplay = false;
        // Calls pause playback only while this setting is on.
        Utils.pauseWhenCall = true;
        play("stPiano0001");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        // The shadow sets the ringing state, which the app is expected to hear and answer by
        // pausing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        Host.waitFor("paused", () -> SonosSpeakers.PAUSED.equals(speaker.transportState()) && !main.player.isPlaying());
        // Baseline taken while paused, so the resume must send a new Play.
        int plays = speaker.count("Play");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        Host.waitFor("resumed", () -> speaker.count("Play") > plays && SonosSpeakers.PLAYING.equals(speaker.transportState())
                && main.player.isPlaying());
    }

    /** J19: played videos are kept newest first, at most 50; the history plays a video and is cleared. */
    @Test
    public void playHistoryKeepsFiftyPlaysAndClears() {
        Utils.autoplay = false;
        // Fills the history with 50 entries, oldest last: stGuitar002, then gone1 to gone49.
        Utils.playHistories.add("stGuitar002");
        for (int i = 1; i < 50; i++) {
            Utils.playHistories.add("gone" + i);
        }
        // Playing a new video puts it first and drops the oldest, gone49, keeping the size at 50.
        play("stPiano0001");
        assertEquals(50, Utils.playHistories.size());
        assertFalse(Utils.playHistories.contains("gone49"));
        assertEquals(Arrays.asList("stPiano0001", "stGuitar002", "gone1"), Utils.playHistories.subList(0, 3));
        // The history is also stored under key_playback_history as one string, newest first, with
        // ® after each id.
        assertTrue(Utils.sharedPref.getString(main.getString(R.string.key_playback_history), "").startsWith("stPiano0001®stGuitar002®"));
        // The player is minimized before moving to the navigation.
        main.lYouTube.goMin();

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        Host.run(100);
        main.findViewById(R.id.play_history_title).performClick();
        Host.run(100);
        DialogFragment history = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Play_History_Videos_Fragment");
        RecyclerView list = history.getView().findViewById(R.id.play_history_videos_list);
        // Only two of the 50 ids become rows, so the gone entries are not listed.
        Host.waitFor("history", () -> list.getAdapter().getItemCount() == 2);
        // Row 1 is stGuitar002, because the rows are newest first.
        tapRow(list, 1);
        waitPlaying("stGuitar002");
        // A replayed video moves to the front and is not added twice.
        assertEquals(Arrays.asList("stGuitar002", "stPiano0001", "gone1"), Utils.playHistories.subList(0, 3));

        // Clearing empties the in-memory list at once.
        main.findViewById(R.id.clear_play_history_button).performClick();
        assertTrue(Utils.playHistories.isEmpty());
        main.findViewById(R.id.play_history_title).performClick();
        Host.run(100);
        // With the history empty, tapping the title opens no history fragment.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("Play_History_Videos_Fragment"));
    }

    /** J20: a cast session stops the speaker and loads the video on the TV; its status moves the controls; its end returns to the speaker. */
    @Test
    public void castSessionLoadsVideoOnTvAndEndsBackOnSpeaker() {
        Utils.autoplay = false;
        play("stPiano0001");
        // The cast session and TV client are mocks; the answer below keeps the MediaInfo passed to
        // load.
        CastSession session = mock(CastSession.class);
        RemoteMediaClient tv = mock(RemoteMediaClient.class);
        when(session.getRemoteMediaClient()).thenReturn(tv);
        // A one-element array, because the lambda cannot assign a local variable.
        MediaInfo[] loaded = {null};
        when(tv.load(any(MediaInfo.class), any(MediaLoadOptions.class))).then(call -> {
            loaded[0] = call.getArgument(0);
            return null;
        });
        // Starting a session stops the speaker, hides the phone's player and loads the video on
        // the TV.
        main.onSessionStarted(session, "session");
        Host.waitFor("loaded on the TV", () -> loaded[0] != null && SonosSpeakers.STOPPED.equals(speaker.transportState()));
        // The activity listens to the TV client, which is why onStatusUpdated is called on it
        // directly below.
        verify(tv).addListener(main);
        assertEquals(Utils.PlaybackMode.Cast, Utils.playbackMode);
        assertEquals(View.INVISIBLE, main.player.getVisibility());
        assertEquals("Quiet Piano Morning", loaded[0].getMetadata().getString(MediaMetadata.KEY_TITLE));
        // 185000 ms is the video's listed length (3:05), not the 2 s test stream.
        assertEquals(185000, loaded[0].getStreamDuration());
        // The TV gets Utils.videoStreamUrl directly, not the relay address the speaker uses.
        assertEquals(Utils.videoStreamUrl, loaded[0].getContentId());

        // The TV now reports playing at 1000 ms.
        when(tv.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_PLAYING);
        when(tv.getApproximateStreamPosition()).thenReturn(1000L);
        main.onStatusUpdated();
        // verify checks exactly one pause call on the TV, made in answer to the first status
        // update.
        verify(tv).pause();
        main.onStatusUpdated();
        // On the next update the controls follow the TV: 1000 ms shows as 00:01.
        Host.waitFor("cast controls", () -> text(R.id.position_text).equals("00:01"));
        assertTrue(((SeekBar) main.findViewById(R.id.progress_bar)).isEnabled());

        // Ending the session stops the TV and goes back to local mode with the picture visible.
        main.onSessionEnded(session, 0);
        Host.run(100);
        verify(tv).stop();
        assertEquals(Utils.PlaybackMode.Local, Utils.playbackMode);
        assertEquals(View.VISIBLE, main.player.getVisibility());
        int plays = speaker.count("Play");
        // Play now goes to the speaker again, as before casting.
        main.findViewById(R.id.play_button).performClick();
        Host.waitFor("back on the speaker", () -> speaker.count("Play") > plays && SonosSpeakers.PLAYING.equals(speaker.transportState())
                && main.player.isPlaying());
    }

    /** Taps a video in the search list, accepts the free trial offered on the first play, and waits until it plays. */
    private void play(String id) {
        tap(id);
        // Accepts the first dialog, which the first play of every test shows.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitPlaying(id);
    }

    /** Taps the search row of that video. */
    private void tap(String id) {
        row(id).findViewById(R.id.video_item_select).performClick();
    }

    /** The search list's row of that video or playlist, scrolled into view. */
    private View row(String id) {
        RecyclerView list = main.findViewById(R.id.search_list);
        // A one-element array, so the lambda can keep the found position between polls.
        int[] pos = {-1};
        Host.waitFor("row of " + id, () -> {
            // Stops scanning once the id is found; later polls only wait for the scrolled row's
            // view holder.
            for (int i = 0; pos[0] < 0 && i < Utils.searchList.size(); i++) {
                if (Utils.searchList.get(i).mediaId.equals(id)) {
                    pos[0] = i;
                    // Scrolls so the row gets bound; findViewHolderForAdapterPosition returns null
                    // for rows not laid out.
                    list.scrollToPosition(i);
                }
            }
            return pos[0] >= 0 && list.findViewHolderForAdapterPosition(pos[0]) != null;
        });
        // The wait above guarantees this holder exists.
        return list.findViewHolderForAdapterPosition(pos[0]).itemView;
    }

    /** Waits until the speaker plays that video through the relay and the phone shows its picture. */
    private void waitPlaying(String id) {
        // All three must hold together: speaker playing, the speaker's track named after this id,
        // and the phone's player playing.
        Host.waitFor(id + " playing", 20000, () -> SonosSpeakers.PLAYING.equals(speaker.transportState())
                && speaker.trackUri().endsWith("/" + id + ".mp4") && main.player.isPlaying());
    }

    /** Taps a row of a list as a finger does, through the list's touch listeners. */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_item_select);
        int[] at = new int[2], origin = new int[2];
        row.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Centre of the row in the list's coordinates. Example: row at window y 300, list at y
        // 100, row height 200 gives y = 300 - 100 + 100 = 300.
        float x = at[0] - origin[0] + row.getWidth() / 2f, y = at[1] - origin[1] + row.getHeight() / 2f;
        // A drag with no movement is a tap, sent to the list so its touch listeners see it.
        drag(list, x, y, x, y);
    }

    /** Touches the view at one point and lifts the finger at another, moving in steps. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share this down time, as events of one gesture do.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves, 20 ms apart, each a fifth of the way further; i = 5 lands on the end
            // point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
            // Lets the app handle each move before the next.
            Host.run(20);
        }
        // The up event comes 20 ms after the last move, at t + 120.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.run(50);
    }

    /**
     * Returns the first view under root whose text equals the string; with no match, get(0)
     * throws.
     */
    private static View button(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Reads the text of a TextView by id from the activity.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test unless the newest dialog is a MaterialDialog that is still showing.
        assertTrue(d instanceof MaterialDialog && d.isShowing());
        return (MaterialDialog) d;
    }
}
