package mitetec.sonostube.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import mitetec.sonostube.Cast.CustomMediaRouteDialogFactory;
import mitetec.sonostube.Fragment.InfoFragment;
import mitetec.sonostube.Fragment.LibraryFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.SettingsFragment;
import mitetec.sonostube.Media.DetailListAdapter;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.Model.YouTubeLayout;
import mitetec.sonostube.Player.VideoCallback;
import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.Program;
import mitetec.sonostube.R;
import mitetec.sonostube.Server.HttpService;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Sonos.SonosRegistryListener;
import mitetec.sonostube.Utils;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements YouTubeLayout.Callback, VideoCallback,
        SessionManagerListener<CastSession>, RemoteMediaClient.Listener, CastStateListener {

    public VideoPlayer player = null;
    private BottomNavigationView vBottomNav;
    private View vController;
    private RangeSeekBar rsbVolume;
    private TextView tvTitle, tvPosition, tvDuration;
    private ImageButton ibVolume, ibPre, ibPlay, ibNext, ibBackward, ibForward, ibReplay, ibResync, ibOrder, ibFullscreen;
    private ImageView ivHint, ivCast, ivCastTV;
    private SeekBar sbProgress;
    /**
     * These are static, so the last scroll position of the detail list outlives this activity
     * instance, for example across a rotation.
     */
    private static int index = -1, top = -1;
    private static BillingProcessor bp;

    private SonosRegistryListener sonosRegistryListener = null;
    private DetailListAdapter detailListAdapter;
    private boolean autoTimeSlider = true;
    private ProgressBar pbPlayer, pbDetail;
    private int lastBufferTime = 0, brightness;
    long playerPosition = 0;
    private boolean willPlay = false, wannaPlay = false;
    private Handler hSwitchStream = new Handler(),
            hCatchSonosPlay = new Handler(),
            hCheckSonosStatus = new Handler(),
            hUpdateFromCast = new Handler();

    Program program;
    private Intent httpServiceIntent;
    private InfoFragment infoFragment = null;
    private SearchFragment searchFragment = null;
    private LibraryFragment libraryFragment = null;
    private SettingsFragment settingsFragment = null;
    private int nSelectedItem;
    private LinearLayoutManager itemListLayoutManager = null;
    private boolean ignoreStopAnimating = false;
    public YouTubeLayout lYouTube = null;
    private PhoneStateListener phoneStateListener;

    private CastContext mCastContext;
    private SessionManager mSessionManager;
    private CastSession mCastSession;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before setContentView, or the inflated views keep the default
        // theme.
        super.onCreate(savedInstanceState);
        if (Utils.darkMode) {
            setTheme(R.style.theme_dark);
        } else {
            setTheme(R.style.theme_light);
        }
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        httpServiceIntent = new Intent(this, HttpService.class);
        // From Android O a service started from the app must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(httpServiceIntent);
        } else {
            startService(httpServiceIntent);
        }

        program = new Program();
        sonosRegistryListener = new SonosRegistryListener(this);
        vBottomNav = findViewById(R.id.navigation);
        applyBottomNavFont();
        player = findViewById(R.id.player);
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
        // Existing scroll listeners are cleared first so only this one remains attached.
        rvDetailList.clearOnScrollListeners();
        rvDetailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // top is the first child's offset inside the padding and is usually negative when
                // that item is partly scrolled off. A child top of -30 with padding 0 gives -30,
                // and an empty list gives 0.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

                if (dy > 0) { // scrolling down: load more near the end of the list
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();

                    // More items load once the visible range reaches 80% of the list. With 50
                    // items, 8 visible and the first visible at 32, 40 >= 40 triggers.
                    // fetchingYTList keeps a second fetch from starting while one runs, and only
                    // the YouTube list mode pages.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount * 0.8
                            && Utils.selListMode == Utils.ListMode.YouTube
                            && !YouTube.fetchingYTList) {
                        YouTube.fetchYouTubePlaylistVideos(MainActivity.this);
                    }
                }
            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Touching the list hides the keyboard. Returning false lets the list still handle the
        // scroll.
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
        ivCast.setVisibility(View.GONE);
        ivCast.setImageResource(R.mipmap.cast_thumbnail);
        ivCastTV.setVisibility(View.GONE);

        // Each page's fragment is created on first selection and reused afterwards.
        // commitAllowingStateLoss does not throw when called after the state is saved, but such a
        // change can be lost on restore.
        vBottomNav.setOnNavigationItemSelectedListener(findItem -> {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            switch (findItem.getItemId()) {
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
            nSelectedItem = findItem.getItemId();
            return true;
        });
        FragmentTransaction fragmenTransaction = getSupportFragmentManager().beginTransaction();
        // The search page opens at start, and the menu entry at index 1 is checked to match it.
        // nSelectedItem takes that entry's id.
        if (searchFragment == null) { // at the beginning, open search page
            searchFragment = SearchFragment.newInstance();
        }
        fragmenTransaction.replace(R.id.container, searchFragment);
        fragmenTransaction.commitAllowingStateLoss();
        MenuItem searchMenuItem = vBottomNav.getMenu().getItem(1);
        searchMenuItem.setChecked(true);
        nSelectedItem = searchMenuItem.getItemId();

        program.readNotice(this);
        // Activation depends only on whether this product is owned after purchases are loaded. An
        // empty owned list always gives false.
        bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {
                /*
                 * Called when BillingProcessor was initialized and it's ready to purchase
                 */
                bp.loadOwnedPurchasesFromGoogle();
                if (bp.listOwnedProducts().size() > 0) {
                    Utils.activated = bp.isPurchased("mitetec.sonostube.basicfunctions") ? true : false;
                } else {
                    Utils.activated = false;
                }
                // The result is saved on the UI thread, and the preference file is opened here if
                // nothing has opened it yet. apply writes asynchronously.
                runOnUiThread(() -> {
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

        // Pending Sonos, stream-switch and cast-update callbacks are removed before switching.
        // Otherwise a poll queued for the old video would run against the new one. Nothing plays
        // when there is no previous video.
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

        // Same cancellation as the previous button, then the next video plays if one is set.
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

        // In local playback, half speed for 1000 ms advances only 500 ms of media, so the picture
        // ends up about half a second later against the audio. Cast playback does the same through
        // the remote playback rate, which needs Utils.remoteMediaClient to be set.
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
                Utils.remoteMediaClient.setPlaybackRate(0.5f);
                new Handler().postDelayed(() -> {
                    Utils.remoteMediaClient.setPlaybackRate(1.0f);
                    ivHint.setVisibility(View.INVISIBLE);
                }, 1000);
            }
        });

        // 1.5x speed for 1000 ms advances 1500 ms of media, so the picture moves about half a
        // second ahead. Speed returns to 1.0 after the delay.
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

        // Dragging pauses every output so positions do not drift while the user chooses a point.
        // autoTimeSlider is cleared so timed updates do not move the thumb under the finger.
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                autoTimeSlider = false;
                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    player.pause();
                    hideAfterTimeout();
                } else {
                    Utils.castReady = false;
                    ignoreStopAnimating = false;
                    Utils.remoteMediaClient.pause();
                }

                // Sonos control calls go over the network, so they run on a worker thread. The
                // current speaker is looked up again there because it may have changed.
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
                // Only user drags update the shown time. Programmatic progress changes leave
                // playerPosition as it is.
                if (fromUser) {
                    playerPosition = getPositionValue(progress);
                    tvPosition.setText(Utils.formatTime(playerPosition, false));
                    hideAfterTimeout();
                }
            }

            // Queued callbacks are cancelled first, so an old status check cannot restart playback
            // at the old point. The spinner replaces the play button until buffering resumes.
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
                lastBufferTime = 0;
                willPlay = true;

                if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                    // wannaPlay asks for playback to resume once the local seek completes.
                    wannaPlay = true;
                    player.seekTo(playerPosition);
                    hideAfterTimeout();
                } else {
                    // RESUME_STATE_PLAY makes the cast receiver play after the seek, even though
                    // it was paused when the drag started.
                    Utils.remoteMediaClient.seek(playerPosition, MediaSeekOptions.RESUME_STATE_PLAY);
                }
            }
        });

        // Icon rule: mute overrides everything, then 0 shows no volume, 1..21 low, 22..51 medium
        // and 52 or more high. An unknown cached volume counts as 0.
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
                        // The slider value is truncated to an int. The current speaker and every
                        // grouped speaker in relativeUUIDs get it on a worker thread. The cache is
                        // updated only for speakers whose setVolume returned non-null.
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

        // The stored brightness is raised to at least 52 on start, so the screen does not open
        // nearly dark. The slider itself can still go down to 3.
        brightness = program.getBrightness(this);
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
                    // 3 is the lowest brightness the slider sets, and the value is truncated to an
                    // int. Values above 152 show the high icon.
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

        // Mute toggles only when the current speaker's mute state is known. Whether the current
        // speaker's call succeeded decides whether the cache and icon change.
        ibVolume.setOnClickListener(view -> {
            if (Utils.curUUID != null && !Utils.allControllers.isEmpty()) {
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
                            // The UI thread marks every grouped speaker with the new state once
                            // the current speaker's call succeeded. On unmute, the icon is rebuilt
                            // from the cached volume and stays unchanged when that volume is
                            // unknown.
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

        // Any value below 255 jumps to full brightness, and full brightness drops to 3. The slider
        // is moved to match.
        ibBrightness.setOnClickListener(view -> {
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

        // The progress bar runs 0..1000 whatever the video's length, and getPositionValue turns
        // that value into a player position.
        sbProgress.setMax(1000);

        // Cycles the play order and recomputes the previous and next videos from where the current
        // video sits in the active list. The related list only toggles between KeepOrder and
        // RepeatOne and never has a previous video. The other lists cycle KeepOrder, RepeatOne,
        // RepeatAll, Shuffle and back to KeepOrder.
        ibOrder.setOnClickListener(view -> {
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
                    // indexOf returns -1 when the current video is not in this playlist. Then the
                    // previous video is null (or the last item in RepeatAll) and the next video is
                    // item 0. This local index hides the static scroll index.
                    int index = Utils.selPlaylistVideos.indexOf(Utils.curVideo); // stay at current state
                    switch (Utils.selPlayOrder) {
                        case KeepOrder:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                            ibOrder.setImageResource(R.mipmap.repeat_one);
                            if (index > 0) {
                                Utils.preVideo = Utils.selPlaylistVideos.get(index - 1);
                                // The position field carries the video's index in the list it was
                                // taken from.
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
                        // RepeatAll wraps at both ends. With 5 videos and the current one at index
                        // 4, the previous video is index 3 and the next one wraps to index 0.
                        case RepeatOne:
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatAll;
                            ibOrder.setImageResource(R.mipmap.repeat_all);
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
                        // Shuffle draws the previous and next indexes separately from 0..total-1.
                        // They may be equal to each other or to the current video.
                        case RepeatAll:
                            Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
                            ibOrder.setImageResource(R.mipmap.shuffle);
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
                // Same cycle as the playlist branch, applied to the detail list shown on screen.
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
            // The previous and next buttons are shown only when a neighbour was found, so the
            // edges of KeepOrder hide them.
            showPreButton(Utils.preVideo != null);
            showNextButton(Utils.nextVideo != null);
        });

        // The USER_ orientations still allow the sensor to flip within portrait or landscape.
        ibFullscreen.setOnClickListener(view -> {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        });
        // The title is shown only in landscape, and the fullscreen icon reflects the current
        // orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        // Speakers already in Utils.allControllers are reused, and discovery runs only when none
        // are known.
        if (Utils.allControllers.isEmpty()) {
            sonosRegistryListener.discoverSonos();
        }

        // Cast setup failures are caught so the activity still runs without casting. A later
        // failure leaves the cast button unconfigured.
        try {
            mCastContext = CastContext.getSharedInstance(this); // must run on UI thread
            mSessionManager = mCastContext.getSessionManager();
            mCastSession = mSessionManager.getCurrentCastSession();

            MediaRouteButton mediaRouteButton = findViewById(R.id.cast_button);
            // The route selector is built once and shared through Utils.
            if (Utils.mediaRouteSelector == null) {
                Utils.mediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845")).build();
            }
            mediaRouteButton.setRouteSelector(Utils.mediaRouteSelector);
            mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());
            // Connects the button to the cast framework so it shows the available devices.
            CastButtonFactory.setUpMediaRouteButton(this, mediaRouteButton);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

}
