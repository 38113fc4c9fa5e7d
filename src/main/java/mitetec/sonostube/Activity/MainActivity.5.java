package mitetec.sonostube.Activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Program;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback,
        VideoCallback, SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {

    private ImageButton ibBackward;
    private ImageButton ibForward;
    private ImageButton ibPlay;
    private ImageButton ibResync;
    Program program;
    private SeekBar sbProgress;
    private TextView tvDuration;
    private TextView tvPosition;
    public VideoPlayer player = null;
    private boolean autoTimeSlider = true;
    private int lastBufferTime = 0;
    long playerPosition = 0;
    private long playerDuration = 0;
    private List<Media> relatedVideos = new ArrayList<>();
    private boolean willPlay = false;
    private boolean wannaPlay = false;

    private Handler hSwitchStream = new Handler();
    private Handler hCatchSonosPlay = new Handler();
    private Handler hCheckSonosStatus = new Handler();
    private Handler hUpdateFromCast = new Handler();
    public YouTubeLayout lYouTube = null;

    @Override
    public void onPrepared(VideoPlayer player) {
        wannaPlay = true;
        player.mute();
        playerPosition = 0;
        playerDuration = player.getDuration();
        tvDuration.setText(Utils.formatTime(playerDuration, false));
        lastBufferTime = 0;
        // The switch timer is armed only when a primary stream URL exists. It is removed first so
        // only one mSwitchStream is ever pending, and it fires 60000 ms after preparation unless
        // playback becomes ready, fails or completes first.
        if(Utils.videoStreamUrl != null && hSwitchStream != null) {
            hSwitchStream.removeCallbacks(mSwitchStream);
            hSwitchStream.postDelayed(mSwitchStream, 60000);
        }
        player.toggleBufferGetting(true);
    }

    @Override
    public void onBuffering(VideoPlayer player, long bufferTime) {
        double bufferLimit = 10000;                                                                 // how much bufferization must we have at the beginning of video (in ms)
        // Near the end there may not be 10 s left to buffer. For example, with duration 95000 and
        // position 90000, 5000 ms remain and the limit becomes 4000 ms.
        if(playerDuration - playerPosition < bufferLimit)
            bufferLimit = playerDuration - playerPosition - 1000;                                   // near the end of the clip, keep the limit a little off from the end
        // With under 1000 ms left the subtraction goes negative. Zero lets playback start on the
        // first buffering callback.
        if(bufferLimit < 0) bufferLimit = 0;

        // wannaPlay makes this a one-shot start. It is set in onPrepared and cleared here or in
        // onImmediatePlay, so later buffering callbacks never call start again.
        if(wannaPlay && bufferTime - playerPosition >= bufferLimit) {
            wannaPlay = false;
            player.toggleBufferGetting(false);
            player.start(true);
        }
    }

    @Override
    public void onImmediatePlay(VideoPlayer player) {
        if(wannaPlay) {
            wannaPlay = false;
            player.toggleBufferGetting(false);
            player.start(true);
        }
    }

    @Override
    public void onPlaybackReady() {
        // Drop every pending timer before re-posting, so no callback from the previous state fires
        // against the new one.
        if(hCatchSonosPlay != null) hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if(hSwitchStream != null) hSwitchStream.removeCallbacks(mSwitchStream);
        if(hUpdateFromCast != null) hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        // Take the position from the slider rather than the player, so the Sonos seek below
        // targets where the user left the slider.
        playerPosition = getPositionValue(sbProgress.getProgress());

        // willPlay is cleared at once, so the audio sync runs once per request even if playback
        // becomes ready again.
        if(willPlay && Utils.curUUID != null) {
            willPlay = false;

            if(hCatchSonosPlay != null) hCatchSonosPlay.post(mCatchSonosPlay);

            // The controller seek runs off the UI thread. Its result is only acted on back inside
            // runOnUiThread.
            new Thread(() -> {                                              // audio sync
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    String errString = controller.seek(Utils.formatTime(playerPosition, true));
                    runOnUiThread(() -> {
                        if(errString == null) {
                            Utils.reviewed = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            // The key combines key_review with Utils.appVer, so the stored flag is
                            // kept separately for each app version.
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            editor.apply();
                            // The dialog is shown only while this window has focus.
                            if (hasWindowFocus()) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .titleColor(Utils.darkMode ? Color.WHITE : Color.BLACK)
                                        .backgroundColor(Utils.darkMode ? Color.BLACK : Color.WHITE)
                                        .contentColor(Utils.darkMode ? Color.rgb(155,155,155) : Color.rgb(100,100,100))
                                        .title(R.string.app_name)
                                        .content(R.string.error_2)
                                        .positiveText(R.string.OK)
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .onPositive((dialog, which) -> {
                                            lYouTube.dismissView();
                                            dialog.dismiss();
                                        })
                                        .show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onStarted() {
        // Restore automatic slider updates after a manual drag stopped them.
        autoTimeSlider = true;
        if(Utils.enableAdvancedSync) {
            ibBackward.setVisibility(View.VISIBLE);
            ibForward.setVisibility(View.VISIBLE);
        }
        if(hCheckSonosStatus != null) {
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            // Any earlier status check is removed, so only one is pending, 10000 ms after start.
            hCheckSonosStatus.postDelayed(mCheckSonosStatus, 10000);  // check Sonos play status after some time
        }
    }

    @Override
    public void onPaused() {
        // The fine sync buttons are shown only while playing with advanced sync enabled.
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        ibPlay.setImageResource(R.mipmap.play);
        ibResync.setEnabled(false);
    }

    @Override
    public void onError(String errString) {
        if(hCatchSonosPlay != null) hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if(hSwitchStream != null) hSwitchStream.removeCallbacks(mSwitchStream);
        if(hUpdateFromCast != null) hUpdateFromCast.removeCallbacks(mUpdateFromCast);
        willPlay = false;
        // Stop both the local player and any cast playback before deciding whether to retry.
        player.stop();
        if(Utils.remoteMediaClient != null)
            Utils.remoteMediaClient.stop();
        // A retry is attempted only when no buffering was recorded and a different secondary URL
        // exists. Otherwise the error is reported and skipped.
        if(lastBufferTime == 0 &&                       // if error occurs during buffering, try second stream
                Utils.optionalVideoStreamUrl != null && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {

            new Thread(() -> {                              // switch stream
                // With no selected speaker or no matching controller, the retry thread ends with
                // no further action.
                if(Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if(controller != null) {
                        controller.stop();
                        String initErrString = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        runOnUiThread(() -> {
                            if(initErrString != null) {
                                willPlay = true;
                                if(Utils.playbackMode == Utils.PlaybackMode.Local) {
                                    if(Utils.optionalVideoStreamUrl != null) {
                                        Uri streamUri = Uri.parse(Utils.optionalVideoStreamUrl);
                                        if (streamUri != null) player.setSource(streamUri, true);
                                    }
                                }
                                else {
                                    if(Utils.optionalVideoStreamUrl != null) {
                                        Uri streamUri = Uri.parse(Utils.optionalVideoStreamUrl);
                                        if (streamUri != null) player.setSource(streamUri, false);
                                    }
                                    // In cast mode the receiver is also reloaded from position 0.
                                    program.loadCastVideo(this, Utils.curVideo, 0L);
                                }
                            }
                            else {
                                skipError(getString(R.string.error_3), true);
                            }
                        });
                    }
                }

            }).start();
        }
        else {
            skipError(getString(R.string.error_4), true);
        }
    }

    @Override
    public void onCompletion(VideoPlayer player) {
        if(hCatchSonosPlay != null) hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if(hSwitchStream != null) hSwitchStream.removeCallbacks(mSwitchStream);
        if(hUpdateFromCast != null) hUpdateFromCast.removeCallbacks(mUpdateFromCast);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        ibResync.setEnabled(false);

        playerPosition = 0;
        player.seekTo(playerPosition);
        tvPosition.setText(Utils.formatTime(playerPosition, false));
        sbProgress.setProgress(getProgressValue(playerPosition));
        // The slider stays disabled while the next video loads. Every branch that does not start a
        // new video re-enables it.
        sbProgress.setEnabled(false);
        ibPlay.setImageResource(R.mipmap.play);

        // RepeatOne replays the current video, whatever the list mode.
        if(Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) playVideo(Utils.curVideo);
        else {
            if(Utils.selListMode == Utils.ListMode.Related) {
                if (Utils.autoplay) {
                    if (Utils.nextVideo == null) {
                        if (relatedVideos.size() > 0) {
                            // This shuffles relatedVideos in place, then takes the first entry as
                            // the next video.
                            Utils.shuffleArray(relatedVideos);
                            Utils.nextVideo = relatedVideos.get(0);
                            playVideo(Utils.nextVideo);
                        } else {
                            // With no related videos, playback stays stopped and the slider is
                            // re-enabled so the user can seek again.
                            player.togglePlay(false);
                            sbProgress.setEnabled(true);
                            new MaterialDialog.Builder(MainActivity.this)
                                    .titleColor(Utils.darkMode ? Color.WHITE : Color.BLACK)
                                    .backgroundColor(Utils.darkMode ? Color.BLACK : Color.WHITE)
                                    .contentColor(Utils.darkMode ? Color.rgb(155,155,155) : Color.rgb(100,100,100))
                                    .title(R.string.app_name)
                                    .content(R.string.no_related_videos)
                                    .positiveText(R.string.OK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onPositive((dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    } else
                        playVideo(Utils.nextVideo);
                } else {
                    player.togglePlay(false);
                    sbProgress.setEnabled(true);
                }
            } else {
                if (Utils.nextVideo != null)
                    playVideo(Utils.nextVideo);
                else {
                    player.togglePlay(false);
                    sbProgress.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onVideoProgressUpdate(long playerVideoPosition) {
        if(autoTimeSlider) {        // in case of seekbar is moved by hand, disable program changing it
            playerPosition = playerVideoPosition;
            tvPosition.setText(Utils.formatTime(playerPosition, false));
            sbProgress.setProgress(getProgressValue(playerPosition));
        }
    }

    //region Cast callbacks

    @Override
    public void onSessionStarted(CastSession castSession, String s) {
        // A resumed session is handled the same as a new one.
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionEnded(CastSession castSession, int i) {
        // Ended, failed-start and failed-resume sessions are all treated as a disconnect.
        onApplicationDisconnected();
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    //endregion
}
