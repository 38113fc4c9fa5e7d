package mitetec.sonostube.Activity;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import mitetec.sonostube.Fragment.InfoFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Media.DetailListAdapter;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTubeExtractor;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Program;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback,
        SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    public VideoPlayer player = null;
    long playerPosition = 0;
    private long playerDuration = 0;
    private boolean willPlay = false;
    private boolean wannaPlay = false;
    /**
     * The handlers are created with the activity, so their callbacks run on the main thread.
     */
    private Handler hSwitchStream = new Handler(), hCatchSonosPlay = new Handler(), hCheckSonosStatus = new Handler(),
            hUpdateFromCast = new Handler();
    private View vController;
    private ImageView ivHint;
    private ProgressBar pbDetail, pbPlayer;
    private ImageButton ibPlay;
    private ImageButton ibReplay;
    private ImageButton ibPre;
    private ImageButton ibNext;
    private InfoFragment infoFragment = null;
    private BottomNavigationView vBottomNav;
    private SearchFragment searchFragment = null;
    private int nSelectedItem;
    private DetailListAdapter detailListAdapter;
    public YouTubeLayout lYouTube = null;
    Program program;
    private boolean ignoreStopAnimating = false;

    /**
     * Resumes from playerPosition rather than from the player's own position. All four pending
     * handler callbacks are cancelled first so a queued status check cannot undo the resume.
     */
    public void play() {
        runOnUiThread(() -> {
            if (hCatchSonosPlay != null)
                hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
            if (hCheckSonosStatus != null)
                hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
            if (hSwitchStream != null)
                hSwitchStream.removeCallbacks(mSwitchStream);
            if (hUpdateFromCast != null)
                hUpdateFromCast.removeCallbacks(mUpdateFromCast);

            // At full scale (1) the controller stays visible. Otherwise a play hint flashes for
            // 1000 ms and the controller is hidden.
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
                // RemoteMediaClient.seek takes milliseconds, so playerPosition is in milliseconds.
                // RESUME_STATE_PLAY makes the seek resume playback.
                Utils.remoteMediaClient.seek(playerPosition, RemoteMediaClient.RESUME_STATE_PLAY);
            }
        });
    }

    /**
     * The Sonos pause is a network call, so it runs on its own thread and the UI updates do not
     * wait for it.
     */
    public void pause() {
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
                // castReady is cleared on every cast pause. ignoreStopAnimating is reset to false
                // here, whereas resync sets it to true, so the two kinds of pause can be told
                // apart.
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
                    // On cast with playerPosition 0, the current video is loaded again through
                    // playVideo instead of resuming.
                    if (playerPosition == 0) {
                        playVideo(Utils.curVideo);
                    } else
                        play();
                }
            }
        });
    }

    /**
     * Pauses and then calls play(), which seeks back to playerPosition, realigning picture and
     * sound.
     */
    public void resync() {
        runOnUiThread(() -> {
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

    /**
     * Full screen means the layout is visible and at scale 1.
     */
    public boolean isPlayerFullscreen() {
        return lYouTube.getVisibility() == View.VISIBLE && lYouTube.getCurScale() == 1;
    }

    public void selectInfo() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is created once and reused on later selections.
        if (infoFragment == null) {
            infoFragment = InfoFragment.newInstance();
        }
        ft.replace(R.id.container, infoFragment);
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // transaction may then be lost on restore.
        ft.commitAllowingStateLoss();

        MenuItem item = vBottomNav.getMenu().getItem(0);
        item.setChecked(true);
        nSelectedItem = item.getItemId();
    }


    public void updateBottomNavColor() {
        if (vBottomNav != null) {
            if (Utils.darkMode) {
                vBottomNav.setBackgroundColor(Color.rgb(22, 22, 22));
                // The unchecked state is listed first because a ColorStateList uses the first
                // matching entry. The checked colour is the same red in both themes.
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
            // lYouTube and detailListAdapter are assumed non-null whenever vBottomNav is set.
            lYouTube.updateDetailBackground();
            detailListAdapter.updateData();
        }
    }

    /**
     * The int overload takes a string resource id. Both overloads post to the UI thread, so they
     * may be called from any thread.
     */
    public void showToast(int mid) {
        runOnUiThread(() -> {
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
            // Anchored to the content root so it shows over whichever fragment is active.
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

    /**
     * Unlike the show methods, this is not posted to the UI thread, so it runs on the caller's
     * thread.
     */
    public void addDetailList(List<Media> mList) {
        detailListAdapter.addItemList(mList);
    }

    public void showPreButton(boolean enable) {
        runOnUiThread(() -> {
            // INVISIBLE rather than GONE keeps the button's space so the other controls do not
            // shift.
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

    /**
     * Looks up the Material library's smallLabel and largeLabel views inside each item. Labels
     * that are not TextViews are skipped.
     */
    private void applyBottomNavFont() {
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

    /**
     * Progress is on a 0..1000 scale. With playerDuration 120000, pos 30000 gives 250. A zero
     * duration returns 0 instead of dividing by zero.
     */
    private int getProgressValue(long pos) {
        if (playerDuration == 0) return 0;
        return (int) ((double) pos / playerDuration * 1000);
    }

    /**
     * Inverse of getProgressValue: progress 250 with playerDuration 120000 gives 30000. Both
     * conversions truncate, so a round trip can come back slightly lower.
     */
    private int getPositionValue(int progress) {
        if (playerDuration == 0) return 0;
        return (int) ((double) progress / 1000 * playerDuration);
    }

    /**
     * Resolves stream URLs for the video through the Python "urlparser" module, hands the audio
     * path to the current Sonos controller, and starts playback only once that controller accepts
     * it. Does nothing when video is null or parse_url is missing.
     */
    private void extractVideo(Media video) {
        // Pending Sonos and cast callbacks are dropped first so none of them acts on the previous
        // video while the new one loads.
        if (hCatchSonosPlay != null)
            hCatchSonosPlay.removeCallbacks(mCatchSonosPlay);
        if (hCheckSonosStatus != null)
            hCheckSonosStatus.removeCallbacks(mCheckSonosStatus);
        if (hSwitchStream != null)
            hSwitchStream.removeCallbacks(mSwitchStream);
        if (hUpdateFromCast != null)
            hUpdateFromCast.removeCallbacks(mUpdateFromCast);

        Python instPy = Python.getInstance();
        PyObject pObjSC = instPy.getModule("urlparser");
        PyObject pObjSCFunc = pObjSC.get("parse_url");
        if (video != null && pObjSCFunc != null) {
            String url = "https://www.youtube.com/watch?v=" + video.mediaId;
            PyObject pObjSCRet = pObjSCFunc.call(url);
            try {
                //response data
                JSONObject response = new JSONObject(pObjSCRet.toString());
                Map<String, String> strAllUrls = YouTubeExtractor.extract(response);

                if (strAllUrls != null) {
                    if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                        // Local quality ladder. Preference 0 or background playback uses only the
                        // "b" keys, from b720 down to b144. Otherwise each rung below runs only
                        // while no URL has been chosen yet.
                        if (Utils.preferredMediaType == 0 || Utils.isBackground) {
                            Utils.videoStreamUrl = strAllUrls.get("b720");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b360");
                            if (Utils.videoStreamUrl == null)
                                Utils.videoStreamUrl = strAllUrls.get("b144");
                        } else {
                            // p1080 is considered only with preference 720 and a playerDuration
                            // below 600.
                            if (Utils.preferredMediaType == 720 && playerDuration < 600)
                                Utils.videoStreamUrl = strAllUrls.get("p1080");
                            if (Utils.videoStreamUrl == null && Utils.preferredMediaType == 720) {
                                Utils.videoStreamUrl = strAllUrls.get("p720");
                                if (Utils.videoStreamUrl == null)
                                    Utils.videoStreamUrl = strAllUrls.get("b720");
                            }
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
                        // In cast mode a preference of 0 is treated like 720, so the ladder starts
                        // at p1080. The "b" keys are fallbacks at 720, 360 and 144.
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

                    // Audio prefers b360 over b720, then b180 and b144, and the same URL is kept
                    // as optionalVideoStreamUrl. Playback goes ahead only when both a video and an
                    // audio URL were found.
                    Utils.audioStreamUrl = strAllUrls.get("b360");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b720");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b180");
                    if (Utils.audioStreamUrl == null)
                        Utils.audioStreamUrl = strAllUrls.get("b144");

                    Utils.optionalVideoStreamUrl = Utils.audioStreamUrl;

                    if (Utils.videoStreamUrl != null && Utils.audioStreamUrl != null) {
                        Uri uri = Uri.parse(Utils.videoStreamUrl);
                        if (uri != null) {
                            String title = Utils.convertTitle(video.title);
                            Utils.imgStreamUrl = video.imgURL;
                            if (Utils.imgStreamUrl == null || Utils.imgStreamUrl.equals(""))
                                Utils.imgStreamUrl = "https://cdn.example/SonosTube.png";

                            // The speaker gets an http URL on this device's Utils.ip and
                            // Utils.Port, named after the media id. For example, mediaId "abc"
                            // gives ".../abc.mp4" and ".../abc.jpg".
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
                            // controller.initialize runs off the UI thread, and its result is
                            // handled back on the UI thread. With no current UUID or no matching
                            // controller, nothing further happens and playback is not started.
                            new Thread(() -> {
                                if (Utils.curUUID != null) {
                                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                    if (controller != null) {
                                        String result = controller.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
                                        runOnUiThread(() -> {
                                            // A null result means the speaker did not take the
                                            // stream, so extraction is retried with error_7.
                                            if (result != null) {
                                                // History keeps the newest id at index 0, with no
                                                // duplicates and at most 50 entries. A replayed id
                                                // moves to the front. A new id arriving with 50
                                                // stored drops the last one before insertion,
                                                // leaving 50.
                                                if (Utils.playHistories.contains(video.mediaId)) {
                                                    Utils.playHistories.remove(video.mediaId);
                                                } else {
                                                    if (Utils.playHistories.size() >= 50)
                                                        Utils.playHistories.remove(Utils.playHistories.size() - 1);
                                                }
                                                Utils.playHistories.add(0, video.mediaId);
                                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                // Stored as one string joined with "®", so ids must
                                                // not contain that character.
                                                editor.putString(getString(R.string.key_playback_history), TextUtils.join("®", Utils.playHistories));
                                                editor.apply();

                                                willPlay = true;
                                                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                                                    // Local playback passes true to setSource. Cast mode
                                                    // passes false and loads the video on the receiver
                                                    // from position 0.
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
                    // A null map from YouTubeExtractor is retried with error_8. A JSON parse
                    // failure is retried with the exception text and false.
                    extractVideoAgain(video, getString(R.string.error_8), true);
                }
            } catch (JSONException e) {
                extractVideoAgain(video, e.getLocalizedMessage(), false);
            }
        }
    }

}
