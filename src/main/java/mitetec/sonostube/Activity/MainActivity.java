/*
 * Plays a chosen video on the screen or on a cast receiver while a networked speaker plays its
 * audio. extractVideo resolves stream URLs, points the speaker at a local HTTP path and loads the
 * video. When the video is ready, the speaker is seeked to the same position and polled until it
 * reports PLAYING, and only then does the video start. Periodic checks mirror the speaker's later
 * pauses, stops and buffering, and a timer falls back to a second stream. State is shared through
 * static Utils fields and the willPlay, wannaPlay and playerPosition fields, and each restart
 * first cancels the pending runnables.
 */
package mitetec.sonostube.Activity;
import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.RangeSeekBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import mitetec.sonostube.Fragment.InfoFragment;
import mitetec.sonostube.Fragment.LibraryFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.SettingsFragment;
import mitetec.sonostube.Fragment.WebFragment;
import mitetec.sonostube.Media.DetailListAdapter;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Program;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Sonos.SonosRegistryListener;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import mitetec.sonostube.Utils.PlaybackMode;

import static mitetec.sonostube.Utils.allControllers;
import static mitetec.sonostube.Utils.canReview;
import static mitetec.sonostube.Utils.curUUID;
import static mitetec.sonostube.Utils.formatTime;
import static mitetec.sonostube.Utils.playbackMode;
import static mitetec.sonostube.Utils.remoteMediaClient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.recyclerview.widget.RecyclerView;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.jaygoo.widget.OnRangeChangedListener;

import mitetec.sonostube.Cast.CustomMediaRouteDialogFactory;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.Server.HttpService;
import java.util.Random;

import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import br.com.mauker.materialsearchview.MaterialSearchView;

import com.google.android.gms.cast.MediaStatus;
import mitetec.sonostube.Fragment.SonosGroupFragment;

import java.util.Map;

import android.content.ActivityNotFoundException;
import androidx.fragment.app.FragmentManager;
import mitetec.sonostube.Fragment.PlayHistoryVideosFragment;
import mitetec.sonostube.Model.ImageErrorLoadingListener;

import android.content.res.ColorStateList;
import android.widget.Toast;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.snackbar.Snackbar;
import mitetec.sonostube.Model.YouTubeExtractor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It receives YouTube layout callbacks, video player callbacks, and cast session,
 * media and cast state events, and it keeps the local player and cast client started in step with
 * the speaker.
 *
 * Main screen that hosts the bottom-navigation fragments and the draggable video player, and
 * routes playback and volume to local playback, a Google Cast session or a Sonos speaker.
 *
 * Main screen that plays the chosen video locally or through a cast session and keeps the selected
 * Sonos group in step with it. It listens to cast session, cast state and remote media status
 * changes.
 */
public class MainActivity extends AppCompatActivity
        implements YouTubeLayout.Callback,
                   VideoCallback,
                   SessionManagerListener<CastSession>,
                   RemoteMediaClient.Listener,
                   CastStateListener {

    /**
     * In milliseconds. onBuffering needs this much buffered ahead of the position before a local
     * start. The status check also skips polling while playback is within this distance of either
     * end: in a 200000 ms video it polls only between 10000 and 190000 ms.
     */
    private static final int    BUFFER_EDGE = 10000;
    /**
     * Milliseconds between speaker status polls in mCatchSonosPlay while it waits for the speaker
     * to report PLAYING.
     */
    private static final int    CATCH_SONOS_PLAY_INTERVAL = 200;
    /**
     * First status check runs 10 s after playback starts (onStarted, or the cast PLAYING branch).
     * After that, mCheckSonosStatus reschedules itself every CHECK_SONOS_STATUS_INTERVAL.
     */
    private static final int    CHECK_SONOS_STATUS_DELAY = 10000;
    private static final int    CHECK_SONOS_STATUS_INTERVAL = 5000;
    /**
     * Auto-hide delay for the controller overlay. hideAfterTimeout applies it only in local mode,
     * so in cast mode the controller stays until it is hidden some other way.
     */
    private static final int    CONTROLLER_SHOW_TIMEOUT = 5000;
    /**
     * The seek bar works in thousandths of the duration. getProgressValue and getPositionValue
     * convert between this scale and milliseconds.
     */
    private static final int    PROGRESS_BAR_MAX = 1000;
    /**
     * onPrepared arms mSwitchStream with this delay. If nothing has buffered after 60 s, it
     * switches to the optional stream.
     */
    private static final int    SWITCH_STREAM_DELAY = 60000;
    /**
     * mUpdateFromCast reposts itself at this interval to refresh the position text and the seek
     * bar from the receiver.
     */
    private static final int    UPDATE_CAST_INTERVAL = 1000;

    // Billing
    private static BillingProcessor bp          = null;
    // Saved scroll position
    private static int          index = -1;
    /**
     * Saved first visible row (index) and its pixel offset (top) of the detail list. The scroll
     * listener writes them and onResume restores them. Both are static, so they outlive the
     * activity instance, and -1 in index means no position has been saved yet.
     */
    private static int          top = -1;
    /**
     * Screen brightness handed to program.setBrightness. The slider keeps it at 3 or more, the
     * toggle button sets exactly 3 or 255, and onCreate raises a stored value below 52 to 52.
     */
    private int                 brightness;
    private DetailListAdapter   detailListAdapter;
    /**
     * Started in onCreate as a foreground service on Android O and later, and stopped with
     * stopService in onDestroy.
     */
    private Intent              httpServiceIntent;
    private ImageButton         ibBackward;
    private ImageButton         ibForward;
    private ImageButton         ibFullscreen;
    private ImageButton         ibNext;
    private ImageButton         ibOrder;
    private ImageButton         ibPlay;
    private ImageButton         ibPre;
    private ImageButton         ibReplay;
    private ImageButton         ibResync;
    private ImageButton         ibVolume;
    private ImageView           ivCast;
    private ImageView           ivCastTV;
    private ImageView           ivHint;
    // Google Cast
    private CastContext         mCastContext;
    private CastSession         mCastSession;
    private SessionManager      mSessionManager;
    /**
     * Menu id of the tab currently shown. onBackPressed compares it with the item at index 1 to
     * decide between switching to search and moving the task to the back.
     */
    private int                 nSelectedItem;
    private ProgressBar         pbDetail;
    private ProgressBar         pbPlayer;
    /**
     * Package-private helper used for brightness, the startup notice and loading the video on the
     * cast receiver.
     */
    Program                     program;
    private RangeSeekBar        rsbVolume;
    private SeekBar             sbProgress;
    private TextView            tvDuration;
    private TextView            tvPosition;
    private TextView            tvTitle;
    // UI elements
    private BottomNavigationView vBottomNav;
    private View                vController;
    public VideoPlayer          player          = null;
    private SonosRegistryListener sonosRegistryListener = null;

    /**
     * Cleared while the user drags the seek bar so onVideoProgressUpdate stops overwriting the
     * thumb. It is set true again in onStarted and in the cast PLAYING branch.
     */
    private boolean             autoTimeSlider  = true;
    /**
     * Last buffered position in ms reported by onBuffering. It is reset to 0 for each new video
     * and each seek, and 0 is the signal that mSwitchStream and onError use to try the optional
     * stream.
     */
    private int                 lastBufferTime  = 0;
    /**
     * Current or target playback position in ms. play(), skipError and the seek bar set it, the
     * progress callbacks update it, and onPlaybackReady recomputes it from the seek bar before
     * seeking the speaker.
     */
    long                        playerPosition  = 0;
    /**
     * Duration in ms, taken from the local player in onPrepared or from the receiver in the first
     * cast PLAYING state. While it is 0, both progress conversions return 0.
     */
    private long                playerDuration  = 0;
    /**
     * Filled by YouTube.fetchRelatedVideos in Related mode. When autoplay has no next video, the
     * list is shuffled and its first entry is played.
     */
    private List<Media>         relatedVideos   = new ArrayList<>();
    /**
     * One-shot flag. It is set before a source is loaded or a seek is sent, and consumed by
     * onPlaybackReady or the first cast PLAYING status, which then seek the speaker and start
     * mCatchSonosPlay. Clearing it stops a ready event from re-syncing the speaker.
     */
    private boolean             willPlay = false;
    /**
     * Local-mode one-shot flag. It is set before setSource or seekTo, and the first onBuffering
     * with enough lead, or onImmediatePlay, clears it and starts the player, so the player is
     * started once per load or seek.
     */
    private boolean             wannaPlay = false;

    // Sonos
    /**
     * Every status change cancels some of these runnables before posting new ones, so each one
     * stays scheduled at most once.
     *
     * Handlers created with no looper argument bind to the thread that builds the activity.
     * playVideo cancels their runnables before each new video.
     *
     * The handlers are created with the activity, so their callbacks run on the main thread.
     *
     * Each handler runs one periodic or delayed task. Those tasks are cancelled together whenever
     * the stream restarts or the playback mode changes.
     */
    private Handler             hSwitchStream = new Handler();
    /**
     * Posts mCatchSonosPlay immediately after a ready event. The runnable then reposts itself
     * every CATCH_SONOS_PLAY_INTERVAL until the speaker reports PLAYING.
     */
    private Handler             hCatchSonosPlay = new Handler();
    private Handler             hCheckSonosStatus = new Handler();
    /**
     * Runs mUpdateFromCast, which reposts itself every second until its callbacks are removed or
     * remoteMediaClient becomes null.
     */
    private Handler             hUpdateFromCast = new Handler();

    // Fragments
    private InfoFragment        infoFragment = null;
    /**
     * The tab fragments are created on first use and then reused, so switching tabs replaces the
     * container with the same instance and keeps its state. Several methods create one just to
     * call it when it is still null.
     */
    private SearchFragment      searchFragment = null;
    private LibraryFragment     libraryFragment = null;
    private SettingsFragment    settingsFragment = null;
    private WebFragment         webFragment = null;

    private LinearLayoutManager itemListLayoutManager = null;

    /**
     * Number of extraction retries for the current video. playVideo resets it to 0, and
     * extractVideoAgain retries while it is below 2, so a video normally gets at most three
     * attempts.
     */
    private int                 extractTimes = 0;
    /**
     * Set when the phone rings or goes off-hook. It lets the IDLE state tell the end of a call
     * apart from an idle report with no call before it.
     */
    private boolean             bRingedCalled = false;
    /**
     * True only when the ringing handler actually paused playback, so that on IDLE only playback
     * that this code paused is resumed with play().
     */
    private boolean             bPausedCall = false;
    /**
     * When true, the next cast PAUSED status also clears castReady and resets the play icon. That
     * branch clears it, and so does onApplicationDisconnected.
     */
    boolean                     initRemoteConnected = false;
    /**
     * Set true just before the code pauses the receiver itself (first PLAYING, resync, replay).
     * The PAUSED status that follows then keeps the loading spinner instead of showing the play
     * controls, and that status clears the flag again.
     */
    private boolean             ignoreStopAnimating = false;
    public YouTubeLayout        lYouTube = null;
    private ImageLoader         imageLoader = ImageLoader.getInstance();
    /**
     * The thumbnail shown behind the cast screen is cached in memory by the image loader.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    // Switches to the optional video stream when nothing has buffered yet
    private final Runnable mSwitchStream = new Runnable() {
        // Fallback run SWITCH_STREAM_DELAY after onPrepared. It acts only if nothing has buffered
        // and the optional URL differs from the current one, and otherwise it just removes itself.
        // extractVideo sets the optional URL to the audio stream URL, so the fallback plays that
        // stream.
        @Override
        public void run() {
            runOnUiThread(() -> {

                if (lastBufferTime == 0 && Utils.optionalVideoStreamUrl != null
                        && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {

                    // All four runnables are cancelled before the switch so that a status poll or
                    // cast update cannot act on the stream being torn down.
                    if (hCatchSonosPlay != null)
                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    if (hCheckSonosStatus != null)
                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                    if (hSwitchStream != null)
                        hSwitchStream.removeCallbacks(mSwitchStream);
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);

                    //stop player and speaker
                    willPlay = false;
                    player.stop();
                    if (Utils.remoteMediaClient != null) {
                        Utils.remoteMediaClient.stop();
                    }
                    // Speaker calls are network round trips, so they run on a worker thread and
                    // only the UI work is posted back with runOnUiThread.
                    new Thread(() -> {
                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                controller.stop();

                                //switch to optional stream
                                String playbackURI = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                runOnUiThread(() -> {
                                    if (playbackURI != null) {
                                        // willPlay is set again so the next onPlaybackReady or
                                        // cast PLAYING status seeks the speaker and restarts
                                        // mCatchSonosPlay for the new stream.
                                        willPlay = true;
                                        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                            if (Utils.optionalVideoStreamUrl != null) {
                                                Uri uri = Uri.parse(Utils.optionalVideoStreamUrl);
                                                if (uri != null) {
                                                    player.setSource(uri, true);
                                                }
                                            }
                                        } else {
                                            if (Utils.optionalVideoStreamUrl != null) {
                                                Uri uri = Uri.parse(Utils.optionalVideoStreamUrl);
                                                if (uri != null) {
                                                    player.setSource(uri, false);
                                                }
                                            }
                                            program.loadCastVideo(MainActivity.this, Utils.curVideo, 0L);
                                        }
                                    } else {
                                        // On failure, reviewed is set true and saved under the
                                        // review key plus the app version, and then a dialog that
                                        // cannot be cancelled is shown. Its OK button dismisses
                                        // the whole player.
                                        Utils.reviewed = true;
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                        editor.apply();

                                        // The dialog palette follows dark mode: white title on
                                        // black with gray 155 content, or black on white with gray
                                        // 100.
                                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                        int gray = Utils.darkMode ? 155 : 100;
                                        int contentColor = Color.rgb(gray, gray, gray);
                                        new MaterialDialog.Builder(MainActivity.this)
                                                .titleColor(titleColor)
                                                .backgroundColor(backgroundColor)
                                                .contentColor(contentColor)
                                                .title(R.string.app_name)
                                                .content(R.string.error_1)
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
                } else if (hSwitchStream != null) {
                    hSwitchStream.removeCallbacks(mSwitchStream);
                }
            });
        }
    };

    // Polls the speaker until it reports PLAYING, then starts the local or cast video
    private final Runnable mCatchSonosPlay = new Runnable() {
        // Runs every CATCH_SONOS_PLAY_INTERVAL until the speaker reports PLAYING, and then starts
        // the local video or resumes the receiver. The status is read on a worker thread, and the
        // decision is re-checked on the UI thread because the player may have started in the
        // meantime.
        @Override
        public void run() {
            runOnUiThread(() -> {

                if (Utils.playbackMode == Utils.PlaybackMode.Local && !player.isPlaying()) {
                    new Thread(() -> {

                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                String playbackStatus = controller.getPlaybackStatus();
                                runOnUiThread(() -> {
                                    // Only the exact string "PLAYING" starts the video. Any other
                                    // status, such as TRANSITIONING or BUFFERING, falls to the
                                    // else branch, which reposts the poll.
                                    if (!player.isPlaying() && playbackStatus.equals("PLAYING")) {
                                        // The start waits for the user's video delay in seconds,
                                        // so 0.4 gives 400 ms. It goes through a fresh Handler and
                                        // not a tracked one, so cancelling the four runnables does
                                        // not cancel an already scheduled start.
                                        new Handler().postDelayed(() -> player.start(false), (long) (Utils.videoDelay * 1000));
                                        if (hCatchSonosPlay != null) {
                                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        }
                                        if (hSwitchStream != null) {
                                            hSwitchStream.removeCallbacks(mSwitchStream);
                                        }

                                        // The spinner is removed and the pause icon shown. The
                                        // play button itself becomes visible only if the
                                        // controller overlay is already showing.
                                        pbPlayer.setVisibility(View.GONE);
                                        ibPlay.setImageResource(R.mipmap.pause);
                                        if (vController.getVisibility() == View.VISIBLE) {
                                            ibPlay.setVisibility(View.VISIBLE);

                                        } else {
                                            ibPlay.setVisibility(View.INVISIBLE);
                                        }

                                        sbProgress.setEnabled(true);
                                        ibResync.setEnabled(true);

                                        // Each successful start adds one to canReview, but only
                                        // when activated is true and reviewed is false.
                                        if (Utils.activated && !Utils.reviewed) {
                                            Utils.canReview++;
                                        }

                                    } else if (hCatchSonosPlay != null) {
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                    }
                                });
                            }
                        }
                    }).start();
                } else if (Utils.playbackMode == Utils.PlaybackMode.Cast && !Utils.remoteMediaClient.isPlaying()) {
                    new Thread(() -> {

                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                String playbackStatus = controller.getPlaybackStatus();
                                runOnUiThread(() -> {
                                    if (Utils.remoteMediaClient != null && !Utils.remoteMediaClient.isPlaying()
                                            && playbackStatus != null && playbackStatus.equals("PLAYING")) {
                                        // Resume delay = receiver position − playerPosition +
                                        // video delay. For example, receiver at 12300 ms,
                                        // playerPosition 12000 ms and a delay of 0.2 s give 300 +
                                        // 200 = 500 ms. A negative sum is in the past, so the
                                        // handler runs it at once.
                                        long streamPosition = Utils.remoteMediaClient.getApproximateStreamPosition();
                                        new Handler().postDelayed(() -> {
                                            if (Utils.remoteMediaClient != null) {
                                                Utils.remoteMediaClient.play();
                                            }
                                        }, streamPosition - playerPosition + (long) (Utils.videoDelay * 1000));
                                        if (hCatchSonosPlay != null) {
                                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        }
                                        if (hSwitchStream != null) {
                                            hSwitchStream.removeCallbacks(mSwitchStream);
                                        }

                                        pbPlayer.setVisibility(View.GONE);
                                        ibPlay.setImageResource(R.mipmap.pause);
                                        if (vController.getVisibility() == View.VISIBLE) {
                                            ibPlay.setVisibility(View.VISIBLE);

                                        } else {
                                            ibPlay.setVisibility(View.INVISIBLE);
                                        }

                                        sbProgress.setEnabled(true);
                                        ibResync.setEnabled(true);

                                        if (Utils.activated && !Utils.reviewed) {
                                            Utils.canReview++;
                                        }

                                    } else if (hCatchSonosPlay != null) {
                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                                    }
                                });
                            }
                        }
                    }).start();
                } else if (hCatchSonosPlay != null) {
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                }
            });
        }
    };

    /**
     * Periodic check of the speaker while the video plays. It mirrors BUFFERING, PAUSED, STOPPED
     * and IDLE onto the video and reschedules itself for anything else. It is first posted
     * CHECK_SONOS_STATUS_DELAY after playback starts.
     */
    private final Runnable mCheckSonosStatus = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(() -> {
                if (curUUID != null) {
                    SonosController sonosController = allControllers.get(curUUID);
                    if (sonosController != null) {
                        if (playbackMode == PlaybackMode.Local) {
                            // The speaker is not queried near either end of the video. For
                            // example, at position 5000 ms of any video the branch below only
                            // reschedules the check.
                            if (player.isPlaying() && playerPosition > BUFFER_EDGE &&
                                    playerDuration - playerPosition > BUFFER_EDGE) {

                                new Thread(() -> {
                                    String nextPlaybackStatus = sonosController.getPlaybackStatus();
                                    MainActivity.this.runOnUiThread(() -> {
                                        if (player.isPlaying()) {
                                            // Any status not listed here, such as PLAYING, falls
                                            // through to the default reschedule.
                                            switch (nextPlaybackStatus) {
                                                case "BUFFERING":
                                                    // On speaker buffering, canReviewMax is moved to
                                                    // canReview + 22, but only when it is below 52. For
                                                    // example, with canReview 3 and canReviewMax 10, it
                                                    // becomes 25.
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = canReview + 22;
                                                    }
                                                    // Both sides are paused and all polls cancelled, and
                                                    // then play() seeks the player back to
                                                    // playerPosition with willPlay set. The speaker is
                                                    // therefore seeked again and polled until PLAYING,
                                                    // which is a full re-sync.
                                                    player.pause();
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
                                                // Mirrors a pause made on the speaker itself. No
                                                // check is rescheduled here; onStarted posts one
                                                // again when the video is next started.
                                                case "PAUSED":
                                                    player.pause();
                                                    new Thread(sonosController::pause).start();
                                                    if (hCatchSonosPlay != null)
                                                        hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                                    if (hCheckSonosStatus != null)
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                    if (hSwitchStream != null)
                                                        hSwitchStream.removeCallbacks(mSwitchStream);
                                                    break;
                                                // A stopped or idle speaker stops the video as well.
                                                // The speaker is also told to stop explicitly, on
                                                // its own thread.
                                                case "STOPPED":
                                                case "IDLE":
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
                                                    if (hCheckSonosStatus != null) {
                                                        hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                                    }
                                            }
                                        } else {
                                            if (hCheckSonosStatus != null) {
                                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                            }
                                        }
                                    });
                                }).start();
                            } else {
                                if (hCheckSonosStatus != null) {
                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                }
                            }
                        } else {
                            // The cast branch follows the same rules, using the receiver's
                            // isPlaying and the same edge margins.
                            if (remoteMediaClient != null && remoteMediaClient.isPlaying() && playerPosition > BUFFER_EDGE &&
                                    playerDuration - playerPosition > BUFFER_EDGE) {
                                new Thread(() -> {
                                    String nextPlaybackStatus = sonosController.getPlaybackStatus();
                                    MainActivity.this.runOnUiThread(() -> {
                                        if (remoteMediaClient != null && remoteMediaClient.isPlaying()) {
                                            switch (nextPlaybackStatus) {
                                                case "BUFFERING":
                                                    if (Utils.canReviewMax < 52) {
                                                        Utils.canReviewMax = canReview + 22;
                                                    }
                                                    // castReady is cleared so that the PLAYING status
                                                    // caused by play() is treated as a fresh load: the
                                                    // receiver is held and the speaker re-synced.
                                                    // ignoreStopAnimating is cleared so this pause shows
                                                    // the normal paused controls.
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
                                                case "PAUSED":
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
                                                case "STOPPED":
                                                case "IDLE":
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
                                                        hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                                    }
                                            }
                                        } else {
                                            if (hCheckSonosStatus != null) {
                                                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                                hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                            }
                                        }
                                    });
                                }).start();
                            } else {
                                if (hCheckSonosStatus != null) {
                                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                                    hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_INTERVAL);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Refreshes the position text and the seek bar from the receiver's approximate position every
     * UPDATE_CAST_INTERVAL. It stops on its own once remoteMediaClient is null.
     */
    private final Runnable mUpdateFromCast = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(() -> {
                if (remoteMediaClient != null) {
                    playerPosition = remoteMediaClient.getApproximateStreamPosition();
                    tvPosition.setText(formatTime(playerPosition, false));
                    sbProgress.setProgress(getProgressValue(playerPosition));
                    hUpdateFromCast.postDelayed(mUpdateFromCast, UPDATE_CAST_INTERVAL);
                }
            });
        }
    };

    /**
     * Held in a field so hideController and hideAfterTimeout can remove the pending auto-hide from
     * the controller view.
     */
    private final Runnable mHideController = () -> hideController();

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // RINGING can pause playback, OFFHOOK only records that a call happened, and IDLE
            // after either one resumes or re-syncs.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    bRingedCalled = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    bRingedCalled = true;
                    // Playback is paused only if something is actually playing in the current
                    // mode, and bPausedCall records that it was this code that paused it.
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
                    if (bRingedCalled) {
                        // er is gebeld
                        bRingedCalled = false;
                        // hertstart het afspelen
                        if (Utils.pauseWhenCall && bPausedCall) runOnUiThread(() -> play());
                        else {
                            if (playbackMode == PlaybackMode.Local) {
                                if (curUUID != null) {
                                    new Thread(() -> {
                                        SonosController sonosController = allControllers.get(curUUID);
                                        if (sonosController != null) {
                                            if (sonosController.getPlaybackStatus().equals("PLAYING")) {
                                                long newPos = sonosController.currentTrackTime();
                                                runOnUiThread(() -> {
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
                        // Cleared after every call that ended, so the next call starts with a
                        // fresh record of whether it paused anything.
                        bPausedCall = false;
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen from Utils.darkMode before setContentView, because the inflated
        // layout takes its styled attributes from the theme in effect at that moment.
        super.onCreate(savedInstanceState);
        if (Utils.darkMode) {
            setTheme(R.style.theme_dark);
        } else {
            setTheme(R.style.theme_light);
        }
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Call state events go to phoneStateListener. onDestroy unregisters it with LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        httpServiceIntent = new Intent(this, HttpService.class);
        // On Android O and later a background app may not start a plain service, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(httpServiceIntent);
        } else {
            startService(httpServiceIntent);
        }

        program = new Program();
        // The same listener is used for discovery here and is told to stop discovery in onDestroy.
        sonosRegistryListener = new SonosRegistryListener(this);
        vBottomNav = findViewById(R.id.navigation);
        applyBottomNavFont();
        player = findViewById(R.id.player);
        // This activity receives the player's preparation, buffering, start, pause, error,
        // completion and progress callbacks, and the layout's click, move, minimize, maximize and
        // dismiss callbacks.
        player.setCallback(this);
        lYouTube = findViewById(R.id.youtube_layout);
        lYouTube.setCallback(this);
        vController = findViewById(R.id.controller_view);
        tvTitle = findViewById(R.id.title_text);
        ImageButton ibDismiss = findViewById(R.id.close_button);
        RangeSeekBar rsbBrightness = findViewById(R.id.brightness_control_bar);
        ImageButton ibBrightness = findViewById(R.id.brightness_control_button);
        RecyclerView rvDetailList = findViewById(R.id.detail_list);
        rvDetailList.setHasFixedSize(true);
        itemListLayoutManager = new LinearLayoutManager(this);
        detailListAdapter = new DetailListAdapter(this);
        rvDetailList.setLayoutManager(itemListLayoutManager);
        rvDetailList.setAdapter(detailListAdapter);
        rvDetailList.clearOnScrollListeners();
        // Saves the scroll position for onResume. top is the first child's top minus the padding,
        // or 0 when the list has no children.
        rvDetailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

                // Loads more playlist videos once the last visible row passes 80% of the list. For
                // example, 10 visible rows starting at row 30 of 50 give 40 ≥ 40, so a fetch
                // starts. It happens only in YouTube list mode and only if no fetch is running.
                if (dy > 0) { // scrolling down: load more near the end of the list
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();

                    if (visibleItemCount + pastVisibleItems >= totalItemCount * 0.8
                            && Utils.selListMode == Utils.ListMode.YouTube
                            && !YouTube.fetchingYTList) {
                        YouTube.fetchYouTubePlaylistVideos(MainActivity.this);
                    }
                }
            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Touching the list hides the soft keyboard. Returning false lets the list still handle
        // the touch for scrolling.
        rvDetailList.setOnTouchListener((v, event) -> {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        });
        ibVolume = findViewById(R.id.volume_control_button);
        rsbVolume = findViewById(R.id.volume_control_bar);
        ibPre = findViewById(R.id.pre_button);
        ibPlay = findViewById(R.id.play_button);
        ibNext = findViewById(R.id.next_button);
        ibBackward = findViewById(R.id.backward_button);
        ibForward = findViewById(R.id.forward_button);
        tvPosition = findViewById(R.id.position_text);
        sbProgress = findViewById(R.id.progress_bar);
        tvDuration = findViewById(R.id.duration_text);
        ibReplay = findViewById(R.id.replay_button);
        ibResync = findViewById(R.id.resync_button);
        pbPlayer = findViewById(R.id.player_load);
        pbDetail = findViewById(R.id.detail_load);
        ibOrder = findViewById(R.id.order_button);
        ibFullscreen = findViewById(R.id.fullscreen_button);
        ivHint = findViewById(R.id.hint_view);
        ivCast = findViewById(R.id.cast_view);
        ivCastTV = findViewById(R.id.cast_tv);
        // The cast backdrop and thumbnail stay hidden until onApplicationConnected shows them.
        ivCast.setVisibility(View.GONE);
        ivCast.setImageResource(R.mipmap.cast_thumbnail);
        ivCastTV.setVisibility(View.GONE);

        // commitAllowingStateLoss lets a tab switch commit even after the instance state has been
        // saved, where commit would throw an IllegalStateException.
        vBottomNav.setOnNavigationItemSelectedListener(item -> {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            switch (item.getItemId()) {
                case R.id.navigation_search: {
                    if (searchFragment == null) {
                        searchFragment = SearchFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.container, searchFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                }
                case R.id.navigation_library: {
                    if (libraryFragment == null) {
                        libraryFragment = LibraryFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.container, libraryFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                }

                case R.id.navigation_info: {
                    if (infoFragment == null) {
                        infoFragment = InfoFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.container, infoFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                }
                case R.id.navigation_settings: {
                    if (settingsFragment == null) {
                        settingsFragment = SettingsFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.container, settingsFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                }
            }
            nSelectedItem = item.getItemId();
            return true;
        });
        // The search tab is opened at start. Its menu item is the one at index 1, which
        // onBackPressed also treats as home.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (searchFragment == null) { // at the beginning, open search page
            searchFragment = SearchFragment.newInstance();
        }
        fragmentTransaction.replace(R.id.container, searchFragment);
        fragmentTransaction.commitAllowingStateLoss();
        MenuItem searchMenuItem = vBottomNav.getMenu().getItem(1);
        searchMenuItem.setChecked(true);
        nSelectedItem = searchMenuItem.getItemId();

        program.readNotice(this);
        bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {
                /*
                 * Called when BillingProcessor was initialized and it's ready to purchase
                 */
                bp.loadOwnedPurchasesFromGoogle();
                // activated becomes true only when at least one product is owned and the product
                // id checked here is among the purchases.
                if (bp.listOwnedProducts().size() > 0) {
                    Utils.activated = bp.isPurchased("mitetec.sonostube.basicfunctions") ? true : false;
                } else {
                    Utils.activated = false;
                }
                runOnUiThread(() -> {
                    // sharedPref is created here if nothing has created it yet, before the
                    // activation flag is saved.
                    if (Utils.sharedPref == null)
                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                    editor.apply();
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {
                /*
                 * Called when purchase history was restored and the list of all owned PRODUCT ID's
                 * was loaded from Google Play
                 */
                if (bp.listOwnedProducts().size() > 0) {
                    // Same decision as in onBillingInitialized, made after the purchase history
                    // has been restored, and saved on the UI thread.
                    Utils.activated = bp.isPurchased("mitetec.sonostube.basicfunctions") ? true : false;
                } else {
                    Utils.activated = false;
                }
                runOnUiThread(() -> {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                    editor.apply();
                });
            }

            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                /*
                 * Called when requested PRODUCT ID was successfully purchased
                 */
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                /*
                 * Called when some error occurred
                 */
            }
        });

        ibPlay.setOnClickListener(view -> {
            toggle();
        });

        // The runnables are cancelled before the switch so that a poll for the old video cannot
        // fire first. Nothing happens without a previous video, but the auto-hide timer is still
        // re-armed.
        ibPre.setOnClickListener(view -> {
            if (hCatchSonosPlay != null) {
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            }
            if (hCheckSonosStatus != null) {
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            }
            if (hSwitchStream != null) {
                hSwitchStream.removeCallbacks(mSwitchStream);
            }
            if (hUpdateFromCast != null) {
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);
            }

            if (Utils.preVideo != null) {
                playVideo(Utils.preVideo);
            }
            hideAfterTimeout();
        });

        ibNext.setOnClickListener(view -> {
            if (hCatchSonosPlay != null) {
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            }
            if (hCheckSonosStatus != null) {
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            }
            if (hSwitchStream != null) {
                hSwitchStream.removeCallbacks(mSwitchStream);
            }
            if (hUpdateFromCast != null) {
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);
            }

            if (Utils.nextVideo != null) {
                playVideo(Utils.nextVideo);
            }
            hideAfterTimeout();
        });

        // Running the video at half speed for 1 s lets 500 ms of video play in that second, so the
        // video ends up 500 ms later relative to the audio. The forward button does the opposite
        // at 1.5×.
        ibBackward.setOnClickListener(view -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                ivHint.setImageResource(R.mipmap.delay_video);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(0.5f);
                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            } else {
                ivHint.setImageResource(R.mipmap.delay_video);
                ivHint.setVisibility(View.VISIBLE);
                // In cast mode the receiver's playback rate is changed instead of the local
                // player's speed.
                Utils.remoteMediaClient.setPlaybackRate(0.5f);
                new Handler().postDelayed(() -> {
                    Utils.remoteMediaClient.setPlaybackRate(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            }
        });

        ibForward.setOnClickListener(view -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                ivHint.setImageResource(R.mipmap.delay_audio);
                ivHint.setVisibility(View.VISIBLE);
                player.setSpeed(1.5f);
                new Handler().postDelayed(() -> {
                    player.setSpeed(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            } else {
                ivHint.setImageResource(R.mipmap.delay_audio);
                ivHint.setVisibility(View.VISIBLE);
                Utils.remoteMediaClient.setPlaybackRate(1.5f);
                new Handler().postDelayed(() -> {
                    Utils.remoteMediaClient.setPlaybackRate(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            }
        });

        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging freezes automatic slider updates and pauses the video and the speaker.
                // In cast mode castReady is cleared so that the later seek's PLAYING status goes
                // through the full re-sync.
                autoTimeSlider = false;
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    player.pause();
                    hideAfterTimeout();
                } else {
                    Utils.castReady = false;
                    ignoreStopAnimating = false;
                    Utils.remoteMediaClient.pause();
                }

                new Thread(() -> {
                    if (Utils.curUUID != null) {
                        SonosController curController = Utils.allControllers.get(Utils.curUUID);
                        if (curController != null) {
                            curController.pause();
                        }
                    }
                }).start();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move playerPosition. For example, progress 250 on a 200000 ms
                // video maps to 50000 ms.
                if (fromUser) {
                    playerPosition = getPositionValue(progress);
                    tvPosition.setText(Utils.formatTime(playerPosition, false));
                    hideAfterTimeout();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (hCatchSonosPlay != null) {
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                }
                if (hCheckSonosStatus != null) {
                    hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                }
                if (hSwitchStream != null) {
                    hSwitchStream.removeCallbacks(mSwitchStream);
                }
                if (hUpdateFromCast != null) {
                    hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                }

                ibPlay.setVisibility(View.INVISIBLE);
                pbPlayer.setVisibility(View.VISIBLE);
                // lastBufferTime is reset and willPlay and wannaPlay are set, so the seek goes
                // through the same buffer-then-sync path as a new load. autoTimeSlider stays false
                // until onStarted or the cast PLAYING branch sets it true again.
                lastBufferTime = 0;
                willPlay = true;

                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    wannaPlay = true;
                    player.seekTo(playerPosition);
                    hideAfterTimeout();
                } else {
                    Utils.remoteMediaClient.seek(playerPosition, MediaSeekOptions.RESUME_STATE_PLAY);
                }
            }
        });

        // The volume icon comes from cached values: mute wins, then 0 is none, below 22 is low,
        // below 52 is medium, and anything else is high. For example, 30 shows medium.
        if (Utils.curUUID != null && !Utils.allControllers.isEmpty()) {
            Integer volume = Utils.volumes.get(Utils.curUUID);
            if (volume == null) volume = 0;
            rsbVolume.setProgress(volume);
            Boolean mute = Utils.mutes.get(Utils.curUUID);
            if (mute != null && mute) {
                ibVolume.setImageResource(R.mipmap.volume_mute);
            } else if (volume == 0) {
                ibVolume.setImageResource(R.mipmap.volume_no);
            } else if (volume < 22) {
                ibVolume.setImageResource(R.mipmap.volume_low);
            } else if (volume < 52) {
                ibVolume.setImageResource(R.mipmap.volume_medium);
            } else {
                ibVolume.setImageResource(R.mipmap.volume_high);
            }
        }

        rsbVolume.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    if (Utils.curUUID != null && !Utils.allControllers.isEmpty()) {
                        // The slider value is sent to the current speaker and then to every
                        // grouped speaker on a worker thread. A speaker's cached volume changes
                        // only when setVolume returns non-null, while the icon follows the
                        // requested value at once.
                        int volume = (int) leftValue;
                        new Thread(() -> {
                            if (Utils.curUUID != null) {
                                SonosController curController = Utils.allControllers.get(Utils.curUUID);
                                if (curController != null) {
                                    if (curController.setVolume(volume) != null) {
                                        Utils.volumes.put(Utils.curUUID, volume);
                                    }
                                    for (String uuid : Utils.relativeUUIDs) {
                                        SonosController controller = Utils.allControllers.get(uuid);
                                        if (controller != null && controller.setVolume(volume) != null) {
                                            Utils.volumes.put(uuid, volume);
                                        }
                                    }
                                }
                            }
                        }).start();

                        // change volume icon
                        Boolean mute = Utils.mutes.get(Utils.curUUID);
                        if (mute != null && mute) {
                            ibVolume.setImageResource(R.mipmap.volume_mute);
                        } else if (volume == 0) {
                            ibVolume.setImageResource(R.mipmap.volume_no);
                        } else if (volume < 22) {
                            ibVolume.setImageResource(R.mipmap.volume_low);
                        } else if (volume < 52) {
                            ibVolume.setImageResource(R.mipmap.volume_medium);
                        } else {
                            ibVolume.setImageResource(R.mipmap.volume_high);
                        }
                    }
                    hideAfterTimeout();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        brightness = program.getBrightness(this);
        // A stored brightness below 52 is raised to 52 at start. The icon shows high only above
        // 152, so 152 itself shows low.
        if (brightness < 52) {
            brightness = 52;
            rsbBrightness.setProgress(brightness);
        } else {
            rsbBrightness.setProgress(brightness);
        }
        if (brightness > 152) {
            ibBrightness.setImageResource(R.mipmap.brightness_high);
        } else {
            ibBrightness.setImageResource(R.mipmap.brightness_low);
        }
        rsbBrightness.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    // The slider never sets a brightness below 3, so the screen cannot be turned
                    // fully dark from here.
                    if (leftValue <= 3) {
                        brightness = 3;
                    } else {
                        brightness = (int) leftValue;
                    }
                    if (brightness > 152) {
                        ibBrightness.setImageResource(R.mipmap.brightness_high);
                    } else {
                        ibBrightness.setImageResource(R.mipmap.brightness_low);
                    }
                    program.setBrightness(MainActivity.this, brightness);
                    hideAfterTimeout();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        ibVolume.setOnClickListener(view -> {
            if (Utils.curUUID != null && !Utils.allControllers.isEmpty()) {
                // Without a cached mute state nothing is toggled. The current speaker's cache and
                // the icon change only if its own setMute returned non-null, and grouped speakers
                // are written again in that case.
                Boolean mute = Utils.mutes.get(Utils.curUUID);
                if (mute != null) {
                    new Thread(() -> {
                        SonosController curController = Utils.allControllers.get(Utils.curUUID);
                        if (curController != null) {
                            String result = curController.setMute(!mute);
                            for (String uuid : Utils.relativeUUIDs) {
                                SonosController controller = Utils.allControllers.get(uuid);
                                if (controller != null && controller.setMute(!mute) != null) {
                                    Utils.mutes.put(uuid, !mute);
                                }
                            }
                            runOnUiThread(() -> {
                                if (result != null) {
                                    Utils.mutes.put(Utils.curUUID, !mute);
                                    for (String uuid : Utils.relativeUUIDs) {
                                        Utils.mutes.put(uuid, !mute);
                                    }
                                    if (!mute) {
                                        ibVolume.setImageResource(R.mipmap.volume_mute);
                                    } else {
                                        Integer volume = Utils.volumes.get(Utils.curUUID);
                                        if (volume != null) {
                                            if (volume == 0) {
                                                ibVolume.setImageResource(R.mipmap.volume_no);
                                            } else if (volume < 22) {
                                                ibVolume.setImageResource(R.mipmap.volume_low);
                                            } else if (volume < 52) {
                                                ibVolume.setImageResource(R.mipmap.volume_medium);
                                            } else {
                                                ibVolume.setImageResource(R.mipmap.volume_high);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            hideAfterTimeout();
        });

        ibBrightness.setOnClickListener(view -> {
            // The button toggles between the extremes: anything below 255 jumps to 255, and 255
            // drops to 3.
            if (brightness < 255) {
                brightness = 255;
                program.setBrightness(MainActivity.this, brightness);
                ibBrightness.setImageResource(R.mipmap.brightness_high);
            } else {
                brightness = 3;
                program.setBrightness(MainActivity.this, brightness);
                ibBrightness.setImageResource(R.mipmap.brightness_low);
            }
            rsbBrightness.setProgress(brightness);
            hideAfterTimeout();
        });

        ibResync.setOnClickListener(view -> {
            resync();
        });

        ibDismiss.setOnClickListener(view -> {
            lYouTube.dismissView();
        });

        ibReplay.setOnClickListener(view -> {
            replayVideo();
        });

        sbProgress.setMax(PROGRESS_BAR_MAX);

        ibOrder.setOnClickListener(view -> {
            // In Related mode only KeepOrder and RepeatOne are offered, and the previous video is
            // cleared. The list modes cycle KeepOrder → RepeatOne → RepeatAll → Shuffle →
            // KeepOrder and recompute the neighbours around the current video.
            if (Utils.selListMode == Utils.ListMode.Related) {
                Utils.preVideo = null;
                switch (Utils.selPlayOrder) {
                    case KeepOrder:
                        Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                        ibOrder.setImageResource(R.mipmap.repeat_one);
                        break;
                    case RepeatOne:
                    default:
                        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                        ibOrder.setImageResource(R.mipmap.keep_order);
                        break;
                }
            } else if (Utils.selListMode == Utils.ListMode.Limited) {
                int total = Utils.selPlaylistVideos.size();
                if (total > 0) {
                    // indexOf returns -1 when the current video is not in the list. Then there is
                    // no previous video, and the next one is the first row, or row 0 under
                    // RepeatAll.
                    int index = Utils.selPlaylistVideos.indexOf(Utils.curVideo); // stay at current state
                    switch (Utils.selPlayOrder) {
                        case KeepOrder:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                            ibOrder.setImageResource(R.mipmap.repeat_one);
                            if (index > 0) {
                                Utils.preVideo = Utils.selPlaylistVideos.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = null;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.selPlaylistVideos.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = null;
                            }
                            break;
                        case RepeatOne:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatAll;
                            ibOrder.setImageResource(R.mipmap.repeat_all);
                            // RepeatAll wraps around at both ends. For example, with 5 videos and
                            // the current one at index 4, the previous is index 3 and the next
                            // wraps to 0.
                            if (index > 0) {
                                Utils.preVideo = Utils.selPlaylistVideos.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = Utils.selPlaylistVideos.get(total - 1);
                                Utils.preVideo.position = total - 1;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.selPlaylistVideos.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = Utils.selPlaylistVideos.get(0);
                                Utils.nextVideo.position = 0;
                            }
                            break;
                        case RepeatAll:
                            Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
                            ibOrder.setImageResource(R.mipmap.shuffle);
                            // Shuffle draws the previous and next indexes independently, so they
                            // can be equal to each other or to the current video.
                            Random random = new Random();
                            int preIndex = random.nextInt(total);
                            int nextIndex = random.nextInt(total);
                            Utils.preVideo = Utils.selPlaylistVideos.get(preIndex);
                            Utils.preVideo.position = preIndex;
                            Utils.nextVideo = Utils.selPlaylistVideos.get(nextIndex);
                            Utils.nextVideo.position = nextIndex;
                            break;
                        case Shuffle:
                            Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                            ibOrder.setImageResource(R.mipmap.keep_order);
                            if (index > 0) {
                                Utils.preVideo = Utils.selPlaylistVideos.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = null;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.selPlaylistVideos.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = null;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Outside Related and Limited modes the same cycle runs over detailList instead of
                // the selected playlist.
                int total = Utils.detailList.size();
                if (total > 0) {
                    int index = Utils.detailList.indexOf(Utils.curVideo); // stay at current state
                    switch (Utils.selPlayOrder) {
                        case KeepOrder:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                            ibOrder.setImageResource(R.mipmap.repeat_one);
                            if (index > 0) {
                                Utils.preVideo = Utils.detailList.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = null;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.detailList.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = null;
                            }
                            break;
                        case RepeatOne:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatAll;
                            ibOrder.setImageResource(R.mipmap.repeat_all);
                            if (index > 0) {
                                Utils.preVideo = Utils.detailList.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = Utils.detailList.get(total - 1);
                                Utils.preVideo.position = total - 1;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.detailList.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = Utils.detailList.get(0);
                                Utils.nextVideo.position = 0;
                            }
                            break;
                        case RepeatAll:
                            Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
                            ibOrder.setImageResource(R.mipmap.shuffle);
                            Random random = new Random();
                            int preIndex = random.nextInt(total);
                            int nextIndex = random.nextInt(total);
                            Utils.preVideo = Utils.detailList.get(preIndex);
                            Utils.preVideo.position = preIndex;
                            Utils.nextVideo = Utils.detailList.get(nextIndex);
                            Utils.nextVideo.position = nextIndex;
                            break;
                        case Shuffle:
                            Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                            ibOrder.setImageResource(R.mipmap.keep_order);
                            if (index > 0) {
                                Utils.preVideo = Utils.detailList.get(index - 1);
                                Utils.preVideo.position = index - 1;
                            } else {
                                Utils.preVideo = null;
                            }
                            if (index < total - 1) {
                                Utils.nextVideo = Utils.detailList.get(index + 1);
                                Utils.nextVideo.position = index + 1;
                            } else {
                                Utils.nextVideo = null;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The previous and next buttons are shown only when a neighbour was found.
            showPreButton(Utils.preVideo != null);
            showNextButton(Utils.nextVideo != null);
        });

        ibFullscreen.setOnClickListener(view -> {
            // Requests the opposite orientation. onConfigurationChanged then updates the title
            // visibility and the fullscreen icon.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        });
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        // Discovery runs only when no speakers are known yet.
        if (Utils.allControllers.isEmpty()) {
            sonosRegistryListener.discoverSonos();
        }

        // A RuntimeException from the cast setup is printed and skipped. If it happens before
        // mCastContext is set, the field stays null, which dispatchKeyEvent, onResume and onPause
        // check.
        try {
            mCastContext = CastContext.getSharedInstance(this); // must run on UI thread
            mSessionManager = mCastContext.getSessionManager();
            mCastSession = mSessionManager.getCurrentCastSession();

            MediaRouteButton mediaRouteButton = findViewById(R.id.cast_button);
            // The route selector is built once and kept in Utils, so later instances reuse it.
            if (Utils.mediaRouteSelector == null) {
                Utils.mediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build();
            }
            mediaRouteButton.setRouteSelector(Utils.mediaRouteSelector);
            mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());
            CastButtonFactory.setUpMediaRouteButton(this, mediaRouteButton);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent newKeyEvent) {
        // The cast context gets the first chance to handle volume keys. If it does not consume the
        // event, normal dispatch follows.
        return (mCastContext != null && mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(newKeyEvent)) || super.dispatchKeyEvent(newKeyEvent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // isBackground is read by extractVideo when it picks a stream quality.
        Utils.isBackground = false;

        // Cast listeners are added here and removed in onPause, so session and state callbacks
        // arrive only while the activity is in the foreground.
        if (mCastContext != null) {
            mCastContext.addCastStateListener(this);

            mCastContext.getSessionManager().addSessionManagerListener(
                    this, CastSession.class);
        }

        // Restores the detail list scroll saved by the scroll listener, but only once a position
        // has been saved.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Utils.isBackground = true;

        if (mCastContext != null) {
            mCastContext.removeCastStateListener(this);

            mCastContext.getSessionManager().removeSessionManagerListener(
                    this, CastSession.class);
        }
    }

    @Override
    public void onBackPressed() {
        // When the web page is open, back goes back in its history, or at its home page returns to
        // the library tab. Otherwise back closes an open search view, then switches to the search
        // tab, and only on the search tab moves the task to the back without finishing it.
        if (webFragment == null)
            webFragment = WebFragment.newInstance();

        if (webFragment.isOpen()) {
            if (webFragment.isHomePage()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (libraryFragment == null)
                    libraryFragment = LibraryFragment.newInstance();
                ft.replace(R.id.container, libraryFragment);
                ft.commitAllowingStateLoss();

                vBottomNav.setVisibility(View.VISIBLE);
            }
            else
                webFragment.back();
        }
        else {
            if (searchFragment == null)
                searchFragment = SearchFragment.newInstance();

            if (searchFragment.isSearchViewOpen()) {
                searchFragment.closeSearch();
            }
            else {
                MenuItem selItem = vBottomNav.getMenu().getItem(1);
                final int id = selItem.getItemId();
                if (nSelectedItem != id) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, searchFragment);
                    ft.commitAllowingStateLoss();

                    selItem.setChecked(true);

                    nSelectedItem = id;
                }
                else {
                    moveTaskToBack(true);

                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When orientation changes arrive here, the title is shown only in landscape, the
        // fullscreen icon is swapped, and the player layout updates itself.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        lYouTube.update();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Discovery, the HTTP service, call listening and the cast session are torn down, and the
        // mode returns to Local. The speaker stop runs on its own thread, and System.exit then
        // ends the whole process.
        sonosRegistryListener.stopDiscovery();
        if(httpServiceIntent != null)
            stopService(httpServiceIntent);

        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (Utils.remoteMediaClient != null)
            Utils.remoteMediaClient.stop();
        Utils.remoteMediaClient = null;

        if (mSessionManager != null)
            mSessionManager.endCurrentSession(true);
        mSessionManager = null;
        mCastSession = null;

        Utils.castReady = false;

        Utils.playbackMode = Utils.PlaybackMode.Local;

        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null)
                    controller.stop();
            }
        }).start();

        super.onDestroy();

        finish();

        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // voice search result
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            // Only the first recognition result is used, and a missing, empty or blank-list result
            // is ignored.
            ArrayList<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            if(results!=null && results.size()>0){
                String query = results.get(0);

                if(!TextUtils.isEmpty(query)){
                    if (searchFragment == null)
                        searchFragment = SearchFragment.newInstance();

                    // open search layout
                    searchFragment.openSearch();

                    // set query
                    searchFragment.setQuery(query, false);
                }
            }
        }
        else {
            if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);

            if (infoFragment == null)
                infoFragment = InfoFragment.newInstance();

            infoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                // Volume keys change the speaker volume in steps of 5 only while a speaker is
                // chosen and the player is visible. Both keys always return true, so the device
                // volume never changes while this activity has focus.
                if (Utils.curUUID != null &&
                        !Utils.allControllers.isEmpty() &&
                        lYouTube.getVisibility() == View.VISIBLE) {
                    ivHint.setImageResource(R.mipmap.volume_up);
                    ivHint.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);

                    if (lYouTube.getCurScale() == 1)
                        showController();

                    // A missing cached volume starts at 0 instead of 5. Otherwise 5 is added and
                    // capped at 100, so 98 becomes 100.
                    Integer vol = Utils.volumes.get(Utils.curUUID);
                    if (vol == null)
                        vol = 0;
                    else
                        vol += 5;

                    if (vol > 100)
                        vol = 100;
                    final int volume = vol;

                    new Thread(() -> {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            // The cache, slider and icon are updated only after the current
                            // speaker accepts the new volume. Each grouped speaker is then set to
                            // the same value, and its cache changes on success.
                            if (controller.setVolume(volume) != null)
                                runOnUiThread(() -> {
                                    Utils.volumes.put(Utils.curUUID, volume);

                                    Boolean mute = Utils.mutes.get(Utils.curUUID);
                                    if (mute == null) mute = false;

                                    rsbVolume.setProgress(volume);
                                    if (mute)
                                        ibVolume.setImageResource(R.mipmap.volume_mute);
                                    else if (volume == 0)
                                        ibVolume.setImageResource(R.mipmap.volume_no);
                                    else if (volume < 22)
                                        ibVolume.setImageResource(R.mipmap.volume_low);
                                    else if (volume < 52)
                                        ibVolume.setImageResource(R.mipmap.volume_medium);
                                    else
                                        ibVolume.setImageResource(R.mipmap.volume_high);
                                });

                            for (String relativeUUID : Utils.relativeUUIDs) {
                                SonosController relativeController = Utils.allControllers.get(relativeUUID);
                                if (relativeController != null) {
                                    if (relativeController.setVolume(volume) != null)
                                        Utils.volumes.put(relativeUUID, volume);
                                }
                            }
                        }
                    }).start();
                }

                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if (Utils.curUUID != null &&
                        !Utils.allControllers.isEmpty() &&
                        lYouTube.getVisibility() == View.VISIBLE) {
                    ivHint.setImageResource(R.mipmap.volume_down);
                    ivHint.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);

                    if (lYouTube.getCurScale() == 1)
                        showController();

                    // A missing cached volume is taken as 0, then 5 is subtracted and the result
                    // floored at 0, so 3 becomes 0.
                    Integer vol = Utils.volumes.get(Utils.curUUID);
                    if (vol == null)
                        vol = 0;

                    vol -= 5;
                    if (vol < 0)
                        vol = 0;
                    final int volume = vol;

                    new Thread(() -> {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            if (controller.setVolume(volume) != null)
                                runOnUiThread(() -> {
                                    Utils.volumes.put(Utils.curUUID, volume);

                                    Boolean mute = Utils.mutes.get(Utils.curUUID);
                                    if (mute == null) mute = false;

                                    rsbVolume.setProgress(volume);
                                    if (mute)
                                        ibVolume.setImageResource(R.mipmap.volume_mute);
                                    else if (volume == 0)
                                        ibVolume.setImageResource(R.mipmap.volume_no);
                                    else if (volume < 22)
                                        ibVolume.setImageResource(R.mipmap.volume_low);
                                    else if (volume < 52)
                                        ibVolume.setImageResource(R.mipmap.volume_medium);
                                    else
                                        ibVolume.setImageResource(R.mipmap.volume_high);
                                });

                            for (String relativeUUID : Utils.relativeUUIDs) {
                                SonosController relativeController = Utils.allControllers.get(relativeUUID);
                                if (relativeController != null) {
                                    if (relativeController.setVolume(volume) != null)
                                        Utils.volumes.put(relativeUUID, volume);
                                }
                            }
                        }
                    }).start();
                }

                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            {
                // Back from fullscreen shrinks the player. In any other case the key falls through
                // to the default handling.
                if (isPlayerFullscreen()) {
                    lYouTube.goMin();
                    return true;
                }
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onVideoClick() {
        // Handle single tap on the video
        if (lYouTube.getCurScale() == 1f)
        {
            // Taps count only at full scale. A tap hides the visible controller only in local
            // mode; in cast mode the controller stays. A hidden controller is shown, and the
            // advanced-sync tip appears once, 500 ms later, if those buttons are visible.
            if (vController.getVisibility() == View.VISIBLE) {
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    ibPlay.setVisibility(View.INVISIBLE);
                    vController.setVisibility(View.INVISIBLE);
                }
            }
            else {
                showController();

                if (ibBackward.getVisibility() == View.VISIBLE
                        && !Utils.advancedSyncTVShown) {
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        new SimpleTooltip.Builder(MainActivity.this)
                                .anchorView(ibBackward)
                                .text(R.string.advanced_sync)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip -> {
                                    // The tip is marked as shown only when it is dismissed, and
                                    // that is saved so it does not appear again.
                                    Utils.advancedSyncTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_advanced_sync_tip), Utils.advancedSyncTVShown);
                                    editor.apply();
                                }).build().show();
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onVideoMove() {
        hideController();
    }

    @Override
    public void onVideoMin() {
        // Minimizing frees the orientation and restores the bottom bar's height. The play button
        // is hidden 500 ms later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.setLayoutParams(params);

        Handler handler = new Handler();
        handler.postDelayed(() -> ibPlay.setVisibility(View.INVISIBLE), 500);
    }

    @Override
    public void onVideoMax() {
        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        // Maximizing collapses the bottom bar to zero height, and the speaker's real volume and
        // mute are read back on a worker thread to refresh the cache and the controls.
        params.height = 0;
        vBottomNav.setLayoutParams(params);

        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    final int vol = controller.getVolume();
                    final boolean mute = controller.getMute();
                    Utils.volumes.put(Utils.curUUID, vol);
                    Utils.mutes.put(Utils.curUUID, mute);
                    runOnUiThread(() -> {
                        rsbVolume.setProgress(vol);
                        if (mute)
                            ibVolume.setImageResource(R.mipmap.volume_mute);
                        else if (vol == 0)
                            ibVolume.setImageResource(R.mipmap.volume_no);
                        else if (vol < 22)
                            ibVolume.setImageResource(R.mipmap.volume_low);
                        else if (vol < 52)
                            ibVolume.setImageResource(R.mipmap.volume_medium);
                        else
                            ibVolume.setImageResource(R.mipmap.volume_high);
                    });
                }
            }
        }).start();

        // After 500 ms, at full scale, cast mode forces the controller on. Each first-use tip
        // whose flag is still false is shown, and it is marked shown only when dismissed.
        new Handler().postDelayed(() -> {
            if (lYouTube.getCurScale() == 1f) {
                if (Utils.playbackMode == Utils.PlaybackMode.Cast) {
                    vController.setVisibility(View.VISIBLE);

                    if (pbPlayer.getVisibility() == View.VISIBLE)
                        ibPlay.setVisibility(View.INVISIBLE);
                    else
                        ibPlay.setVisibility(View.VISIBLE);
                }

                if (vController.getVisibility() == View.VISIBLE) {
                    if (!Utils.replayTVShown) {
                        new SimpleTooltip.Builder(MainActivity.this)
                                .anchorView(ibReplay)
                                .text(R.string.replay)
                                .gravity(Gravity.BOTTOM)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip -> {
                                    Utils.replayTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_replay_tip), Utils.replayTVShown);
                                    editor.apply();
                                }).build().show();
                    }

                    if (!Utils.resyncTVShown) {
                        new SimpleTooltip.Builder(MainActivity.this)
                                .anchorView(ibResync)
                                .text(R.string.resync_video_audio)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip -> {
                                    Utils.resyncTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_resync_tip), Utils.resyncTVShown);
                                    editor.apply();
                                }).build().show();
                    }

                    if (!Utils.orderTVShown) {
                        new SimpleTooltip.Builder(MainActivity.this)
                                .anchorView(ibOrder)
                                .text(R.string.playback_order)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip -> {
                                    Utils.orderTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_order_tip), Utils.orderTVShown);
                                    editor.apply();
                                }).build().show();
                    }

                    if (!Utils.rotationTVShown) {
                        new SimpleTooltip.Builder(MainActivity.this)
                                .anchorView(ibFullscreen)
                                .text(R.string.fullscreen)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip -> {
                                    Utils.rotationTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_rotation_tip), Utils.rotationTVShown);
                                    editor.apply();
                                }).build().show();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onVideoDismiss() {
        // Dismissing the player cancels every poll, clears the current video and its URLs, and
        // stops the video, the receiver and the speaker. Alarms turned off while the player was
        // open are turned back on, and the order resets to KeepOrder.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.setLayoutParams(params);

        if (hCatchSonosPlay != null)
            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);

        if (hCheckSonosStatus != null)
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);

        if (hSwitchStream != null)
            hSwitchStream.removeCallbacks(mSwitchStream);

        if (hUpdateFromCast != null)
            hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        Utils.curVideo = null;
        Utils.nextVideo = null;
        Utils.videoStreamUrl = null;
        Utils.optionalVideoStreamUrl = null;
        Utils.audioStreamUrl = null;
        Utils.imgStreamUrl = null;

        player.stop();

        if (Utils.remoteMediaClient != null)
            Utils.remoteMediaClient.stop();

        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    controller.stop();
                    // Alarms silenced while playing are switched on again, as the setting's off
                    // branch does.
                    if (Utils.disableAlarm && Utils.onAlarms != null)
                        for (Map<String, String> alarm : Utils.onAlarms)
                            controller.updateAlarm(alarm, true);
                }
            }
        }).start();

        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        ibOrder.setImageResource(R.mipmap.keep_order);
    }

    @Override
    public void onPrepared(VideoPlayer player) {
        // The local player is muted because the audio comes from the speaker. wannaPlay and a zero
        // position make onBuffering start playback from the beginning, and the stream-switch timer
        // is armed only when a video URL is set.
        wannaPlay = true;
        player.mute();
        playerPosition = 0;
        playerDuration = player.getDuration();
        tvDuration.setText(Utils.formatTime(playerDuration, false));
        lastBufferTime = 0;
        if(Utils.videoStreamUrl != null && hSwitchStream != null) {
            hSwitchStream.removeCallbacks(mSwitchStream);
            hSwitchStream.postDelayed(mSwitchStream, SWITCH_STREAM_DELAY);
        }
        player.toggleBufferGetting(true);
    }

    @Override
    public void onBuffering(VideoPlayer player, long bufferTime) {
        // The start threshold is BUFFER_EDGE, or, near the end, the remaining time minus 1000 ms,
        // floored at 0. For example, with duration 185000 and position 180000, 5000 ms remain, so
        // the limit is 4000; at 184500 it is 0.
        lastBufferTime = (int) bufferTime;
        double bufferLimit = BUFFER_EDGE;                                                           // how much bufferization must we have at the beginning of video (in ms)
        if(playerDuration - playerPosition < bufferLimit)
            bufferLimit = playerDuration - playerPosition - 1000;                                   // near the end of the clip, keep the limit a little off from the end
        if(bufferLimit < 0) bufferLimit = 0;

        if(wannaPlay && bufferTime - playerPosition >= bufferLimit) {
            wannaPlay = false;
            player.toggleBufferGetting(false);
            player.start(true);
        }
    }

    @Override
    public void onImmediatePlay(VideoPlayer player) {
        // Starts playback at once when the player reports it needs no wait, provided a start is
        // still pending.
        if(wannaPlay) {
            wannaPlay = false;
            player.toggleBufferGetting(false);
            player.start(true);
        }
    }

    @Override
    public void onPlaybackReady() {
        if(hCatchSonosPlay != null) hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if(hSwitchStream != null) hSwitchStream.removeCallbacks(mSwitchStream);
        if(hUpdateFromCast != null) hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        // The position is rebuilt from the seek bar, so it is rounded to a thousandth of the
        // duration. For example, 12345 ms on a 200000 ms video becomes progress 61 and then 12200
        // ms.
        playerPosition = getPositionValue(sbProgress.getProgress());

        if(willPlay && Utils.curUUID != null) {
            willPlay = false;

            // With willPlay consumed, the poll starts right away and the speaker is seeked to the
            // same position in its time format. A null seek response marks reviewed, saves it, and
            // shows a dismissing error dialog only if the window has focus.
            if(hCatchSonosPlay != null) hCatchSonosPlay.post(mCatchSonosPlay);

            new Thread(() -> {                                              // audio sync
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) {
                    String seekResponse = controller.seek(Utils.formatTime(playerPosition, true));
                    runOnUiThread(() -> {
                        if(seekResponse == null) {
                            Utils.reviewed = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            editor.apply();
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
        // A started video turns automatic slider updates back on, shows the advanced-sync buttons
        // when that option is enabled, and schedules the first speaker status check.
        autoTimeSlider = true;
        if(Utils.enableAdvancedSync) {
            ibBackward.setVisibility(View.VISIBLE);
            ibForward.setVisibility(View.VISIBLE);
        }
        if(hCheckSonosStatus != null) {
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_DELAY);  // check Sonos play status after some time
        }
    }

    @Override
    public void onPaused() {
        // A pause hides the advanced-sync buttons, stops the status checks, shows the play icon
        // and disables resync.
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        ibPlay.setImageResource(R.mipmap.play);
        ibResync.setEnabled(false);
    }

    @Override
    public void onError(String errString) {
        // After an error, every poll is cancelled and the video and receiver stop. If nothing had
        // buffered and the optional URL differs from the current one, the speaker is
        // re-initialized and the optional stream is loaded. Otherwise the error is passed to
        // skipError.
        if(hCatchSonosPlay != null) hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if(hCheckSonosStatus != null) hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if(hSwitchStream != null) hSwitchStream.removeCallbacks(mSwitchStream);
        if(hUpdateFromCast != null) hUpdateFromCast.removeCallbacks(mUpdateFromCast);
        willPlay = false;
        player.stop();
        if(Utils.remoteMediaClient != null)
            Utils.remoteMediaClient.stop();
        if(lastBufferTime == 0 &&                       // if error occurs during buffering, try second stream
                Utils.optionalVideoStreamUrl != null && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {

            new Thread(() -> {                              // switch stream
                if(Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if(controller != null) {
                        controller.stop();
                        String playbackURI = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        runOnUiThread(() -> {
                            if(playbackURI != null) {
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

        // The player is rewound to 0 and the slider locked. RepeatOne replays the same video,
        // Related autoplay plays the next or a random related video, and other modes play the next
        // video if there is one. Otherwise playback is left stopped with the slider enabled.
        playerPosition = 0;
        player.seekTo(playerPosition);
        tvPosition.setText(Utils.formatTime(playerPosition, false));
        sbProgress.setProgress(getProgressValue(playerPosition));
        sbProgress.setEnabled(false);
        ibPlay.setImageResource(R.mipmap.play);

        if(Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) playVideo(Utils.curVideo);
        else {
            if(Utils.selListMode == Utils.ListMode.Related) {
                if (Utils.autoplay) {
                    if (Utils.nextVideo == null) {
                        if (relatedVideos.size() > 0) {
                            Utils.shuffleArray(relatedVideos);
                            Utils.nextVideo = relatedVideos.get(0);
                            playVideo(Utils.nextVideo);
                        } else {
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
        // Position updates are ignored while the user drags the slider, so the thumb stays where
        // the user put it.
        if(autoTimeSlider) {        // in case of seekbar is moved by hand, disable program changing it
            playerPosition = playerVideoPosition;
            tvPosition.setText(Utils.formatTime(playerPosition, false));
            sbProgress.setProgress(getProgressValue(playerPosition));
        }
    }

    //region Cast callbacks

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        // Session start and session resume both lead to onApplicationConnected. End, failed start
        // and failed resume lead to onApplicationDisconnected.
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
        onApplicationDisconnected();
    }

    //endregion

    @Override
    public void onStatusUpdated() {
        // Each player state acts only on a change from lastCastPlayerState, so repeated status
        // updates in the same state do nothing. The exception is the first PLAYING after a load,
        // which castReady decides.
        switch (Utils.remoteMediaClient.getPlayerState()) {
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
                // The idle reason is read on every IDLE status, but lastCastIdleReason lets
                // FINISHED and ERROR each act only once until the reason changes.
                switch (Utils.remoteMediaClient.getIdleReason()) {
                    case MediaStatus.IDLE_REASON_NONE:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_NONE)
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                        break;
                    case MediaStatus.IDLE_REASON_FINISHED:
                        if (Utils.lastCastIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                            Utils.lastCastIdleReason = MediaStatus.IDLE_REASON_FINISHED;
                            // A finished cast item chooses what plays next by the same rules as
                            // onCompletion for local playback.
                            sbProgress.setEnabled(false);
                            if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne)
                                playVideo(Utils.curVideo);
                            else {
                                if (Utils.selListMode == Utils.ListMode.Related) {
                                    if (Utils.autoplay) {
                                        if (Utils.nextVideo == null) {
                                            if (relatedVideos.size() > 0) {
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
                    case MediaStatus.IDLE_REASON_ERROR:
                        // A cast error cancels every poll, stops the receiver and the speaker,
                        // marks reviewed, and shows an error dialog whose OK dismisses the player.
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
                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null)
                                        controller.stop();
                                }
                            }).start();
                            Utils.reviewed = true;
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
                                        lYouTube.dismissView();
                                        dialog.dismiss();
                                    })
                                    .show());
                        }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                // castReady false means this is the first PLAYING after a load, seek or pause. The
                // receiver is paused at once, with ignoreStopAnimating set so the resulting PAUSED
                // keeps the spinner. Then, if willPlay is set, the speaker is seeked and
                // mCatchSonosPlay resumes the receiver once the speaker plays.
                if (!Utils.castReady) {
                    // First playing state after loading: hold the cast stream and start Sonos in sync
                    Utils.castReady = true;
                    ignoreStopAnimating = true;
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
                        // The cast duration and the slider-based position are taken here, just as
                        // onPrepared and onPlaybackReady do for local playback.
                        playerDuration = Utils.remoteMediaClient.getStreamDuration();
                        playerPosition = getPositionValue(sbProgress.getProgress());
                        if (willPlay && (Utils.curUUID != null)) {
                            willPlay = false;
                            if (hCatchSonosPlay != null)
                                hCatchSonosPlay.post(mCatchSonosPlay);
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
                        if (hUpdateFromCast != null) {
                            hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                            hUpdateFromCast.post(mUpdateFromCast);
                        }
                        if (hCheckSonosStatus != null) {
                            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
                            hCheckSonosStatus.postDelayed(mCheckSonosStatus, CHECK_SONOS_STATUS_DELAY);
                        }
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
                    // A pending initial-connection flag is cleared here, together with castReady.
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
            case MediaStatus.PLAYER_STATE_BUFFERING:
                // While the receiver buffers, the position refresh stops. It is restarted by the
                // next PLAYING status.
                if (Utils.lastCastPlayerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                    Utils.lastCastPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
                    if (hUpdateFromCast != null)
                        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
                }
                break;
        }
    }

    @Override
    public void onMetadataUpdated() {
        // Each metadata update mutes the receiver's stream so the audio comes only from the
        // speaker.
        Utils.remoteMediaClient.setStreamMute(true);
    }

    public void selectGroup(View v) {
        // The view's tag holds the speaker's UUID. Switching happens only if the speaker is not
        // already active, or if it is active but other speakers are grouped with it.
        if (v.getTag() == null) {
            showMessage(R.string.not_work);
            return;
        }
        String uuid = v.getTag().toString();
        SonosController controller = Utils.allControllers.get(uuid);
        if (controller != null &&
                (!controller.active || !Utils.relativeUUIDs.isEmpty())) {
            if (Utils.playbackMode == Utils.PlaybackMode.Local)
                player.pause();
            else {
                Utils.castReady = false;
                ignoreStopAnimating = false;
                Utils.remoteMediaClient.pause();
            }
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    // The old current speaker is paused, and every active speaker is marked
                    // inactive; those other than the old current one are also removed from their
                    // group. The new speaker becomes current, is initialized with the current
                    // audio, and is saved, and the saved group is cleared.
                    SonosController curController = Utils.allControllers.get(Utils.curUUID);
                    if (curController != null) {
                        curController.pause();
                        for (String id : Utils.uuids) {
                            SonosController otherController = Utils.allControllers.get(id);
                            if (otherController != null) {
                                if (otherController.active) {
                                    otherController.active = false;
                                    if (!id.equals(Utils.curUUID))
                                        otherController.removeFromGroup();
                                }
                            }
                        }
                        Utils.curUUID = uuid;
                        controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                        editor.apply();
                        Utils.relativeUUIDs.clear();
                        editor.remove(getString(R.string.key_relative_uuids));
                        editor.apply();
                        controller.active = true;
                        // The new speaker's alarms are listed, and while the player is open with
                        // disableAlarm on they are switched off. onVideoDismiss switches them on
                        // again.
                        Utils.onAlarms = controller.listAlarms();
                        if (Utils.isOpenedPlayer && Utils.disableAlarm)
                            for (Map<String, String> alarm : Utils.onAlarms)
                                controller.updateAlarm(alarm, false);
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

    public void joinGroup(View view) {
        // Toggles a speaker's membership in the current group. The tag holds its UUID. Playback is
        // paused first, and the group changes run on a worker thread that stops early if no
        // current speaker is set.
        Object tag = view.getTag();
        if (tag == null) {
            showMessage(R.string.not_work);
            return;
        }
        final String playerUUID = tag.toString();

        final SharedPreferences.Editor editor = Utils.sharedPref.edit();

        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
            player.pause();
        } else {
            Utils.castReady = false;
            ignoreStopAnimating = false;
            Utils.remoteMediaClient.pause();
        }
        new Thread(() -> {
            if (Utils.curUUID == null) {
                return;
            }
            SonosController curController = Utils.allControllers.get(Utils.curUUID);
            if (curController == null) {
                return;
            }
            curController.pause();
            SonosController playerController = Utils.allControllers.get(playerUUID);
            if (playerController == null) {
                return;
            }

            if (playerController.active) {
                playerController.active = false;
                // the player is curController and another group member can take over
                if (Utils.curUUID.equals(playerUUID) && Utils.relativeUUIDs.iterator().hasNext()) {
                    Utils.curUUID = Utils.relativeUUIDs.iterator().next();
                    Utils.relativeUUIDs.remove(Utils.curUUID);
                    editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                    editor.apply();
                    if (playerController.changeGroupControllerTo(Utils.curUUID) != null) {
                        playerController.removeFromGroup();
                        SonosController newCurController = Utils.allControllers.get(Utils.curUUID);
                        if (newCurController != null) {
                            Utils.onAlarms = newCurController.listAlarms();      // turn off alarm in the new group
                            if (Utils.isOpenedPlayer && Utils.disableAlarm) {
                                for (Map<String, String> map : Utils.onAlarms) {
                                    newCurController.updateAlarm(map, false);
                                }
                            }
                        }
                    }
                } else {
                    Utils.relativeUUIDs.remove(playerUUID);
                    playerController.removeFromGroup();
                }

                // The saved member set is removed when the group becomes empty and rewritten
                // otherwise, so preferences always match relativeUUIDs.
                if (Utils.relativeUUIDs.isEmpty()) {
                    editor.remove(getString(R.string.key_relative_uuids));
                    editor.apply();
                } else {
                    editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                    editor.apply();
                }

                runOnUiThread(() -> {
                    SonosGroupFragment playersFragment = (SonosGroupFragment)
                            getSupportFragmentManager().findFragmentByTag("Sonos_Group_Fragment");
                    if (playersFragment != null) {
                        playersFragment.updateUI();
                    }
                    if (searchFragment != null) {
                        searchFragment.updateControllerButton();
                    }
                });
            } else {
                // relativeUUIDs, the saved set and the active flag change only when addToGroup
                // returns non-null.
                if (playerController.addToGroup(Utils.curUUID) != null) {
                    playerController.active = true;
                    Utils.relativeUUIDs.add(playerUUID);
                    editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                    editor.apply();

                    Integer curVolume = Utils.volumes.get(Utils.curUUID);
                    // The new member gets the current speaker's cached volume and mute. Each cache
                    // is updated only when a cached value existed and the speaker accepted it.
                    if ((curVolume != null ? playerController.setVolume(curVolume) : null) != null) {
                        Utils.volumes.put(playerUUID, curVolume);
                    }

                    Boolean curMute = Utils.mutes.get(Utils.curUUID);
                    if ((curMute != null ? playerController.setMute(curMute) : null) != null) {
                        Utils.mutes.put(playerUUID, curMute);
                    }
                    runOnUiThread(() -> {
                        SonosGroupFragment playersFragment = (SonosGroupFragment)
                                getSupportFragmentManager().findFragmentByTag("Sonos_Group_Fragment");
                        if (playersFragment != null) {
                            playersFragment.updateUI();
                        }
                        if (searchFragment != null) {
                            searchFragment.updateControllerButton();
                        }
                    });
                }
            }

        }).start();
    }

    public void updateDescription(View view) {
        // Flips whether the description row is expanded, and rebuilds the adapter's rows to show
        // the change.
        Utils.openedDescription = !Utils.openedDescription;
        detailListAdapter.updateData();
    }

    public void share(View view) {
        // Shares a watch link and a formatted subject for the current video through the system
        // chooser. It does nothing when no video is current.
        if (Utils.curVideo != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String link = "http://www.youtube.com/watch?v=" + Utils.curVideo.mediaId;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.youtube_shared), Utils.curVideo.title));
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.shared_via)));
        }
    }

    public void openYouTube(View view) {
        if (Utils.curVideo != null) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + Utils.curVideo.mediaId));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + Utils.curVideo.mediaId));
            // Tries the YouTube app's URI scheme first, and falls back to the web link when no
            // activity handles it.
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException ex) {
                startActivity(webIntent);
            }
        }
    }

    public void showSonosGroup(View view) {
        // With no speakers known, a message dialog is shown instead of the group picker.
        if (Utils.allControllers.isEmpty()) {
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK,
                    backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int color = Utils.darkMode ? 155 : 100;
            int contentColor = Color.rgb(color, color, color);

            new MaterialDialog.Builder(this)
                    .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                    .title(R.string.app_name)
                    .content(R.string.no_sonos)
                    .positiveText(R.string.OK)
                    .autoDismiss(false).cancelable(false)
                    .onPositive((dialog, which) -> dialog.dismiss()).show();

        } else {
            SonosGroupFragment sonosGroupFragment = SonosGroupFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                sonosGroupFragment.show(fm, "Sonos_Group_Fragment");
            }
        }
    }

    public void openPlayHistory(View view) {
        // The history dialog opens only when at least one video has been played.
        if (Utils.playHistories.isEmpty()) {
            showMessage(R.string.no_playback_history);
        } else {
            PlayHistoryVideosFragment videosFragment = PlayHistoryVideosFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                videosFragment.show(fm, "Play_History_Videos_Fragment");
            }
        }
    }

    public void clearSearchHistory(View view) {
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
        }
        // The search fragment is created if needed, because the history lives there.
        searchFragment.clearHistory();
        showMessage(R.string.search_history_cleared);
    }

    public void clearPlayHistory(View view) {
        // The in-memory list is cleared and the saved history replaced by an empty string.
        Utils.playHistories.clear();
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putString(getString(R.string.key_playback_history), "");
        editor.apply();
        showMessage(R.string.playback_history_cleared);
    }

    public void importYouTube(View view) {
        // The web page replaces the tab container and the bottom bar is hidden. closeWeb and
        // onBackPressed at the web home page show it again with the library tab.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (webFragment == null) {
            webFragment = WebFragment.newInstance();
        }
        fragmentTransaction.replace(R.id.container, webFragment);
        fragmentTransaction.commitAllowingStateLoss();
        vBottomNav.setVisibility(View.GONE);
    }

    public void closeWeb(View view) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (libraryFragment == null) {
            libraryFragment = LibraryFragment.newInstance();
        }
        fragmentTransaction.replace(R.id.container, libraryFragment);
        fragmentTransaction.commitAllowingStateLoss();
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void playVideo(final Media media) {
        runOnUiThread(() -> {
            // Starting a video cancels every poll, clears the previous URLs and the next video,
            // and stops all three outputs. The speaker stop then runs on a worker thread, after
            // which the UI reset is queued and extraction runs on that same worker thread.
            if (hCatchSonosPlay != null) {
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            }
            if (hCheckSonosStatus != null) {
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            }
            if (hSwitchStream != null) {
                hSwitchStream.removeCallbacks(mSwitchStream);
            }
            if (hUpdateFromCast != null) {
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);
            }

            Utils.curVideo = media;
            Utils.nextVideo = null;
            Utils.videoStreamUrl = null;
            Utils.optionalVideoStreamUrl = null;
            Utils.audioStreamUrl = null;
            Utils.imgStreamUrl = null;
            lastBufferTime = 0;
            player.stop();
            if (Utils.remoteMediaClient != null) {
                Utils.remoteMediaClient.stop();
            }

            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.stop();
                    }
                }

                runOnUiThread(() -> {
                    sbProgress.setProgress(0);
                    tvPosition.setText(Utils.formatTime(0, false));
                    tvDuration.setText(media.duration);
                    showPreButton(false);
                    showNextButton(false);
                    pbPlayer.setVisibility(View.VISIBLE);
                    ibPlay.setVisibility(View.INVISIBLE);
                    ibBackward.setVisibility(View.INVISIBLE);
                    ibForward.setVisibility(View.INVISIBLE);
                    Utils.openedDescription = false;
                    // Related mode supports only KeepOrder and RepeatOne, so RepeatAll or Shuffle
                    // left over from a playlist falls back to KeepOrder.
                    if (Utils.selListMode == Utils.ListMode.Related &&
                            Utils.selPlayOrder != Utils.PlayOrder.KeepOrder &&
                            Utils.selPlayOrder != Utils.PlayOrder.RepeatOne) {
                        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                        ibOrder.setImageResource(R.mipmap.keep_order);
                    }

                    if (Utils.selListMode == Utils.ListMode.Related || Utils.selListMode == Utils.ListMode.Limited) {
                        Utils.detailList.clear();
                    }
                    detailListAdapter.updateData();
                    // Outside Related mode the list is scrolled to one row past the video's
                    // position, and only when the position is known (0 or more).
                    if (Utils.selListMode != Utils.ListMode.Related && media.position >= 0) {
                        itemListLayoutManager.scrollToPosition(media.position + 1);
                    }

                    tvTitle.setText(media.title);
                    if (media.thumbnailURL != null) {
                        imageLoader.displayImage(media.thumbnailURL, ivCastTV, displayImageOptions, new ImageErrorLoadingListener());
                    }
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        tvTitle.setVisibility(View.VISIBLE);
                        ibFullscreen.setImageResource(R.mipmap.normal_screen);
                    } else {
                        tvTitle.setVisibility(View.INVISIBLE);
                        ibFullscreen.setImageResource(R.mipmap.fullscreen);
                    }
                    // The first open shows the player at full size, sets isOpenedPlayer, and turns
                    // off the current speaker's listed alarms when disableAlarm is on.
                    if (lYouTube.getVisibility() != View.VISIBLE) {
                        lYouTube.setVisibility(View.VISIBLE);
                        Utils.isOpenedPlayer = true;
                        if (Utils.disableAlarm && Utils.onAlarms != null)
                            new Thread(() -> {
                                SonosController controller = Utils.curUUID == null ? null : Utils.allControllers.get(Utils.curUUID);
                                if (controller != null)
                                    for (Map<String, String> alarm : Utils.onAlarms)
                                        controller.updateAlarm(alarm, false);
                            }).start();
                        lYouTube.goMax();
                    } else if (lYouTube.getCurScale() == 1.0f) {
                        vController.setVisibility(View.VISIBLE);
                    } else {
                        vController.setVisibility(View.INVISIBLE);
                    }
                    sbProgress.setEnabled(false);
                    ibReplay.setEnabled(false);
                    ibResync.setEnabled(false);
                    if (Utils.selListMode == Utils.ListMode.Related) {
                        YouTube.fetchRelatedVideos(this, media.mediaId, relatedVideos);
                    } else if (Utils.selListMode == Utils.ListMode.Limited) {
                        int size = Utils.selPlaylistVideos.size();
                        if (size > 0) {
                            int curIndex = Utils.selPlaylistVideos.indexOf(media);
                            // The neighbours are recomputed for the selected order, with the same
                            // wrap and random rules as the order button. Both KeepOrder and
                            // RepeatOne stop at the list ends.
                            switch (Utils.selPlayOrder) {
                                case RepeatAll: {
                                    if (curIndex > 0) {
                                        Utils.preVideo = Utils.selPlaylistVideos.get(curIndex - 1);
                                        Utils.preVideo.position = curIndex - 1;
                                    } else {
                                        Utils.preVideo = Utils.selPlaylistVideos.get(size - 1);
                                        Utils.preVideo.position = size - 1;
                                    }
                                    if (curIndex < size - 1) {
                                        Utils.nextVideo = Utils.selPlaylistVideos.get(curIndex + 1);
                                        Utils.nextVideo.position = curIndex + 1;
                                    } else {
                                        Utils.nextVideo = Utils.selPlaylistVideos.get(0);
                                        Utils.nextVideo.position = 0;
                                    }
                                    break;
                                }
                                case Shuffle: {
                                    Random random = new Random();
                                    int preIndex = random.nextInt(size);
                                    int nextIndex = random.nextInt(size);
                                    Utils.preVideo = Utils.selPlaylistVideos.get(preIndex);
                                    Utils.preVideo.position = preIndex;
                                    Utils.nextVideo = Utils.selPlaylistVideos.get(nextIndex);
                                    Utils.nextVideo.position = nextIndex;
                                    break;
                                }
                                case KeepOrder:
                                case RepeatOne: {
                                    if (curIndex > 0) {
                                        Utils.preVideo = Utils.selPlaylistVideos.get(curIndex - 1);
                                        Utils.preVideo.position = curIndex - 1;
                                    } else {
                                        Utils.preVideo = null;
                                    }
                                    if (curIndex < size - 1) {
                                        Utils.nextVideo = Utils.selPlaylistVideos.get(curIndex + 1);
                                        Utils.nextVideo.position = curIndex + 1;
                                    } else {
                                        Utils.nextVideo = null;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            showPreButton(Utils.preVideo != null);
                            showNextButton(Utils.nextVideo != null);
                        }
                        detailListAdapter.addItemList(Utils.selPlaylistVideos);
                    } else {
                        int size = Utils.detailList.size();
                        if (size > 0) {
                            int curIndex = Utils.detailList.indexOf(media);
                            switch (Utils.selPlayOrder) {
                                case RepeatAll: {
                                    if (curIndex > 0) {
                                        Utils.preVideo = Utils.detailList.get(curIndex - 1);
                                        Utils.preVideo.position = curIndex - 1;
                                    } else {
                                        Utils.preVideo = Utils.detailList.get(size - 1);
                                        Utils.preVideo.position = size - 1;
                                    }

                                    if (curIndex < size - 1) {
                                        Utils.nextVideo = Utils.detailList.get(curIndex + 1);
                                        Utils.nextVideo.position = curIndex + 1;
                                    } else {
                                        Utils.nextVideo = Utils.detailList.get(0);
                                        Utils.nextVideo.position = 0;
                                    }
                                    break;
                                }
                                case Shuffle: {
                                    Random random = new Random();
                                    int preIndex = random.nextInt(size);
                                    int nextIndex = random.nextInt(size);
                                    Utils.preVideo = Utils.detailList.get(preIndex);
                                    Utils.preVideo.position = preIndex;
                                    Utils.nextVideo = Utils.detailList.get(nextIndex);
                                    Utils.nextVideo.position = nextIndex;
                                    break;
                                }
                                case KeepOrder:
                                case RepeatOne: {
                                    if (curIndex > 0) {
                                        Utils.preVideo = Utils.detailList.get(curIndex - 1);
                                        Utils.preVideo.position = curIndex - 1;
                                    } else {
                                        Utils.preVideo = null;
                                    }
                                    if (curIndex < size - 1) {
                                        Utils.nextVideo = Utils.detailList.get(curIndex + 1);
                                        Utils.nextVideo.position = curIndex + 1;
                                    } else {
                                        Utils.nextVideo = null;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            showPreButton(Utils.preVideo != null);
                            showNextButton(Utils.nextVideo != null);
                        }
                    }
                });

                // Extraction runs on this worker thread, so the Python parse and network work stay
                // off the UI thread.
                extractTimes = 0;       // reset the extraction retry counter
                extractVideo(media);
            }).start();
        });
    }

    public void play() {
        // Resumes from playerPosition through the full sync path. willPlay makes the next ready
        // event seek the speaker, and in local mode wannaPlay makes buffering start the player. At
        // less than full scale a brief play hint replaces the controller.
        runOnUiThread(() -> {
            if (hCatchSonosPlay != null)
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            if (hCheckSonosStatus != null)
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            if (hSwitchStream != null)
                hSwitchStream.removeCallbacks(mSwitchStream);
            if (hUpdateFromCast != null)
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);

            if (lYouTube.getCurScale() == 1) {
                vController.setVisibility(View.VISIBLE);
            } else {
                ivHint.setImageResource(R.mipmap.play);
                ivHint.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);
                vController.setVisibility(View.INVISIBLE);
            }
            ibPlay.setVisibility(View.INVISIBLE);
            pbPlayer.setVisibility(View.VISIBLE);
            willPlay = true;
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                wannaPlay = true;
                player.seekTo(playerPosition);
                hideAfterTimeout();
            } else {
                Utils.remoteMediaClient.seek(playerPosition, RemoteMediaClient.RESUME_STATE_PLAY);
            }
        });
    }

    public void pause() {
        // The speaker pause runs on its own thread while the video or receiver pauses. In cast
        // mode castReady is cleared so the next PLAYING status re-syncs with the speaker.
        runOnUiThread(() -> {
            new Thread(() -> {
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        controller.pause();
                    }
                }
            }).start();
            ibPlay.setVisibility(View.VISIBLE);
            if (lYouTube.getCurScale() == 1) {
                vController.setVisibility(View.VISIBLE);
            } else {
                ivHint.setImageResource(R.mipmap.pause);
                ivHint.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);
                vController.setVisibility(View.INVISIBLE);
            }
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                player.pause();
                hideAfterTimeout();
            } else {
                Utils.castReady = false;
                ignoreStopAnimating = false;
                Utils.remoteMediaClient.pause();
            }
        });
    }

    public void toggle() {
        runOnUiThread(() -> {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                if (player.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else {
                if (Utils.remoteMediaClient.isPlaying())
                    pause();
                else {
                    // In cast mode a position of 0 restarts the current video through playVideo,
                    // which extracts it again. Any other position resumes through play().
                    if (playerPosition == 0) {
                        playVideo(Utils.curVideo);
                    } else
                        play();
                }
            }
        });
    }

    public void resync() {
        runOnUiThread(() -> {
            // Pauses and immediately replays from the current position, which re-seeks the
            // speaker. In cast mode ignoreStopAnimating keeps the spinner through the pause.
            if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                player.pause();
            } else {
                Utils.castReady = false;
                ignoreStopAnimating = true;
                Utils.remoteMediaClient.pause();
            }
            ivHint.setImageResource(R.mipmap.resync_video_audio);
            ivHint.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);
            play();
        });
    }

    public void stopVideo() {
        player.stop();
    }

    public boolean isPlayerFullscreen() {
        // Fullscreen means the player is visible and its scale is exactly 1.
        return lYouTube.getVisibility() == View.VISIBLE && lYouTube.getCurScale() == 1;
    }

    public void selectInfo() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (infoFragment == null) {
            infoFragment = InfoFragment.newInstance();
        }
        ft.replace(R.id.container, infoFragment);
        ft.commitAllowingStateLoss();

        // The info tab is the menu item at index 0.
        MenuItem item = vBottomNav.getMenu().getItem(0);
        item.setChecked(true);
        nSelectedItem = item.getItemId();
    }

    public void updateBottomNavColor() {
        if (vBottomNav != null) {
            // Checked items are red in both themes; unchecked items are a lighter gray on dark and
            // a darker gray on light. The detail panel and its rows are refreshed to match.
            if (Utils.darkMode) {
                vBottomNav.setBackgroundColor(Color.rgb(22, 22, 22));
                int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
                int[] colors = {Color.rgb(122, 122, 122), Color.rgb(230, 33, 23)};
                ColorStateList csl = new ColorStateList(states, colors);
                vBottomNav.setItemTextColor(csl);
                vBottomNav.setItemIconTintList(csl);
            } else {
                vBottomNav.setBackgroundColor(Color.rgb(240, 240, 240));
                int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
                int[] colors = {Color.rgb(82, 82, 82), Color.rgb(230, 33, 23)};
                ColorStateList csl = new ColorStateList(states, colors);
                vBottomNav.setItemTextColor(csl);
                vBottomNav.setItemIconTintList(csl);
            }
            lYouTube.updateDetailBackground();
            detailListAdapter.updateData();
        }
    }

    public void showToast(int mid) {
        runOnUiThread(() -> {
            // Short toast with a red background and white centred text, posted to the UI thread so
            // any thread may call it.
            Toast toast = Toast.makeText(MainActivity.this, mid, Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setBackgroundColor(getResources().getColor(R.color.red));
            TextView text = view.findViewById(android.R.id.message);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setTextColor(getResources().getColor(R.color.white));
            toast.show();
        });
    }

    public void showToast(String message) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setBackgroundColor(getResources().getColor(R.color.red));
            TextView text = view.findViewById(android.R.id.message);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setTextColor(getResources().getColor(R.color.white));
            toast.show();
        });
    }

    public void showMessage(int mid) {
        runOnUiThread(() -> {
            // Short snackbar on the content view with a red background and white centred text,
            // also safe to call from worker threads through runOnUiThread.
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), mid, Snackbar.LENGTH_SHORT);
            View view = snackbar.getView();
            view.setBackgroundColor(getResources().getColor(R.color.red));
            TextView text = view.findViewById(R.id.snackbar_text);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        });
    }

    public void showMessage(String message) {
        runOnUiThread(() -> {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
            View view = snackbar.getView();
            view.setBackgroundColor(getResources().getColor(R.color.red));
            TextView text = view.findViewById(R.id.snackbar_text);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        });
    }

    public void showDetailLoading(boolean enable) {
        runOnUiThread(() -> {
            if (enable)
                pbDetail.setVisibility(View.VISIBLE);
            else
                pbDetail.setVisibility(View.GONE);
        });
    }

    public void addDetailList(List<Media> mList) {
        detailListAdapter.addItemList(mList);
    }

    public void showPreButton(boolean enable) {
        // INVISIBLE keeps the button's space, so the controls do not shift when a neighbour is
        // missing.
        runOnUiThread(() -> {
            if (enable)
                ibPre.setVisibility(View.VISIBLE);
            else
                ibPre.setVisibility(View.INVISIBLE);
        });
    }

    public void showNextButton(boolean enable) {
        runOnUiThread(() -> {
            if (enable)
                ibNext.setVisibility(View.VISIBLE);
            else
                ibNext.setVisibility(View.INVISIBLE);
        });
    }

    public void updateControllerButton() {
        if (searchFragment != null)
            searchFragment.updateControllerButton();
    }

    private void applyBottomNavFont() {
        // Walks the bottom bar's children to find its menu view. In each item, the views found by
        // the smallLabel and largeLabel ids get the regular and semi-bold typefaces.
        for (int i = 0; i < vBottomNav.getChildCount(); i++) {
            final View v = vBottomNav.getChildAt(i);
            if (v instanceof BottomNavigationMenuView) {
                BottomNavigationMenuView vMenu = (BottomNavigationMenuView) v;
                for (int j = 0; j < vMenu.getChildCount(); j++) {
                    View vChild = vMenu.getChildAt(j);
                    final View vSmallLabel = vChild.findViewById(R.id.smallLabel);
                    if (vSmallLabel instanceof TextView) {
                        ((TextView) vSmallLabel).setTypeface(Utils.regularPanton);
                    }
                    final View vLargeLabel = vChild.findViewById(R.id.largeLabel);
                    if (vLargeLabel instanceof TextView) {
                        ((TextView) vLargeLabel).setTypeface(Utils.semiBoldPanton);
                    }
                }
            }
        }
    }

    private int getProgressValue(long pos) {
        // Milliseconds to slider units. For example, 50000 ms of 200000 ms gives 250, and a zero
        // duration gives 0.
        if (playerDuration == 0) return 0;
        return (int) ((double) pos / playerDuration * PROGRESS_BAR_MAX);
    }

    private int getPositionValue(int progress) {
        // Slider units to milliseconds. For example, 250 of 1000 on 200000 ms gives 50000, and a
        // zero duration gives 0.
        if (playerDuration == 0) return 0;
        return (int) ((double) progress / PROGRESS_BAR_MAX * playerDuration);
    }

    private void extractVideo(Media video) {
        if (hCatchSonosPlay != null)
            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if (hCheckSonosStatus != null)
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if (hSwitchStream != null)
            hSwitchStream.removeCallbacks(mSwitchStream);
        if (hUpdateFromCast != null)
            hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        // Runs the Python module's parse_url on the watch URL, reads the result as JSON, and lets
        // YouTubeExtractor turn it into a map of stream URLs by key. A JSON failure or a null map
        // goes to extractVideoAgain.
        Python python = Python.getInstance();
        PyObject urlParser = python.getModule("urlparser");
        PyObject parseUrl = urlParser.get("parse_url");
        if (video != null && parseUrl != null) {
            String url = Utils.youtubeUrl + "watch?v=" + video.mediaId;
            PyObject parseResult = parseUrl.call(url);
            try {
                //response data
                JSONObject response = new JSONObject(parseResult.toString());
                Map<String, String> strAllUrls = YouTubeExtractor.extract(response);

                if (strAllUrls != null) {
                    if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                        // In local mode, preference 0 or running in the background uses the fixed
                        // order b720, b360, b144. Otherwise the tiers run from high to low. p1080
                        // is tried only under the existing comment's rule, and each lower tier
                        // only if the preference allows it.
                        if (Utils.preferredMediaType == 0 || Utils.isBackground) {
                            Utils.videoStreamUrl = strAllUrls.get("b720");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b360");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b144");
                        } else {
                            // p1080 is considered only with preference 720 and a video shorter
                            // than 600 seconds.
                            if (Utils.preferredMediaType == 720 && Utils.secFromDuration(video.duration) < 600)
                                Utils.videoStreamUrl = strAllUrls.get("p1080");
                            if (Utils.videoStreamUrl == null && Utils.preferredMediaType == 720) {
                                Utils.videoStreamUrl = strAllUrls.get("p720");
                                if (Utils.videoStreamUrl == null)
                                    Utils.videoStreamUrl = strAllUrls.get("b720");
                            }
                            // For example, preference 480 in the foreground skips p1080 and p720,
                            // tries p480, then p360 and b360, then p240, and finally p144 and
                            // b144.
                            if (Utils.videoStreamUrl == null && Utils.preferredMediaType >= 480)
                                Utils.videoStreamUrl = strAllUrls.get("p480");
                            if (Utils.videoStreamUrl == null && Utils.preferredMediaType >= 360) {
                                Utils.videoStreamUrl = strAllUrls.get("p360");
                                if (Utils.videoStreamUrl == null)
                                    Utils.videoStreamUrl = strAllUrls.get("b360");
                            }
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("p240");
                            if (Utils.videoStreamUrl == null) {
                                Utils.videoStreamUrl = strAllUrls.get("p144");
                                if (Utils.videoStreamUrl == null)
                                    Utils.videoStreamUrl = strAllUrls.get("b144");
                            }
                        }
                    } else {
                        // In cast mode, preference 0 counts like 720, so every tier from p1080
                        // down is tried in order.
                        if (Utils.preferredMediaType == 0 || Utils.preferredMediaType == 720)
                            Utils.videoStreamUrl = strAllUrls.get("p1080");
                        if (Utils.videoStreamUrl == null && (Utils.preferredMediaType == 0 || Utils.preferredMediaType == 720)) {
                            Utils.videoStreamUrl = strAllUrls.get("p720");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b720");
                        }
                        if (Utils.videoStreamUrl == null && (Utils.preferredMediaType == 0 || Utils.preferredMediaType >= 480))
                            Utils.videoStreamUrl = strAllUrls.get("p480");
                        if (Utils.videoStreamUrl == null && (Utils.preferredMediaType == 0 || Utils.preferredMediaType >= 360)) {
                            Utils.videoStreamUrl = strAllUrls.get("p360");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b360");
                        }
                        if (Utils.videoStreamUrl == null)
                            Utils.videoStreamUrl = strAllUrls.get("p240");
                        if (Utils.videoStreamUrl == null) {
                            Utils.videoStreamUrl = strAllUrls.get("p144");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b144");
                        }
                    }

                    // The audio URL comes from its own order: b360, b720, b180, b144. The same URL
                    // becomes the optional stream used by the fallback paths.
                    Utils.audioStreamUrl = strAllUrls.get("b360");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b720");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b180");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b144");

                    Utils.optionalVideoStreamUrl = Utils.audioStreamUrl;

                    // Both a video and an audio URL are needed. Without either, neither the
                    // speaker nor the player is given a source.
                    if (Utils.videoStreamUrl != null && Utils.audioStreamUrl != null) {
                        Uri uri = Uri.parse(Utils.videoStreamUrl);
                        if (uri != null) {
                            String title = Utils.convertTitle(video.title);
                            Utils.imgStreamUrl = video.imgURL;
                            // An empty or missing image URL falls back to the shared fallback
                            // image.
                            if (Utils.imgStreamUrl == null || Utils.imgStreamUrl.equals(""))
                                Utils.imgStreamUrl = Utils.fallbackImageUrl;

                            // The speaker fetches audio and artwork by media id from this device's
                            // IP and port, under .mp4 and .jpg names.
                            Utils.curAudioHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + video.mediaId + ".mp4";
                            Utils.curImageHttpPath = "http://" + Utils.ip + ":" + Utils.Port + "/" + video.mediaId + ".jpg";
                            // The DIDL-Lite metadata is built already entity-escaped (&lt; &gt;
                            // &quot;). The title and both paths are concatenated in as given, with
                            // no escaping here.
                            Utils.curAudioMeta = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp4:*&quot;&gt;" +
                                    Utils.curAudioHttpPath +
                                    "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;" +
                                    title +
                                    "&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" +
                                    Utils.curImageHttpPath +
                                    "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null) {
                                        // The speaker is initialized off the UI thread. A null
                                        // result is retried through extractVideoAgain.
                                        String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                        runOnUiThread(() -> {
                                            if (result != null) {
                                                // A replayed video moves to the front of the
                                                // history. A new one is added at the front, and when
                                                // the list is at nPHLimit the last entry is dropped
                                                // first. The list is saved joined by the separator
                                                // shown.
                                                if (Utils.playHistories.contains(video.mediaId)) {
                                                    Utils.playHistories.remove(video.mediaId);
                                                } else {
                                                    if (Utils.playHistories.size() >= Utils.nPHLimit)
                                                        Utils.playHistories.remove(Utils.playHistories.size() - 1);
                                                }
                                                Utils.playHistories.add(0, video.mediaId);
                                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                editor.putString(getString(R.string.key_playback_history), TextUtils.join("®", Utils.playHistories));
                                                editor.apply();

                                                // willPlay is armed before the source is set, so the
                                                // ready event that follows seeks the speaker. In
                                                // cast mode the receiver is also loaded from
                                                // position 0.
                                                willPlay = true;
                                                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                                    player.setSource(uri, true);
                                                } else {
                                                    player.setSource(uri, false);
                                                    program.loadCastVideo(this, video, 0);
                                                }
                                                ibReplay.setEnabled(true);
                                            } else {
                                                extractVideoAgain(video, getString(R.string.error_7), true);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                } else {
                    extractVideoAgain(video, getString(R.string.error_8), true);
                }
            } catch (JSONException e) {
                extractVideoAgain(video, e.getLocalizedMessage(), false);
            }
        }
    }

    private void extractVideoAgain(Media media, String msg, boolean isStatusCode) {
        runOnUiThread(() -> {
            // Retries while extractTimes is below 2, or for as long as a related-video fetch is
            // still running. For example, counts 0 and 1 retry and raise it, and 2 gives up
            // through skipError.
            if(extractTimes < 2 || (Utils.selListMode == Utils.ListMode.Related && YouTube.fetchingRelated)) {
                new Thread(() -> {
                    extractTimes++;
                    extractVideo(media);
                }).start();
            } else {
                skipError(msg, isStatusCode);
            }
        });
    }

    private void skipError(String msg, boolean isStatusCode) {
        // Rewinds the current item and arms willPlay and wannaPlay, then decides whether to move
        // on. RepeatOne and the modes with nothing next show an error dialog, while Related
        // autoplay and modes with a next video show a short message and play the next one.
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
                    // In Related autoplay with no next video and no related videos, only the
                    // message is shown and nothing else starts.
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

    private void handleMediaReadError(String msg, boolean isStatusCode, boolean skipVideo) {
        runOnUiThread(() -> {
            // skipVideo shows only a snackbar. Otherwise a null message marks reviewed and shows
            // the generic dialog, a status message is shown as given, and any other message is
            // replaced by a fixed text. Every dialog's OK dismisses the player.
            if(skipVideo) {
                // Like the status check, canReviewMax moves to canReview + 22 only when it is
                // below 52.
                if (Utils.canReviewMax < 52)
                    Utils.canReviewMax = Utils.canReview + 22;
                showMessage(R.string.skip_media_error);
            } else
                if(msg == null) {
                    Utils.reviewed = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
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

    private void replayVideo() {
        runOnUiThread(() -> {
            // Restarts the current streams from 0 without extracting them again. The speaker is
            // stopped and re-initialized on a worker thread, and on success willPlay is set and
            // the saved video URL is loaded, also into the receiver in cast mode.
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
                Utils.castReady = false;
                ignoreStopAnimating = true;
                Utils.remoteMediaClient.pause();
            }
            playerPosition = 0;
            sbProgress.setProgress((int) playerPosition);
            tvPosition.setText(Utils.formatTime(playerPosition, false));
            new Thread(() -> {
                if(Utils.curUUID != null) {
                    SonosController selController = Utils.allControllers.get(Utils.curUUID);
                    if (selController != null) {
                        selController.stop();
                        String result = selController.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                        runOnUiThread(() -> {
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
                                // If the speaker cannot be re-initialized, reviewed is marked and
                                // saved, and a dialog that cannot be cancelled dismisses the
                                // player.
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
            hideAfterTimeout();
        });
    }

    private void showController() {
        runOnUiThread(() -> {
            // Acts only at full scale. The advanced-sync buttons show only while the current
            // output is playing with that option enabled, and the play button stays hidden while
            // the spinner is visible.
            if (lYouTube.getCurScale() == 1.0f) {
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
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
            // Hiding also removes a pending auto-hide, so a later showController does not get
            // hidden early by an old timer.
            if (vController.getVisibility() == View.VISIBLE) {
                vController.setVisibility(View.INVISIBLE);
                vController.removeCallbacks(mHideController);
            }
        });
    }

    private void hideAfterTimeout() {
        runOnUiThread(() -> {
            // Restarts the auto-hide timer, in local mode only. The remove before postDelayed
            // keeps a single pending hide.
            if(Utils.playbackMode == Utils.PlaybackMode.Local) {
                vController.removeCallbacks(mHideController);
                vController.postDelayed(mHideController, CONTROLLER_SHOW_TIMEOUT);
            }
        });
    }

    /**
     * Chromecast initialize
     * @param castSession CastSession
     */
    private void onApplicationConnected(CastSession castSession) {
        // Switches to cast mode. Only the first connection, while no client is set, wires the
        // listener, hides the local player and cancels the polls. One second later the backdrop
        // image is swapped, and LoadCastVideoThread is started with this activity.
        runOnUiThread(() -> {
            Utils.playbackMode = Utils.PlaybackMode.Cast;
            if(Utils.remoteMediaClient == null) {
                mCastSession = castSession;
                Utils.remoteMediaClient = mCastSession.getRemoteMediaClient();
                Utils.remoteMediaClient.addListener(MainActivity.this);
                player.setVisibility(View.INVISIBLE);
                ivCast.setVisibility(View.VISIBLE);
                ivCastTV.setVisibility(View.VISIBLE);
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
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {}
                    runOnUiThread(() -> ivCast.setImageResource(R.drawable.cast_bk));
                }).start();
                new LoadCastVideoThread(this).start();
            }
        });
    }

    /**
     * Chromecast disconnect
     */
    private void onApplicationDisconnected() {
        // Returns to local mode. If a client was set, its listener is removed, the receiver
        // stopped and the client cleared, the local player is shown again, the polls are cancelled
        // and the speaker is stopped.
        runOnUiThread(() -> {
            Utils.playbackMode = Utils.PlaybackMode.Local;
            if(Utils.remoteMediaClient != null) {
                Utils.remoteMediaClient.removeListener(MainActivity.this);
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
     * The remaining listener methods are required by the implemented interfaces and do nothing
     * here.
     */
    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onCastStateChanged(int newState) {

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
    public void onSessionResuming(CastSession castSession, String sessionId) {

    }

    @Override
    public void onSessionStarting(CastSession castSession) {

    }

    @Override
    public void onSessionSuspended(CastSession castSession, int errorCode) {

    }
}
