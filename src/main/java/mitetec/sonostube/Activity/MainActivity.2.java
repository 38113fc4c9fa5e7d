package mitetec.sonostube.Activity;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;
import mitetec.sonostube.Utils.PlaybackMode;

import static mitetec.sonostube.Utils.allControllers;
import static mitetec.sonostube.Utils.canReview;
import static mitetec.sonostube.Utils.curUUID;
import static mitetec.sonostube.Utils.formatTime;
import static mitetec.sonostube.Utils.playbackMode;
import static mitetec.sonostube.Utils.remoteMediaClient;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback, SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    public VideoPlayer player = null;
    private ImageButton ibPlay;
    private ProgressBar pbPlayer;
    private TextView tvPosition;
    private SeekBar sbProgress;
    /**
     * Milliseconds, as with playerDuration. Set from the cast position and from the Sonos track
     * time.
     */
    long playerPosition = 0;
    private long playerDuration = 0;

    private Handler hSwitchStream = new Handler(),
            hCatchSonosPlay = new Handler(), hCheckSonosStatus = new Handler(),
            hUpdateFromCast = new Handler();


    /**
     * bRingedCalled records that a call rang or went off-hook since the last idle state.
     * bPausedCall records that this listener paused playback for that call.
     */
    private boolean bRingedCalled = false, bPausedCall = false, ignoreStopAnimating = false;

    /**
     * Anonymous class rather than a lambda, because the body reposts this same field, and a lambda
     * cannot refer to the field it initialises. Each pass either hands off to a Sonos action or
     * reschedules itself 5000 ms later. It does nothing, and stops polling, while no Sonos device
     * is selected or its controller is missing.
     */
    private final Runnable mCheckSonosStatus = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(() -> {
                if (curUUID != null) {
                    SonosController sonosController = allControllers.get(curUUID);
                    if (sonosController != null) {
                        if (playbackMode == PlaybackMode.Local) {
                            // Only checks while playback runs and is more than 10 s from both
                            // ends, so start and end transitions are not mistaken for a Sonos
                            // state change. Example: with playerDuration 180000, checks happen
                            // only while playerPosition is between 10000 and 170000.
                            if (player.isPlaying() && playerPosition > 10000 &&
                                    playerDuration - playerPosition > 10000) {

                                // getPlaybackStatus runs off the UI thread. The result is handled
                                // back on the UI thread, where isPlaying is tested again because
                                // playback may have changed during the request.
                                new Thread(() -> {
                                    String nextPlaybackStatus = sonosController.getPlaybackStatus();
                                    MainActivity.this.runOnUiThread(() -> {
                                        if (player.isPlaying()) {
                                            // Any status not listed here, such as PLAYING, stays
                                            // at -1 and falls through to the default reschedule.
                                            int caseStatus = -1;
                                            switch (nextPlaybackStatus) {
                                                case "BUFFERING":
                                                    caseStatus = 0;
                                                    break;
                                                case "PAUSED":
                                                    caseStatus = 1;
                                                    break;
                                                case "STOPPED":
                                                    caseStatus = 2;
                                                    break;
                                                case "IDLE":
                                                    caseStatus = 3;
                                                    break;
                                            }
                                            switch (caseStatus) {
                                                case 0: // BUFFERING
                                                    // canReviewMax is raised to canReview + 22 only
                                                    // while it is below 52, so repeated buffering does
                                                    // not keep raising it.
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = canReview + 22;
                                                    }
                                                    player.pause();
                                                    new Thread(sonosController::pause).start();
                                                    // All three pending tasks are cancelled before
                                                    // restarting, so no stale status check or stream
                                                    // switch fires during the new play().
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    ibPlay.setVisibility(View.INVISIBLE);
                                                    pbPlayer.setVisibility(View.VISIBLE);
                                                    MainActivity.this.play();
                                                    break;
                                                // Follows a pause made on the Sonos side and does
                                                // not reschedule. Polling stays off until it is
                                                // posted again.
                                                case 1: // PAUSED
                                                    player.pause();
                                                    new Thread(sonosController::pause).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    break;
                                                // STOPPED and IDLE both stop the local player and
                                                // the Sonos device.
                                                case 2: // STOPPED
                                                case 3: // IDLE
                                                    player.stop();
                                                    new Thread(sonosController::stop).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    break;
                                                default:
                                                    // removeCallbacks before postDelayed keeps at most
                                                    // one pending check on this handler.
                                                    if (hCheckSonosStatus != null) {
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                                    }
                                            }
                                        } else {
                                            if (hCheckSonosStatus != null) {
                                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                            }
                                        }
                                    });
                                }).start();
                            } else {
                                if (hCheckSonosStatus != null) {
                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                }
                            }
                        } else {
                            if (remoteMediaClient.isPlaying() && playerPosition > 10000 &&
                                    playerDuration - playerPosition > 10000) {
                                new Thread(() -> {
                                    String nextPlaybackStatus = sonosController.getPlaybackStatus();
                                    MainActivity.this.runOnUiThread(() -> {
                                        // remoteMediaClient is tested for null again here because
                                        // it can change while the status request runs on the
                                        // background thread.
                                        if (remoteMediaClient != null && remoteMediaClient.isPlaying()) {
                                            int caseStatus = -1;
                                            switch (nextPlaybackStatus) {
                                                case "BUFFERING":
                                                    caseStatus = 0;
                                                    break;
                                                case "PAUSED":
                                                    caseStatus = 1;
                                                    break;
                                                case "STOPPED":
                                                    caseStatus = 2;
                                                    break;
                                                case "IDLE":
                                                    caseStatus = 3;
                                                    break;
                                            }
                                            switch (caseStatus) {
                                                case 0: // BUFFERING
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = canReview + 22;
                                                    }
                                                    // castReady and ignoreStopAnimating are cleared
                                                    // before pausing the cast receiver, which only the
                                                    // cast branch does.
                                                    Utils.castReady = false;
                                                    ignoreStopAnimating = false;
                                                    remoteMediaClient.pause();
                                                    new Thread(sonosController::pause).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    ibPlay.setVisibility(View.INVISIBLE);
                                                    pbPlayer.setVisibility(View.VISIBLE);
                                                    MainActivity.this.play();
                                                    break;
                                                case 1: // PAUSED
                                                    Utils.castReady = false;
                                                    ignoreStopAnimating = false;
                                                    remoteMediaClient.pause();
                                                    new Thread(sonosController::pause).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    break;
                                                case 2: // STOPPED
                                                case 3: // IDLE
                                                    remoteMediaClient.stop();
                                                    new Thread(sonosController::stop).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    break;
                                                default:
                                                    if (hCheckSonosStatus != null) {
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                                    }
                                            }
                                        } else {
                                            if (hCheckSonosStatus != null) {
                                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                            }
                                        }
                                    });
                                }).start();
                            } else {
                                if (hCheckSonosStatus != null) {
                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, 5000);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs once per second while remoteMediaClient is set. When it becomes null, the loop ends by
     * not reposting.
     */
    private final Runnable mUpdateFromCast = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(() -> {
                if (remoteMediaClient != null) {
                    // Approximate position in milliseconds, used for both the label and the seek
                    // bar.
                    playerPosition = remoteMediaClient.getApproximateStreamPosition();
                    tvPosition.setText(formatTime(playerPosition, false));
                    sbProgress.setProgress(getProgressValue(playerPosition));
                    hUpdateFromCast.postDelayed(mUpdateFromCast, 1000);
                }
            });
        }
    };

    /**
     * Kept as one instance so the same object can be passed to removeCallbacks.
     */
    private final Runnable mHideController = () -> hideController();

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // An outgoing or answered call sets bRingedCalled but not bPausedCall. When it
                // ends, the code takes the resync path below instead of resuming.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    bRingedCalled = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    bRingedCalled = true;
                    // Only pauses if playback is actually running in the current mode. Otherwise
                    // bPausedCall stays false and nothing is resumed later.
                    if (Utils.pauseWhenCall) {
                        // pauze het afspelen
                        runOnUiThread(() -> {
                            if ((playbackMode == PlaybackMode.Local && player.isPlaying()) ||
                                    (playbackMode == PlaybackMode.Cast && remoteMediaClient.isPlaying())) {
                                // pause
                                bPausedCall = true;
                                pause();
                            }
                        });

                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle is ignored unless a call was seen, so the initial idle state on
                    // registration does nothing.
                    if (bRingedCalled) {
                        // er is gebeld
                        bRingedCalled = false;
                        // hertstart het afspelen
                        if (Utils.pauseWhenCall && bPausedCall) runOnUiThread(() -> play());
                        else {
                            // Playback was not paused for the call. In local mode, the local
                            // player is realigned to the Sonos track time if the Sonos device is
                            // still playing.
                            if (playbackMode == PlaybackMode.Local) {
                                if (curUUID != null) {
                                    new Thread(() -> {
                                        SonosController sonosController = allControllers.get(curUUID);
                                        if (sonosController != null) {
                                            // The status and track time are network calls, so they
                                            // run on a separate thread. Only the player changes go
                                            // back to the UI thread.
                                            if (sonosController.getPlaybackStatus().equals("PLAYING")) {
                                                long newPos = sonosController.currentTrackTime();
                                                runOnUiThread(() -> {
                                                    // A negative track time is skipped and leaves
                                                    // playback untouched. Otherwise the player pauses,
                                                    // takes the Sonos position and restarts from it.
                                                    if (newPos >= 0) {
                                                        player.pause();
                                                        playerPosition = newPos;
                                                        MainActivity.this.play();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                        // Reset on every call end, whichever branch ran, so a later call starts
                        // without a stale paused flag.
                        bPausedCall = false;
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
