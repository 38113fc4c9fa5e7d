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

/**
 * Main screen. It receives YouTube layout callbacks, video player callbacks, and cast session,
 * media and cast state events, and it keeps the local player and cast client started in step with
 * the speaker.
 */
public class MainActivity extends AppCompatActivity
        implements YouTubeLayout.Callback,
                   VideoCallback,
                   SessionManagerListener<CastSession>,
                   RemoteMediaClient.Listener,
                   CastStateListener {

    private static final int    BUFFER_EDGE = 10000;
    /**
     * Milliseconds between speaker status polls. At 200 ms that is up to five status queries a
     * second while waiting for playback.
     */
    private static final int    CATCH_SONOS_PLAY_INTERVAL = 200;
    private static final int    CHECK_SONOS_STATUS_DELAY = 10000;
    private static final int    CHECK_SONOS_STATUS_INTERVAL = 5000;
    private static final int    CONTROLLER_SHOW_TIMEOUT = 5000;
    private static final int    PROGRESS_BAR_MAX = 1000;
    private static final int    SWITCH_STREAM_DELAY = 60000;
    private static final int    UPDATE_CAST_INTERVAL = 1000;

    private static BillingProcessor bp          = null;
    private static int          index = -1;
    private static int          top = -1;
    private int                 brightness;
    private DetailListAdapter   detailListAdapter;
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
    private CastContext         mCastContext;
    private CastSession         mCastSession;
    private SessionManager      mSessionManager;
    private int                 nSelectedItem;
    private ProgressBar         pbDetail;
    private ProgressBar         pbPlayer;
    Program                     program;
    private RangeSeekBar        rsbVolume;
    private SeekBar             sbProgress;
    private TextView            tvDuration;
    private TextView            tvPosition;
    private TextView            tvTitle;
    private BottomNavigationView vBottomNav;
    private View                vController;
    public VideoPlayer          player          = null;
    private SonosRegistryListener sonosRegistryListener = null;

    private boolean             autoTimeSlider  = true;
    private int                 lastBufferTime  = 0;
    long                        playerPosition  = 0;
    private long                playerDuration  = 0;
    private List<Media>         relatedVideos   = new ArrayList<>();
    private boolean             willPlay = false;
    private boolean             wannaPlay = false;

    private Handler             hSwitchStream = new Handler();
    private Handler             hCatchSonosPlay = new Handler();
    private Handler             hCheckSonosStatus = new Handler();
    private Handler             hUpdateFromCast = new Handler();

    private InfoFragment        infoFragment = null;
    private SearchFragment      searchFragment = null;
    private LibraryFragment     libraryFragment = null;
    private SettingsFragment    settingsFragment = null;
    private WebFragment         webFragment = null;

    private LinearLayoutManager itemListLayoutManager = null;

    private int                 extractTimes = 0;
    private boolean             bRingedCalled = false;
    private boolean             bPausedCall = false;
    boolean                     initRemoteConnected = false;
    private boolean             ignoreStopAnimating = false;
    public YouTubeLayout        lYouTube = null;
    private ImageLoader         imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    // Switches to the optional video stream when nothing has buffered yet
    private final Runnable mSwitchStream = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(() -> {

                // Switching happens only when nothing has buffered yet (lastBufferTime is 0) and
                // an alternative URL exists that differs from the current one. Comparing the two
                // keeps the same stream from being reloaded.
                if (lastBufferTime == 0 && Utils.optionalVideoStreamUrl != null
                        && !Utils.optionalVideoStreamUrl.equals(Utils.videoStreamUrl)) {

                    // All pending runnables are cancelled before stopping, so no poll, status
                    // check or cast update fires against the stopped player while the speaker is
                    // reinitialised.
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
                    // Controller calls run on their own thread. Every view or player change is
                    // posted back with runOnUiThread.
                    new Thread(() -> {
                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            // With no controller for the current UUID nothing is restarted, and
                            // willPlay stays false.
                            if (controller != null) {
                                controller.stop();

                                //switch to optional stream
                                String playbackURI = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                runOnUiThread(() -> {
                                    // A null playback URI from initialize means the speaker could
                                    // not take the audio stream, so the error dialog is shown
                                    // instead of restarting.
                                    if (playbackURI != null) {
                                        willPlay = true;
                                        // Local mode passes true to setSource. Cast mode passes
                                        // false and reloads the cast video from position 0.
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
                                        Utils.reviewed = true;
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        // The key is key_review with appVer appended, so the flag
                                        // is stored per app version.
                                        editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                        editor.apply();

                                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                        // Content text is gray 155 on the dark theme and gray 100
                                        // on the light theme.
                                        int gray = Utils.darkMode ? 155 : 100;
                                        int contentColor = Color.rgb(gray, gray, gray);
                                        // With autoDismiss and cancelable both false, the dialog
                                        // closes only through the OK handler, which also dismisses
                                        // the YouTube layout.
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
        @Override
        public void run() {
            runOnUiThread(() -> {

                // The local branch polls only while the local player is not playing.
                if (Utils.playbackMode == Utils.PlaybackMode.Local && !player.isPlaying()) {
                    new Thread(() -> {

                        // If there is no current UUID or no controller for it, the thread ends
                        // without reposting, and polling stops until something posts this runnable
                        // again.
                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null) {
                                String playbackStatus = controller.getPlaybackStatus();
                                runOnUiThread(() -> {
                                    // isPlaying is checked again here on the UI thread because the
                                    // player may have started while the status query ran. The
                                    // status must equal the literal "PLAYING".
                                    if (!player.isPlaying() && playbackStatus.equals("PLAYING")) {
                                        // videoDelay is in seconds and is scaled to milliseconds,
                                        // so 1.5 waits 1500 ms after the speaker reports PLAYING
                                        // before the local video starts.
                                        new Handler().postDelayed(() -> player.start(false), (long) (Utils.videoDelay * 1000));
                                        // Once playback is caught, both the poll and the pending
                                        // stream switch are cancelled, so the switch cannot stop a
                                        // stream that has already started.
                                        if (hCatchSonosPlay != null) {
                                            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                                        }
                                        if (hSwitchStream != null) {
                                            hSwitchStream.removeCallbacks(mSwitchStream);
                                        }

                                        pbPlayer.setVisibility(View.GONE);
                                        ibPlay.setImageResource(R.mipmap.pause);
                                        // The play button is shown only while the controller
                                        // overlay is visible. INVISIBLE keeps its layout space.
                                        if (vController.getVisibility() == View.VISIBLE) {
                                            ibPlay.setVisibility(View.VISIBLE);

                                        } else {
                                            ibPlay.setVisibility(View.INVISIBLE);
                                        }

                                        // Seeking and resync are enabled only after the speaker
                                        // has been seen playing.
                                        sbProgress.setEnabled(true);
                                        ibResync.setEnabled(true);

                                        // canReview counts confirmed playback starts, and only
                                        // while activated and not yet reviewed.
                                        if (Utils.activated && !Utils.reviewed) {
                                            Utils.canReview++;
                                        }

                                    } else if (hCatchSonosPlay != null) {
                                        // Removing before posting keeps at most one poll pending,
                                        // at CATCH_SONOS_PLAY_INTERVAL apart.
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
                                        // The stream position is read once, before the delayed
                                        // play is scheduled, and that value is used in the delay.
                                        long streamPosition = Utils.remoteMediaClient.getApproximateStreamPosition();
                                        // The delay is streamPosition - playerPosition +
                                        // videoDelay * 1000, in milliseconds. For example, a
                                        // stream position of 12000, a playerPosition of 11500 and
                                        // a videoDelay of 0.5 give 500 + 500 = 1000 ms. A negative
                                        // sum makes play() run as soon as the looper reaches it.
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
                    // This also runs when the local player or cast client is already playing, so
                    // polling goes on. Only a branch that sees PLAYING cancels it.
                    hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
                    hCatchSonosPlay.postDelayed(mCatchSonosPlay, CATCH_SONOS_PLAY_INTERVAL);
                }
            });
        }
    };
}
