package mitetec.sonostube.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.RangeSeekBar;
import mitetec.sonostube.Fragment.InfoFragment;
import mitetec.sonostube.Fragment.LibraryFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.WebFragment;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Sonos.SonosRegistryListener;
import mitetec.sonostube.Utils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

/**
 * Main screen that hosts the bottom-navigation fragments and the draggable video player, and
 * routes playback and volume to local playback, a Google Cast session or a Sonos speaker.
 */
public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback, SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    public VideoPlayer player = null;
    private SonosRegistryListener sonosRegistryListener = null;
    private Intent httpServiceIntent;
    private PhoneStateListener phoneStateListener;
    private int nSelectedItem;

    // Sonos
    private Handler hSwitchStream = new Handler(), hCatchSonosPlay = new Handler(), hCheckSonosStatus = new Handler(), hUpdateFromCast = new Handler();

    // Google Cast
    private CastContext mCastContext;
    private CastSession mCastSession;
    private SessionManager mSessionManager;

    // Billing
    private static BillingProcessor bp;

    // Fragments
    private InfoFragment infoFragment = null;
    private SearchFragment searchFragment = null;
    private LibraryFragment libraryFragment = null;
    private WebFragment webFragment = null;

    // UI elements
    private BottomNavigationView vBottomNav;
    private ProgressBar pbPlayer;
    private View vController;
    private TextView tvTitle;
    private ImageButton ibBackward, ibPlay, ibReplay, ibFullscreen, ibResync, ibOrder, ibVolume;
    private RangeSeekBar rsbVolume;
    private ImageView ivHint;

    private LinearLayoutManager itemListLayoutManager = null;

    public YouTubeLayout lYouTube = null;

    // Saved scroll position
    private static int index = -1, top = -1;

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent newKeyEvent) {
        // The Cast framework gets the key event first. The normal dispatch runs only when there is
        // no CastContext or Cast did not consume the event.
        return (mCastContext != null && mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(newKeyEvent)) || super.dispatchKeyEvent(newKeyEvent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.isBackground = false;

        if (mCastContext != null) {
            // These registrations are undone in onPause, so callbacks arrive only while the
            // activity is in the foreground.
            mCastContext.addCastStateListener(this);

            mCastContext.getSessionManager().addSessionManagerListener(
                    this, CastSession.class);
        }

        // A saved position assumes itemListLayoutManager has been assigned by the time the
        // activity resumes.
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
        // Created lazily so isOpen() can be asked even before the web page was ever shown.
        if (webFragment == null)
            webFragment = WebFragment.newInstance();

        // Back goes through these steps in order: web history, then the web screen back to the
        // library, then closing search, then the tab at menu position 1, and only then to the
        // background.
        if (webFragment.isOpen()) {
            if (webFragment.isHomePage()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (libraryFragment == null)
                    libraryFragment = LibraryFragment.newInstance();
                ft.replace(R.id.container, libraryFragment);
                ft.commitAllowingStateLoss();

                // The navigation bar is shown again when leaving the web screen.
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
                // The menu item at index 1 acts as the home tab for back navigation.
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
                    // On the home tab, back sends the task to the background instead of finishing
                    // the activity.
                    moveTaskToBack(true);

                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The title is shown only in landscape, and the fullscreen button shows the icon for
        // leaving fullscreen there.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        // Lets the player layout re-measure itself for the new orientation.
        lYouTube.update();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop Sonos discovery and the HTTP service, stop listening for phone
        // state, then stop remote Cast playback and end the Cast session with casting stopped.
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

        // Playback is switched back to local, so no later code still targets a Cast receiver.
        Utils.playbackMode = Utils.PlaybackMode.Local;

        // The Sonos stop call runs on a worker thread so the UI thread does not wait on the
        // speaker.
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
        if (requestCode == 42 && resultCode == RESULT_OK) {
            // The result for request code 42 is handled as voice search. Only the first
            // recognition result is used, and a missing, empty or blank-list result is ignored.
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
            // The billing processor gets every other result first. The default handling runs only
            // if billing does not claim it.
            if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);

            if (infoFragment == null)
                infoFragment = InfoFragment.newInstance();

            // InfoFragment also receives every result that is not voice search, whether billing
            // handled it or not.
            infoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                // Volume keys drive the Sonos speaker only when one is selected, controllers are
                // known and the player is visible. The key is consumed in every case, so the
                // phone's own volume never changes here.
                if (Utils.curUUID != null &&
                        !Utils.allControllers.isEmpty() &&
                        lYouTube.getVisibility() == View.VISIBLE) {
                    ivHint.setImageResource(R.mipmap.volume_up);
                    ivHint.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);

                    // The controls are revealed only while the player is at full scale.
                    if (lYouTube.getCurScale() == 1)
                        showController();

                    // An unknown cached volume starts at 0 and is not raised on this press. A
                    // known one goes up by 5 and is capped, for example 97 -> 102 -> 100.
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
                            // The cache and UI update only when setVolume returns non-null, so a
                            // failed call leaves the old value shown.
                            if (controller.setVolume(volume) != null)
                                runOnUiThread(() -> {
                                    Utils.volumes.put(Utils.curUUID, volume);

                                    Boolean mute = Utils.mutes.get(Utils.curUUID);
                                    if (mute == null) mute = false;

                                    rsbVolume.setProgress(volume);
                                    // Icon rule: mute takes precedence, then 0 shows no volume,
                                    // 1-21 low, 22-51 medium and 52 or more high.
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

                            // Grouped speakers are set to the same absolute volume, not moved by
                            // the same step. Their cache entries are written from this worker
                            // thread.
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

                    // An unknown volume is treated as 0, and the result is clamped at 0. For
                    // example 3 -> -2 -> 0.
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
                // When not fullscreen, this case falls through to the default handling on purpose.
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
            if (vController.getVisibility() == View.VISIBLE) {
                // Tapping hides the controls only in local mode. In Cast mode they stay on screen.
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    ibPlay.setVisibility(View.INVISIBLE);
                    vController.setVisibility(View.INVISIBLE);
                }
            }
            else {
                showController();

                if (ibBackward.getVisibility() == View.VISIBLE
                        && !Utils.advancedSyncTVShown) {
                    // The advanced-sync tip waits 500 ms after the controls appear. It is shown
                    // until dismissed once, and the dismissal is saved in shared preferences.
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
        // Dragging the player hides the controls.
        hideController();
    }

    @Override
    public void onVideoMin() {
        // Minimising releases any orientation lock, so the user's rotation setting applies again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        // WRAP_CONTENT restores the bottom navigation that onVideoMax collapsed to zero height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.setLayoutParams(params);

        Handler handler = new Handler();
        // The play button is hidden after a 500 ms delay.
        handler.postDelayed(() -> ibPlay.setVisibility(View.INVISIBLE), 500);
    }

    @Override
    public void onVideoMax() {
        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        // Zero height hides the bottom navigation while keeping it in the layout, and onVideoMin
        // restores it.
        params.height = 0;
        vBottomNav.setLayoutParams(params);

        // The speaker's volume and mute state are read on a worker thread and cached before the UI
        // is updated.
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

        // The 500 ms delay checks the player's scale again, so nothing is shown if the player did
        // not stay maximised.
        new Handler().postDelayed(() -> {
            if (lYouTube.getCurScale() == 1f) {
                // In Cast mode the controls are always shown. The play button stays hidden while
                // the progress bar is visible.
                if (Utils.playbackMode == Utils.PlaybackMode.Cast) {
                    vController.setVisibility(View.VISIBLE);

                    if (pbPlayer.getVisibility() == View.VISIBLE)
                        ibPlay.setVisibility(View.INVISIBLE);
                    else
                        ibPlay.setVisibility(View.VISIBLE);
                }

                // Each first-use tip shows until it is dismissed once. The dismissal is saved
                // under its own preference key, so several tips can be open at the same time.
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
        // Closing the player also releases any orientation lock and restores the navigation bar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.setLayoutParams(params);

        // Pending runnables are removed before the shared video and stream state is cleared, so
        // none of them runs against the nulled fields.
        if (hCatchSonosPlay != null)
            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);

        if (hCheckSonosStatus != null)
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);

        if (hSwitchStream != null)
            hSwitchStream.removeCallbacks(mSwitchStream);

        if (hUpdateFromCast != null)
            hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        // All current and next video and stream URLs are cleared, so the next video starts with no
        // stale stream.
        Utils.curVideo = null;
        Utils.nextVideo = null;
        Utils.videoStreamUrl = null;
        Utils.optionalVideoStreamUrl = null;
        Utils.audioStreamUrl = null;
        Utils.imgStreamUrl = null;

        player.stop();

        if (Utils.remoteMediaClient != null)
            Utils.remoteMediaClient.stop();

        // The Sonos stop call runs on a worker thread. Local and Cast playback are stopped
        // directly above.
        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null)
                    controller.stop();
            }
        }).start();

        // Play order goes back to keep-order, and the button icon is kept in step with it.
        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        ibOrder.setImageResource(R.mipmap.keep_order);
    }
}
