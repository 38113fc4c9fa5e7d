package mitetec.sonostube.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Program;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback, SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    public VideoPlayer player = null;
    long playerPosition = 0;
    Program program;
    private View vController;
    private List<Media> relatedVideos = new ArrayList<>();
    private SeekBar sbProgress;
    private TextView tvPosition;
    private ImageButton ibPlay;
    private ImageButton ibResync;
    private ImageButton ibForward;
    private ImageButton ibBackward;
    private ProgressBar pbPlayer;
    private boolean willPlay = false;
    private boolean wannaPlay = false;
    /**
     * Each handler runs one periodic or delayed task. Those tasks are cancelled together whenever
     * the stream restarts or the playback mode changes.
     */
    private Handler hSwitchStream = new Handler();
    private Handler hCatchSonosPlay = new Handler();
    private Handler hCheckSonosStatus = new Handler();
    private Handler hUpdateFromCast = new Handler();
    /**
     * Counts how many times extraction has been retried for the current video.
     */
    private int extractTimes = 0;
    private CastSession mCastSession;
    private ImageView ivCastTV;
    private ImageView ivCast;
    boolean initRemoteConnected = false;
    private boolean ignoreStopAnimating = false;
    private final Runnable mHideController;
    public YouTubeLayout lYouTube = null;

    private void extractVideoAgain(Media media, String msg, boolean isStatusCode) {
        runOnUiThread(() -> {
            // Retries at most twice in total, except in Related list mode while related videos are
            // still being fetched, where retries continue without limit. Once retries run out, the
            // error is handled by skipError instead.
            if(extractTimes < 2 || (Utils.selListMode == Utils.ListMode.Related && YouTube.fetchingRelated)) {
                new Thread(() -> {
                    // The counter is incremented on the worker thread, just before the retry.
                    // Nothing in this method resets it.
                    extractTimes++;
                    extractVideo(media);
                }).start();
            } else {
                skipError(msg, isStatusCode);
            }
        });
    }

    /**
     * Rewinds to 0 and locks the progress bar before deciding what plays next. RepeatOne never
     * advances to another video. Related mode advances only with autoplay on. Other modes advance
     * only when nextVideo is set.
     */
    private void skipError(String msg, boolean isStatusCode) {
        runOnUiThread(() -> {
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
            if(hCheckSonosStatus != null)
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            ibResync.setEnabled(false);
            playerPosition = 0;
            willPlay = true;
            if(Utils.playbackMode == Utils.PlaybackMode.Local) {
                wannaPlay = true;
                player.seekTo(playerPosition);
            } else
                Utils.remoteMediaClient.seek(playerPosition, RemoteMediaClient.RESUME_STATE_PLAY);
            tvPosition.setText(Utils.formatTime(playerPosition, false));
            sbProgress.setProgress(getProgressValue(playerPosition));
            sbProgress.setEnabled(false);
            ibPlay.setImageResource(R.mipmap.play);
            if(Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                handleMediaReadError(msg, isStatusCode, false);
            } else if(Utils.selListMode == Utils.ListMode.Related) {
                if(Utils.autoplay) {
                    handleMediaReadError(msg, isStatusCode, true);
                    // With no queued next video, a random related video is chosen by shuffling the
                    // list in place. If the list is empty, the skip message still appears but
                    // nothing new is played.
                    if(Utils.nextVideo == null) {
                        if (relatedVideos.size() > 0) {
                            Utils.shuffleArray(relatedVideos);
                            Utils.nextVideo = relatedVideos.get(0);
                            MainActivity.this.playVideo(Utils.nextVideo);
                        }
                    } else
                        MainActivity.this.playVideo(Utils.nextVideo);
                } else
                    handleMediaReadError(msg, isStatusCode,false);
            } else if(Utils.nextVideo != null) {
                handleMediaReadError(msg, isStatusCode, true);
                MainActivity.this.playVideo(Utils.nextVideo);
            } else
                handleMediaReadError(msg, isStatusCode,false);
        });
    }

    /**
     * When skipVideo is true, only a short message is shown and playback moves on. Otherwise a
     * dialog blocks the screen. A null msg marks the app as reviewed and shows error_9, with no
     * change to canReviewMax. A status-code error shows msg itself, and any other error shows
     * error_10.
     */
    private void handleMediaReadError(String msg, boolean isStatusCode, boolean skipVideo) {
        runOnUiThread(() -> {
            if(skipVideo) {
                // Raises canReviewMax only while it is below 52. For example, canReview 10 gives
                // canReviewMax 32.
                if (Utils.canReviewMax < 52)
                    Utils.canReviewMax = Utils.canReview + 22;
                showMessage(R.string.skip_media_error);
            } else
                if(msg == null) {
                    Utils.reviewed = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    // The key includes appVer, so the reviewed flag is stored separately for each
                    // app version.
                    editor.putBoolean(getString(R.string.key_review)+Utils.appVer, Utils.reviewed);
                    editor.apply();
                    int txtColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int bkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int bkTxtColor = Utils.darkMode ? Color.rgb(155,155,155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(MainActivity.this)
                            .titleColor(txtColor)
                            .backgroundColor(bkColor)
                            .contentColor(bkTxtColor)
                            .title(R.string.app_name)
                            .content(R.string.error_9)
                            .positiveText(R.string.OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                lYouTube.dismissView();
                                dialog.dismiss();
                            })
                            .show();
                } else {
                    if (Utils.canReviewMax < 52)
                        Utils.canReviewMax = Utils.canReview + 22;
                    if (isStatusCode) {
                        int txtColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int bkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int bkTxtColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(MainActivity.this)
                                .titleColor(txtColor)
                                .backgroundColor(bkColor)
                                .contentColor(bkTxtColor)
                                .title(R.string.app_name)
                                .content(msg)
                                .positiveText(R.string.OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> {
                                    lYouTube.dismissView();
                                    dialog.dismiss();
                                })
                                .show();
                    } else {
                        int txtColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int bkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int bkTxtColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(MainActivity.this)
                                .titleColor(txtColor)
                                .backgroundColor(bkColor)
                                .contentColor(bkTxtColor)
                                .title(R.string.app_name)
                                .content(R.string.error_10)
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

    /**
     * Cancels every pending handler callback first, so no scheduled task acts on the stream that
     * is being restarted.
     */
    private void replayVideo() {
        runOnUiThread(() -> {
            if(hCatchSonosPlay != null)
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            if(hCheckSonosStatus != null)
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            if(hSwitchStream != null)
                hSwitchStream.removeCallbacks(mSwitchStream);
            if(hUpdateFromCast != null)
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);
            ibPlay.setVisibility(View.INVISIBLE);
            pbPlayer.setVisibility(View.VISIBLE);
            ibResync.setEnabled(false);
            sbProgress.setEnabled(false);
            if(Utils.playbackMode == Utils.PlaybackMode.Local)
                player.pause();
            else {
                // These flags are set before the pause request is sent to the cast device.
                Utils.castReady = false;
                ignoreStopAnimating = true;
                Utils.remoteMediaClient.pause();
            }
            playerPosition = 0;
            sbProgress.setProgress((int) playerPosition);
            tvPosition.setText(Utils.formatTime(playerPosition, false));
            // The Sonos stop and initialize calls run off the UI thread. Their result is applied
            // back on the UI thread. If curUUID or its controller is missing, nothing follows and
            // the spinner stays visible.
            new Thread(() -> {
                if(Utils.curUUID != null) {
                    SonosController selController = Utils.allControllers.get(Utils.curUUID);
                    if (selController != null) {
                        selController.stop();
                        String result = selController.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        runOnUiThread(() -> {
                            // A null result from initialize means the Sonos speaker could not be
                            // prepared. That path marks the app reviewed and shows error_11.
                            if (result != null) {
                                willPlay = true;
                                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                    if(Utils.videoStreamUrl != null) {
                                        Uri video = Uri.parse(Utils.videoStreamUrl);
                                        if(video != null)
                                            player.setSource(video, true);
                                    }
                                } else {
                                    if(Utils.videoStreamUrl != null) {
                                        Uri video = Uri.parse(Utils.videoStreamUrl);
                                        if(video != null)
                                            player.setSource(video, false);
                                    }
                                    program.loadCastVideo(MainActivity.this, Utils.curVideo, 0L);
                                }
                            } else {
                                Utils.reviewed = true;
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putBoolean(getString(R.string.key_review)+Utils.appVer, Utils.reviewed);
                                editor.apply();
                                int txtColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                int bkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                int bkTxtColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                new MaterialDialog.Builder(MainActivity.this)
                                        .titleColor(txtColor)
                                        .backgroundColor(bkColor)
                                        .contentColor(bkTxtColor)
                                        .title(R.string.app_name)
                                        .content(R.string.error_11)
                                        .positiveText(R.string.OK)
                                        .autoDismiss(false)
                                        .cancelable(false)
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
            // The hide timer starts right away, not after the Sonos restart finishes.
            hideAfterTimeout();
        });
    }

    private void showController() {
        runOnUiThread(() -> {
            // The controller only appears while the YouTube layout is at full scale (1.0).
            if (lYouTube.getCurScale() == 1.0f) {
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    // Skip buttons are shown only while playback is running and advanced sync is
                    // enabled.
                    if (player.isPlaying() && Utils.enableAdvancedSync) {
                        ibBackward.setVisibility(View.VISIBLE);
                        ibForward.setVisibility(View.VISIBLE);
                    } else {
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                    }
                } else if (Utils.remoteMediaClient.isPlaying() && Utils.enableAdvancedSync) {
                    ibBackward.setVisibility(View.VISIBLE);
                    ibForward.setVisibility(View.VISIBLE);
                } else {
                    ibBackward.setVisibility(View.INVISIBLE);
                    ibForward.setVisibility(View.INVISIBLE);
                }
                if (vController.getVisibility() != View.VISIBLE) {
                    // The play button stays hidden while the loading spinner is visible, so the
                    // two never show at once.
                    if (pbPlayer.getVisibility() == View.VISIBLE)
                        ibPlay.setVisibility(View.INVISIBLE);
                    else
                        ibPlay.setVisibility(View.VISIBLE);
                    vController.setVisibility(View.VISIBLE);
                }
                hideAfterTimeout();
            }
        });
    }

    private void hideController() {
        runOnUiThread(() -> {
            if (vController.getVisibility() == View.VISIBLE) {
                vController.setVisibility(View.INVISIBLE);
                // Drops any pending hide, so a later hideAfterTimeout starts a fresh 5000 ms
                // delay.
                vController.removeCallbacks(mHideController);
            }
        });
    }

    /**
     * Auto-hiding applies only in Local mode, so in Cast mode the controller stays up. Removing
     * the callback before posting keeps at most one pending hide, 5000 ms after the latest call.
     */
    private void hideAfterTimeout() {
        runOnUiThread(() -> {
            if(Utils.playbackMode == Utils.PlaybackMode.Local) {
                vController.removeCallbacks(mHideController);
                vController.postDelayed(mHideController, 5000);
            }
        });
    }

    /**
     * Chromecast initialize
     * @param castSession CastSession
     */
    private void onApplicationConnected(CastSession castSession) {
        runOnUiThread(() -> {
            // The mode switches to Cast on every call. The rest of the setup runs only while no
            // remote client is stored, so the listener is added once per connection.
            Utils.playbackMode = Utils.PlaybackMode.Cast;
            if(Utils.remoteMediaClient == null) {
                mCastSession = castSession;
                // The remote client is kept in a static field of Utils, where other code reads it.
                Utils.remoteMediaClient = mCastSession.getRemoteMediaClient();
                Utils.remoteMediaClient.addListener(MainActivity.this);
                player.setVisibility(View.INVISIBLE);
                ivCast.setVisibility(View.VISIBLE);
                ivCastTV.setVisibility(View.VISIBLE);
                // The local player is paused and all pending tasks are cancelled, so local
                // playback and its sync checks stop once casting takes over.
                player.pause();
                if(hCatchSonosPlay != null)
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                if(hCheckSonosStatus != null)
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                if(hSwitchStream != null)
                    hSwitchStream.removeCallbacks(mSwitchStream);
                if(hUpdateFromCast != null)
                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                ibPlay.setImageResource(R.mipmap.play);
                ibResync.setEnabled(false);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                // The cast image changes after a one-second delay. An interrupt only shortens that
                // wait.
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {}
                    runOnUiThread(() -> ivCast.setImageResource(R.drawable.cast_bk));
                }).start();
            }
        });
    }

    /**
     * Chromecast disconnect
     */
    private void onApplicationDisconnected() {
        runOnUiThread(() -> {
            Utils.playbackMode = Utils.PlaybackMode.Local;
            // Teardown runs only if a remote client exists, so repeated disconnects are harmless.
            // The mode still switches back to Local either way.
            if(Utils.remoteMediaClient != null) {
                Utils.remoteMediaClient.stop();
                Utils.remoteMediaClient = null;
                mCastSession = null;
                ivCastTV.setVisibility(View.GONE);
                ivCast.setVisibility(View.GONE);
                player.setVisibility(View.VISIBLE);
                if(hCatchSonosPlay != null)
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                if(hCheckSonosStatus != null)
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                if(hSwitchStream != null)
                    hSwitchStream.removeCallbacks(mSwitchStream);
                if(hUpdateFromCast != null)
                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                ibPlay.setImageResource(R.mipmap.play);
                ibResync.setEnabled(false);
                ibBackward.setVisibility(View.INVISIBLE);
                ibForward.setVisibility(View.INVISIBLE);
                // Stopping the Sonos speaker is a network call, so it runs off the UI thread.
                new Thread(() -> {
                    if(Utils.curUUID != null) {
                        SonosController selController = Utils.allControllers.get(Utils.curUUID);
                        if (selController != null)
                            selController.stop();
                    }
                }).start();
                initRemoteConnected = false;
            }
        });
    }

    /**
     * These listener callbacks are required by the implemented cast interfaces. The events they
     * report need no handling here.
     */
    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onCastStateChanged(int i) {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionEnding(CastSession castSession) {

    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {

    }

    @Override
    public void onSessionStarting(CastSession castSession) {

    }

    @Override
    public void onSessionSuspended(CastSession castSession, int errorCode) {

    }
}
