package mitetec.sonostube.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.SonosGroupFragment;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main screen that plays the chosen video locally or through a cast session and keeps the selected
 * Sonos group in step with it. It listens to cast session, cast state and remote media status
 * changes.
 */
public class MainActivity extends AppCompatActivity
        implements YouTubeLayout.Callback, VideoCallback, SessionManagerListener<CastSession>
        , RemoteMediaClient.Listener, CastStateListener {

    public VideoPlayer player = null;
    private ImageButton ibPlay;
    private ImageButton ibResync;
    private TextView tvPosition;
    private SeekBar sbProgress;
    private View vController;
    private ProgressBar pbPlayer;
    private ImageButton ibBackward;
    private ImageButton ibForward;
    private boolean autoTimeSlider = true;

    long playerPosition = 0;
    private long playerDuration = 0;
    private List<Media> relatedVideos = new ArrayList<>();
    /**
     * Set elsewhere. It is read and cleared only by the first PLAYING status after a load, and
     * only then is the Sonos group seeked and the Sonos catch-up runnable posted.
     */
    private boolean willPlay = false;
    /**
     * Every status change cancels some of these runnables before posting new ones, so each one
     * stays scheduled at most once.
     */
    private Handler hSwitchStream = new Handler(), hCatchSonosPlay = new Handler()
            , hCheckSonosStatus = new Handler(), hUpdateFromCast = new Handler();
    private SearchFragment searchFragment = null;
    /**
     * When true, the next PAUSED transition clears castReady, so the following PLAYING status goes
     * through the Sonos sync branch again.
     */
    boolean initRemoteConnected = false;
    /**
     * Set just before the sync pause. The PAUSED status that this pause triggers then keeps the
     * loading spinner instead of resetting the controls, and clears the flag.
     */
    private boolean  ignoreStopAnimating = false;



    /**
     * Cast status callbacks repeat the same state many times. Each branch compares against
     * Utils.lastCastPlayerState so its work runs once per transition. The first-PLAYING sync
     * branch is the exception.
     */
    @Override
    public void onStatusUpdated() {
        switch (Utils.remoteMediaClient.getPlayerState()) {
            // UNKNOWN and IDLE both stop the position and Sonos polling, reset the position to 0
            // and hide the seek buttons.
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_UNKNOWN) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    if (hCheckSonosStatus != null)
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                    runOnUiThread(() -> {
                        sbProgress.setProgress(0);
                        playerPosition = 0;
                        tvPosition.setText(Utils.formatTime(playerPosition, false));
                        ibPlay.setImageResource(R.mipmap.play);
                        ibResync.setEnabled(false);
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                    });
                }
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    if (hCheckSonosStatus != null)
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                    runOnUiThread(() -> {
                        sbProgress.setProgress(0);
                        playerPosition = 0;
                        tvPosition.setText(Utils.formatTime(playerPosition, false));
                        ibPlay.setImageResource(R.mipmap.play);
                        ibResync.setEnabled(false);
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                    });
                }
                // This runs on every IDLE update, not only on the transition.
                // Utils.lastCastIdleReason keeps each reason's work to once. A reason of 0,
                // INTERRUPTED or CANCELED overwrites the stored reason, so a later FINISHED or
                // ERROR is handled again.
                switch (Utils.remoteMediaClient.getIdleReason()) {
                    case 0:
                        if (Utils.lastCastIdleReason != 0)
                            Utils.lastCastIdleReason = 0;
                        break;
                    case MediaStatus.IDLE_REASON_FINISHED:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_FINISHED;
                            // The seek bar stays disabled while the next item loads. Every branch
                            // that stops playback re-enables it, and a new PLAYING transition
                            // enables it again.
                            sbProgress.setEnabled(false);
                            // End-of-item order: RepeatOne replays the current video. Related mode
                            // with autoplay plays Utils.nextVideo, or else a random related video,
                            // or else stops and shows a dialog. Any other mode plays
                            // Utils.nextVideo if set, or else stops.
                            if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne)
                                playVideo(Utils.curVideo);
                            else {
                                if (Utils.selListMode == Utils.ListMode.Related) {
                                    if (Utils.autoplay) {
                                        if (Utils.nextVideo == null) {
                                            if (relatedVideos.size() > 0) {
                                                // This shuffles relatedVideos in place, so element 0
                                                // is a random pick. The pick is also stored as
                                                // Utils.nextVideo.
                                                Utils.shuffleArray(relatedVideos);
                                                Utils.nextVideo = relatedVideos.get(0);
                                                playVideo(Utils.nextVideo);
                                            } else {

                                                player.togglePlay(false);
                                                runOnUiThread(() -> sbProgress.setEnabled(true));
                                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                                runOnUiThread(() -> new MaterialDialog.Builder(this)
                                                        .titleColor(titleColor)
                                                        .backgroundColor(backgroundColor)
                                                        .contentColor(contentColor)
                                                        .title(R.string.app_name)
                                                        .content(R.string.no_related_videos)
                                                        .positiveText(R.string.OK)
                                                        .autoDismiss(false).cancelable(false)
                                                        .onPositive((dialog, which) -> dialog.dismiss())
                                                        .show());
                                            }
                                        } else
                                            playVideo(Utils.nextVideo);
                                    } else {
                                        player.togglePlay(false);
                                        runOnUiThread(() -> sbProgress.setEnabled(true));
                                    }
                                } else {
                                    if (Utils.nextVideo != null) {
                                        playVideo(Utils.nextVideo);
                                    } else {
                                        player.togglePlay(false);
                                        runOnUiThread(() -> sbProgress.setEnabled(true));
                                    }
                                }
                            }
                        }
                        break;
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_INTERRUPTED)
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
                        break;
                    case MediaStatus.IDLE_REASON_CANCELED:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_CANCELED)
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_CANCELED;
                        break;
                    // On a cast error, all four runnables are cancelled, and both the cast stream
                    // and the current Sonos group are stopped.
                    case MediaStatus.IDLE_REASON_ERROR:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_ERROR) {
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_ERROR;
                            runOnUiThread(() -> {
                                ibBackward.setVisibility(View.INVISIBLE);
                                ibForward.setVisibility(View.INVISIBLE);
                                if (hCheckSonosStatus != null)
                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                if (hCatchSonosPlay != null)
                                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                if (hSwitchStream != null)
                                    hSwitchStream.removeCallbacks(mSwitchStream);
                                if (hUpdateFromCast != null)
                                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                                ibResync.setEnabled(false);
                            });
                            Utils.remoteMediaClient.stop();
                            // The Sonos stop runs on a worker thread so the status callback does
                            // not wait on it.
                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null)
                                        controller.stop();
                                }
                            }).start();
                            Utils.reviewed = true;
                            // The review flag is stored under key_review plus the app version, so
                            // each version has its own flag.
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer,
                                    Utils.reviewed);
                            editor.apply();
                            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            runOnUiThread(() -> new MaterialDialog.Builder(this)
                                    .titleColor(titleColor)
                                    .backgroundColor(backgroundColor)
                                    .contentColor(contentColor)
                                    .title(R.string.app_name)
                                    .content(R.string.error_6)
                                    .positiveText(R.string.OK)
                                    .autoDismiss(false).cancelable(false)
                                    .onPositive((dialog, which) -> {
                                        // Confirming the error also closes the YouTube view.
                                        lYouTube.dismissView();
                                        dialog.dismiss();
                                    })
                                    .show());
                        }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                if (!Utils.castReady) {
                    // First playing state after loading: hold the cast stream and start Sonos in sync
                    Utils.castReady = true;
                    // This must be set before pause(). The PAUSED status that pause() causes
                    // checks it.
                    ignoreStopAnimating = true;
                    // This branch does not update Utils.lastCastPlayerState. The next PLAYING
                    // status after the pause is therefore treated as a fresh transition and starts
                    // the polling.
                    Utils.remoteMediaClient.pause();
                    runOnUiThread(() -> {
                        pbPlayer.setVisibility(View.VISIBLE);
                        if (hCatchSonosPlay != null)
                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                        if (hCheckSonosStatus != null)
                            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                        if (hSwitchStream != null)
                            hSwitchStream.removeCallbacks(mSwitchStream);
                        if (hUpdateFromCast != null)
                            hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                        playerDuration = Utils.remoteMediaClient.getStreamDuration();
                        // The start position comes from the seek bar rather than the cast stream.
                        // Sonos is seeked to where the user left the slider.
                        playerPosition = getPositionValue(sbProgress.getProgress());
                        if (willPlay && (Utils.curUUID != null)) {
                            willPlay = false;
                            if (hCatchSonosPlay != null)
                                hCatchSonosPlay.post(mCatchSonosPlay);
                            // The seek runs on a worker thread. A null result counts as a failed
                            // seek: the review flag is stored and the error_5 dialog is shown, but
                            // only if this window has focus.
                            new Thread(() -> {
                                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                if (controller != null) {
                                    if (controller.seek(Utils.formatTime(playerPosition, true)) == null) {
                                        Utils.reviewed = true;
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                        editor.apply();
                                        runOnUiThread(() -> {
                                            if (hasWindowFocus()) {
                                                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                                int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                                new MaterialDialog.Builder(this)
                                                        .titleColor(titleColor)
                                                        .backgroundColor(backgroundColor)
                                                        .contentColor(contentColor)
                                                        .title(R.string.app_name)
                                                        .content(R.string.error_5)
                                                        .positiveText(R.string.OK)
                                                        .autoDismiss(false).cancelable(false)
                                                        .onPositive((dialog, which) -> {
                                                            lYouTube.dismissView();
                                                            dialog.dismiss();
                                                        })
                                                        .show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                } else if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
                    if (hCheckSonosStatus != null)
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                    // Playback again drives the slider from the cast position.
                    autoTimeSlider = true;
                    runOnUiThread(() -> {
                        pbPlayer.setVisibility(View.INVISIBLE);
                        ibPlay.setImageResource(R.mipmap.pause);
                        if (vController.getVisibility() == View.VISIBLE)
                            ibPlay.setVisibility(View.VISIBLE);
                        else
                            ibPlay.setVisibility(View.INVISIBLE);
                        sbProgress.setEnabled(true);
                        ibResync.setEnabled(true);
                        // The position update starts at once. The Sonos status check first runs
                        // 10000 ms (10 s) later, giving the group time to start.
                        if (hUpdateFromCast != null) {
                            hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                            hUpdateFromCast.post(mUpdateFromCast);
                        }
                        if (hCheckSonosStatus != null) {
                            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                            hCheckSonosStatus.postDelayed(mCheckSonosStatus, 10000);
                        }
                        // The fine-sync buttons appear only when advanced sync is enabled. Every
                        // stop, pause or error path hides them.
                        if (Utils.enableAdvancedSync) {
                            ibBackward.setVisibility(View.VISIBLE);
                            ibForward.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_PAUSED) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
                    if (hCheckSonosStatus != null)
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                    // The first pause after joining a session clears castReady. The next PLAYING
                    // status then syncs Sonos as if the item had just loaded.
                    if (initRemoteConnected) {
                        initRemoteConnected = false;
                        Utils.castReady = false;
                        runOnUiThread(() -> ibPlay.setImageResource(R.mipmap.play));
                    }
                    // A pause issued while syncing with Sonos keeps the loading state on screen
                    if (ignoreStopAnimating)
                        ignoreStopAnimating = false;
                    else
                        runOnUiThread(() -> {
                            pbPlayer.setVisibility(View.INVISIBLE);
                            ibPlay.setImageResource(R.mipmap.play);
                            ibPlay.setVisibility(View.VISIBLE);
                            ibResync.setEnabled(false);
                            ibBackward.setVisibility(View.INVISIBLE);
                            ibForward.setVisibility(View.INVISIBLE);
                        });
                }
                break;
            // Buffering only halts position updates from the cast stream. The Sonos status check
            // keeps its schedule.
            case MediaStatus.PLAYER_STATE_BUFFERING:
                if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                }
                break;
        }
    }

    /**
     * The cast stream is muted again on every metadata update.
     */
    @Override
    public void onMetadataUpdated() {
        Utils.remoteMediaClient.setStreamMute(true);
    }

    /**
     * The view's tag holds the UUID of the Sonos group to select. A view without a tag shows
     * not_work and changes nothing.
     */
    public void selectGroup(View v) {
        if (v.getTag() == null) {
            showMessage(R.string.not_work);
            return;
        }
        String uuid = v.getTag().toString();
        SonosController controller = Utils.allControllers.get(uuid);
        // Selection goes ahead only for a known controller that is inactive, or while relative
        // UUIDs exist. Re-tapping the sole active group is ignored.
        if (controller != null &&
                (!controller.active || !Utils.relativeUUIDs.isEmpty())) {
            // Playback pauses before switching. For cast, castReady is cleared so the next PLAYING
            // resyncs the new group, and ignoreStopAnimating is cleared so this pause resets the
            // controls.
            if (Utils.playbackMode == Utils.PlaybackMode.Local)
                player.pause();
            else {
                Utils.castReady = false;
                ignoreStopAnimating = false;
                Utils.remoteMediaClient.pause();
            }
            new Thread(() -> {
                // With no current UUID, or no controller for it, the new group is not selected.
                if (Utils.curUUID != null) {
                    SonosController controller1 = Utils.allControllers.get(Utils.curUUID);
                    if (controller1 != null) {
                        controller1.pause();
                        // Every active controller is deactivated. All except the current one are
                        // removed from the group; the current one was only paused above.
                        for (String id : Utils.uuids) {
                            SonosController controller2 = Utils.allControllers.get(id);
                            if (controller2 != null) {
                                if (controller2.active) {
                                    controller2.active = false;
                                    if (!id.equals(Utils.curUUID))
                                        controller2.removeFromGroup();
                                }
                            }
                        }
                        // The new group is initialized with the current audio path and metadata,
                        // so it can take over the same stream.
                        Utils.curUUID = uuid;
                        controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                        editor.apply();
                        // Relative UUIDs are cleared both in memory and in preferences. This also
                        // removes the second condition at the top of this method until they are
                        // set again.
                        Utils.relativeUUIDs.clear();
                        editor.remove(getString(R.string.key_relative_uuids));
                        editor.apply();
                        controller.active = true;
                        // The new group's alarms are listed. While the player is open and
                        // disableAlarm is set, each of them is switched off.
                        Utils.onAlarms = controller.listAlarms();
                        if (Utils.isOpenedPlayer && Utils.disableAlarm)
                            for (Map<String, String> alarm : Utils.onAlarms)
                                controller.updateAlarm(alarm, false);
                        // The fragments are refreshed on the UI thread because this code runs on a
                        // worker thread. The group fragment may not be attached, and then it is
                        // skipped.
                        runOnUiThread(() -> {
                            SonosGroupFragment sonosGroupFragment = (SonosGroupFragment)
                                    getSupportFragmentManager().findFragmentByTag(
                                            "Sonos_Group_Fragment");
                            if (sonosGroupFragment != null)
                                sonosGroupFragment.updateUI();
                            if (searchFragment != null)
                                searchFragment.updateControllerButton();
                        });
                    }
                }
            }).start();
        }
    }


    public YouTubeLayout lYouTube = null;




}
