package mitetec.sonostube.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import mitetec.sonostube.Fragment.LibraryFragment;
import mitetec.sonostube.Fragment.PlayHistoryVideosFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.SonosGroupFragment;
import mitetec.sonostube.Fragment.WebFragment;
import mitetec.sonostube.Media.DetailListAdapter;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.ImageErrorLoadingListener;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback,
        SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {
    public VideoPlayer player = null;

    private View vController;
    private TextView tvPosition, tvDuration, tvTitle;
    private SeekBar sbProgress;
    private ImageButton ibPlay, ibBackward, ibForward, ibFullscreen, ibReplay, ibResync;
    private ImageButton ibOrder;
    private ProgressBar pbPlayer;

    /**
     * Handlers created with no looper argument bind to the thread that builds the activity.
     * playVideo cancels their runnables before each new video.
     */
    private Handler hSwitchStream = new Handler();
    private Handler hCatchSonosPlay = new Handler();
    private Handler hCheckSonosStatus = new Handler();
    private Handler hUpdateFromCast = new Handler();
    private SearchFragment searchFragment = null;
    private LibraryFragment libraryFragment = null;
    private WebFragment webFragment = null;
    private List<Media> relatedVideos = new ArrayList<>();
    private LinearLayoutManager itemListLayoutManager = null;
    private int extractTimes = 0;
    private boolean ignoreStopAnimating = false;

    private BottomNavigationView vBottomNav;
    private ImageView ivCastTV;
    public YouTubeLayout lYouTube = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).build();
    private DetailListAdapter detailListAdapter;

    /**
     * Toggles the Sonos player whose UUID is the view's tag. An active player leaves the group and
     * an inactive one joins the group of Utils.curUUID. Local or cast playback is paused first,
     * even if a later lookup fails.
     */
    public void joinGroup(View view) {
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
            // castReady and ignoreStopAnimating are cleared before the cast stream is paused.
            Utils.castReady = false;
            ignoreStopAnimating = false;
            Utils.remoteMediaClient.pause();
        }
        // Controller calls run on a worker thread, and fragment refreshes are posted back to the
        // UI thread.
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
                    // The first UUID the set's iterator yields becomes the new coordinator. It is
                    // removed from relativeUUIDs because it is now curUUID.
                    Utils.curUUID = Utils.relativeUUIDs.iterator().next();
                    Utils.relativeUUIDs.remove(Utils.curUUID);
                    editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                    editor.apply();
                    // The leaving player is removed from the group only when the handover returned
                    // non-null. curUUID and its saved preference are already changed either way.
                    if (playerController.changeGroupControllerTo(Utils.curUUID) != null) {
                        playerController.removeFromGroup();
                        SonosController newCurController = Utils.allControllers.get(Utils.curUUID);
                        if (newCurController != null) {
                            // Alarms of the new coordinator are recorded in any case, but switched
                            // off only while the player is open and disableAlarm is set.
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

                // An empty set removes the key instead of storing an empty set.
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
                playerController.active = true;
                // relativeUUIDs and the saved set change only when addToGroup returns non-null.
                if (playerController.addToGroup(Utils.curUUID) != null) {
                    Utils.relativeUUIDs.add(playerUUID);
                    editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                    editor.apply();

                    Integer curVolume = Utils.volumes.get(Utils.curUUID);
                    // The joining player copies the coordinator's volume, and the local map is
                    // updated only when setVolume returns non-null. With no known coordinator
                    // volume, nothing is sent.
                    if ((curVolume != null ? playerController.setVolume(curVolume) : null) != null) {
                        Utils.volumes.put(playerUUID, curVolume);
                    }

                    // Mute follows the same rule as volume.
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

    /**
     * Flips the description-expanded flag and redraws the list. playVideo resets the flag to
     * collapsed.
     */
    public void updateDescription(View view) {
        Utils.openedDescription = !Utils.openedDescription;
        detailListAdapter.updateData();
    }

    public void share(View view) {
        if (Utils.curVideo != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared link is built from the media ID, and the subject is formatted from the
            // title.
            String link = "http://www.youtube.com/watch?v=" + Utils.curVideo.mediaId;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.youtube_shared), Utils.curVideo.title));
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.shared_via)));
        }
    }

    public void openYouTube(View view) {
        if (Utils.curVideo != null) {
            // The vnd.youtube scheme opens an installed app. When no activity handles it,
            // startActivity throws ActivityNotFoundException and the web URL is opened instead.
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + Utils.curVideo.mediaId));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + Utils.curVideo.mediaId));
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException ex) {
                startActivity(webIntent);
            }
        }
    }

    public void showSonosGroup(View view) {
        if (Utils.allControllers.isEmpty()) {
            // Colours follow dark mode. The content is grey with each channel at 155 on dark and
            // 100 on light.
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK,
                    backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int color = Utils.darkMode ? 155 : 100;
            int contentColor = Color.rgb(color, color, color);

            // With autoDismiss off, the positive handler must dismiss the dialog itself. Being
            // non-cancelable, it cannot be closed by back or an outside touch.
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

    /**
     * The fragment is created here if needed, so history can be cleared before the search tab was
     * ever shown.
     */
    public void clearSearchHistory(View view) {
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
        }
        searchFragment.clearHistory();
        showMessage(R.string.search_history_cleared);
    }

    public void clearPlayHistory(View view) {
        Utils.playHistories.clear();
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        // The history key is overwritten with an empty string rather than removed.
        editor.putString(getString(R.string.key_playback_history), "");
        editor.apply();
        showMessage(R.string.playback_history_cleared);
    }

    public void importYouTube(View view) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (webFragment == null) {
            webFragment = WebFragment.newInstance();
        }
        fragmentTransaction.replace(R.id.container, webFragment);
        // commitAllowingStateLoss lets the switch happen even after the activity state was saved.
        // In that case the change may be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
        // The bottom navigation stays hidden while the web fragment is shown. closeWeb brings it
        // back.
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
        // The whole body is posted to the UI thread, so callers may invoke this from any thread.
        runOnUiThread(() -> {
            // Pending runnables queued for the previous video are dropped so they cannot act on
            // the new one.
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
            // Only nextVideo is cleared here. preVideo keeps its old value until a neighbour is
            // computed below, which does not happen when the list is empty.
            Utils.nextVideo = null;
            Utils.videoStreamUrl = null;
            Utils.optionalVideoStreamUrl = null;
            Utils.audioStreamUrl = null;
            Utils.imgStreamUrl = null;
            player.stop();
            if (Utils.remoteMediaClient != null) {
                Utils.remoteMediaClient.stop();
            }

            // The Sonos stop runs off the UI thread. All view changes are posted back, because
            // Android views may only be touched on the UI thread.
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
                    // Related mode only keeps KeepOrder or RepeatOne. RepeatAll and Shuffle fall
                    // back to KeepOrder, and the order icon is updated to match.
                    if (Utils.selListMode == Utils.ListMode.Related &&
                            Utils.selPlayOrder != Utils.PlayOrder.KeepOrder &&
                            Utils.selPlayOrder != Utils.PlayOrder.RepeatOne) {
                        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                        ibOrder.setImageResource(R.mipmap.keep_order);
                    }

                    // In Related and Limited modes the list is rebuilt from scratch. In the other
                    // modes the existing detailList is used for the neighbour lookup below.
                    if (Utils.selListMode == Utils.ListMode.Related || Utils.selListMode == Utils.ListMode.Limited) {
                        Utils.detailList.clear();
                    }
                    detailListAdapter.updateData();
                    // A negative position skips the scroll. Otherwise the list scrolls to one past
                    // the media's position.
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
                    // On the first open the player layout is shown, marked open and expanded. If
                    // it is already visible, the controller is shown only at full scale 1.0.
                    if (lYouTube.getVisibility() != View.VISIBLE) {
                        lYouTube.setVisibility(View.VISIBLE);
                        Utils.isOpenedPlayer = true;
                        lYouTube.goMax();
                    } else if (lYouTube.getCurScale() == 1.0f) {
                        vController.setVisibility(View.VISIBLE);
                    } else {
                        vController.setVisibility(View.INVISIBLE);
                    }
                    // Seeking, replay and resync stay disabled from this point for the new video.
                    sbProgress.setEnabled(false);
                    ibReplay.setEnabled(false);
                    ibResync.setEnabled(false);
                    if (Utils.selListMode == Utils.ListMode.Related) {
                        YouTube.fetchRelatedVideos(this, media.mediaId, relatedVideos);
                    } else if (Utils.selListMode == Utils.ListMode.Limited) {
                        int size = Utils.selPlaylistVideos.size();
                        if (size > 0) {
                            int curIndex = Utils.selPlaylistVideos.indexOf(media);
                            // Each chosen neighbour has its position field overwritten with its
                            // index in this list. The Media objects are shared, so the new index
                            // is visible wherever else they are held. Example for RepeatAll with
                            // size 5: curIndex 0 gives previous 4 and next 1, and curIndex 4 gives
                            // previous 3 and next 0.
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
                                // Previous and next are drawn independently, so they may be the
                                // same item as each other or as the current media.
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
                                // At either end of the list the missing neighbour becomes null, so
                                // that button is hidden. A media not found in the list has index
                                // -1, which gives no previous item and item 0 as next.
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
                        // Added only after the neighbours were taken from selPlaylistVideos, since
                        // detailList was cleared above.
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

                extractTimes = 0;       // reset the extraction retry counter
                // This runs on the worker thread right after the UI block above is posted, not
                // after it finishes. extractVideo may therefore start before the list, neighbours
                // and buttons for this video have been updated.
                extractVideo(media);
            }).start();
        });
    }

}
