/*
 * Sets up process-wide state once at start-up, storing it in static fields shared through Utils:
 * an HTTP client, feedback email text, localized search-filter labels with the query values they
 * map to, saved preferences, saved device addresses, play history, fonts and sleep-timer labels.
 * For installs not yet activated it takes a limit date from preferences or, failing that, asks
 * Firebase under the current and then the previous year-month for this device's id, caching the
 * first value found. On termination it stops cast playback, resets playback to local, and stops
 * the current SonosController on a new thread.
 */
package mitetec.sonostube;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouteSelector;

import com.androidnetworking.AndroidNetworking;
import com.chaquo.python.android.PyApplication;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import mitetec.sonostube.Sonos.SonosController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static mitetec.sonostube.Utils.*;

public class App extends PyApplication {
    @Override
    public void onCreate() {
        // Runs first so the base application finishes its own start-up before this method reads
        // resources, preferences and assets.
        super.onCreate();

        try
        {
            // If this lookup fails, appVer keeps its initial "". The feedback text then shows an
            // empty version, and the per-version keys below are the bare keys.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVer = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Every preference read below and the limit-date cache use this one file, so it must be
        // set before any of them.
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The two-second connect, read and write timeouts apply to every request made through this
        // shared client, so an unreachable host fails within seconds.
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.initialize(this);
        // Country of the default locale, empty when the locale has none; it also goes into the
        // feedback body.
        regionCode = Locale.getDefault().getCountry();

        emailSubject = getString(R.string.sonostube_feedback);
        // The leading blank lines leave room for the user's message above the separator and the
        // device details.
        emailBody = "\n\n\n\n\n\n\n\n----------------------\n" + getString(R.string.app_name_) + ": SonosTube\n";
        // A non-null but empty appVer still passes, giving an empty version in both subject and
        // body; only a null versionName keeps the plain subject.
        if (appVer != null) {
            emailSubject = String.format(getString(R.string.sonostube_x_feedback), appVer);
            emailBody += (getString(R.string.app_version) + ": " + appVer + "\n");
        }
        emailBody += (getString(R.string.android_version) + ": " + Build.VERSION.RELEASE + "\n");
        emailBody += (getString(R.string.region) + ": " + regionCode + "\n");
        allMediaTypes = new String[]{
                getString(R.string.media_type_Auto),
                getString(R.string.media_type_HD),
                getString(R.string.media_type_SD),
                getString(R.string.media_type_LD)
        };

        // Each filter menu follows one pattern: sel* starts at the first label of all*, and the
        // matching map turns a localized label into a fixed query value. Labels are map keys, so
        // two labels that translate alike would collide and the later put would win.
        selType = getString(R.string.default_type);
        allTypes = new String[]{
                getString(R.string.default_type),
                getString(R.string.video),
                getString(R.string.playlist),
                getString(R.string.channel)
        };
        // The default label maps to all three kinds at once. Each double-brace map is an anonymous
        // HashMap subclass holding a reference to this App.
        typeMap = new HashMap<String, String>(){{
            put(getString(R.string.default_type), "video,playlist,channel");
            put(getString(R.string.video), "video");
            put(getString(R.string.playlist), "playlist");
            put(getString(R.string.channel), "channel");
        }};

        selSort = getString(R.string.default_sort);
        allSorts = new String[]{
                getString(R.string.default_sort),
                getString(R.string.upload_date),
                getString(R.string.view_count),
                getString(R.string.rating)
        };
        sortMap = new HashMap<String, String>(){{
            put(getString(R.string.default_sort), "relevance");
            put(getString(R.string.upload_date), "date");
            put(getString(R.string.view_count), "viewCount");
            put(getString(R.string.rating), "rating");
        }};

        selUpload = getString(R.string.default_upload);
        allUploads = new String[]{
                getString(R.string.default_upload),
                getString(R.string.today),
                getString(R.string.this_week),
                getString(R.string.this_month)
        };
        // Only the default is set here, as the earliest possible cutoff; the three time-based
        // entries are added further down because they depend on the current time.
        uploadMap = new HashMap<String, String>(){{
            put(getString(R.string.default_upload), "1970-01-01T00:00:00Z");
        }};

        selDuration = getString(R.string.default_duration);
        allDurations = new String[]{
                getString(R.string.default_duration),
                getString(R.string.short_time),
                getString(R.string.medium_time),
                getString(R.string.long_time),
        };
        durationMap = new HashMap<String, String>(){{
            put(getString(R.string.default_duration), "any");
            put(getString(R.string.short_time), "short");
            put(getString(R.string.medium_time), "medium");
            put(getString(R.string.long_time), "long");
        }};

        selQuality = getString(R.string.default_quality);
        allQualities = new String[]{
                getString(R.string.default_quality),
                getString(R.string.hd_quality),
        };
        qualityMap = new HashMap<String, String>(){{
            put(getString(R.string.default_quality), "any");
            put(getString(R.string.hd_quality), "high");
        }};

        allOptions = new String[]{
                getString(R.string.sync_adjust_delay),
                getString(R.string.sync_press_resync),
                getString(R.string.sync_advanced_sync),
        };

        // Keeps only one decoded size per image in the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .build();
        ImageLoader.getInstance().init(config);

        notice = sharedPref.getString(getString(R.string.key_notice), "");

        // A null id skips the Firebase lookup below, since the id is the last part of the path.
        uniDevId = Utils.getUniDevId(this);
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build();

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year, month, preYear, preMonth;

        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to get 1 to 12.
        month = calendar.get(Calendar.MONTH) + 1;

        // January wraps to month 12 of the year before: year Y, month 1 gives preYear Y-1,
        // preMonth 12.
        if (month == 1) {
            preMonth = 12;
            preYear = year - 1;
        }
        else {
            preMonth = month - 1;
            preYear = year;
        }

        // Year and month are joined without zero padding, so March gives a five-digit key and
        // December a six-digit one; the Firebase keys must be written the same way to match.
        curYearMonth = Integer.toString(year) + Integer.toString(month);
        preYearMonth = Integer.toString(preYear) + Integer.toString(preMonth);

        activated = sharedPref.getBoolean(getString(R.string.key_activated), false);
        if (!activated) {
            // A one-element array lets the anonymous listeners assign the result, which a plain
            // local String could not take.
            final String[] limitDateString = {sharedPref.getString(getString(R.string.key_limit_date), null)};
            // Once a listener has cached the date, later starts take it from preferences and do
            // not query Firebase.
            if (limitDateString[0] != null)
                limitDate = parseRFC3339Date(limitDateString[0], "dd-M-yyyy hh:mm:ss a");
            else {
                if (uniDevId != null && curYearMonth != null && preYearMonth != null) {
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                    // The read is asynchronous: onCreate returns before any callback runs, and
                    // limitDate is set only when a callback delivers a value.
                    mDatabase.child("LimitDate").child(curYearMonth).child(uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // getValue yields null when this device has no node under the month.
                            limitDateString[0] = snapshot.getValue(String.class);
                            if (limitDateString[0] != null) {
                                limitDate = parseRFC3339Date(limitDateString[0], "dd-M-yyyy hh:mm:ss a");
                                // Caching the raw string means the same pattern must parse it on
                                // the next start.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(getString(R.string.key_limit_date), limitDateString[0]);
                                editor.apply();
                            }
                            else {
                                // Queried only when the current month has no entry for this
                                // device.
                                mDatabase.child("LimitDate").child(preYearMonth).child(uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        limitDateString[0] = snapshot.getValue(String.class);
                                        if (limitDateString[0] != null) {
                                            limitDate = parseRFC3339Date(limitDateString[0], "dd-M-yyyy hh:mm:ss a");
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString(getString(R.string.key_limit_date), limitDateString[0]);
                                            editor.apply();
                                        }
                                    }

                                    // A cancelled read leaves limitDate unset and nothing cached,
                                    // so the lookup is tried again on the next start.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        }

                        // Same as the inner read: nothing is set or cached, and the next start
                        // retries.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }
        }
        else {
            // The key is absent only until this block first runs for an activated install; writing
            // it means later starts skip this block, so this code sets the flag to true at most
            // once.
            if (!sharedPref.contains(getString(R.string.key_shown_related_app))) {
                shouldShownRelatedApp = true;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_shown_related_app), shouldShownRelatedApp);
                editor.apply();
            }
        }

        // Appending appVer keys the review flag per version, so it reads false again after the
        // version changes.
        reviewed = sharedPref.getBoolean(getString(R.string.key_review) + appVer, false);

        // The set from getStringSet should not be changed in place, so a mutable copy is made; no
        // saved set gives an empty one.
        Set<String> savedIPsUtil = sharedPref.getStringSet(getString(R.string.key_saved_ips), null);
        if (savedIPsUtil == null) {
            savedIPs = new HashSet<>();
        }
        else {
            savedIPs = new HashSet<>(savedIPsUtil);
        }

        // The default port is 1400.
        savedPort = sharedPref.getInt(getString(R.string.key_saved_port), 1400);

        // Null when no device has been saved; onTerminate then has no controller to stop.
        curUUID = sharedPref.getString(getString(R.string.key_cur_uuid), null);

        Set<String> relativeUUIDsUtil = sharedPref.getStringSet(getString(R.string.key_relative_uuids), null);
        if (relativeUUIDsUtil == null) {
            relativeUUIDs = new HashSet<>();
        }
        else {
            relativeUUIDs = new HashSet<>(relativeUUIDsUtil);
        }

        preferredMediaType = sharedPref.getInt(getString(R.string.key_preferred_media_type), 0);

        replayTVShown = sharedPref.getBoolean(getString(R.string.key_replay_tip), false);
        resyncTVShown = sharedPref.getBoolean(getString(R.string.key_resync_tip), false);
        orderTVShown = sharedPref.getBoolean(getString(R.string.key_order_tip), false);
        rotationTVShown = sharedPref.getBoolean(getString(R.string.key_rotation_tip), false);
        advancedSyncTVShown = sharedPref.getBoolean(getString(R.string.key_advanced_sync_tip), false);

        // Autoplay defaults to on; the other switches default to off and the delay to zero.
        autoplay = sharedPref.getBoolean(getString(R.string.key_autoplay), true);
        videoDelay = sharedPref.getFloat(getString(R.string.key_video_delay), 0f);
        enableAdvancedSync = sharedPref.getBoolean(getString(R.string.key_enable_advanced_sync), false);
        disableAlarm = sharedPref.getBoolean(getString(R.string.key_disable_alarm), false);
        pauseWhenCall = sharedPref.getBoolean(getString(R.string.key_pause_call), false);
        darkMode = sharedPref.getBoolean(getString(R.string.key_dark_mode), false);
        enableDevolume = sharedPref.getBoolean(getString(R.string.key_enable_volume_decrease), false);

        String playHistoriesUtil = sharedPref.getString(getString(R.string.key_playback_history), "");
        // Splitting an empty string would give one empty entry, so an empty history becomes an
        // empty list; split also drops trailing empty parts.
        if (!playHistoriesUtil.equals("")) {
            playHistories = new ArrayList<>(Arrays.asList(playHistoriesUtil.split("®")));
        }
        else {
            playHistories = new ArrayList<>();
        }

        // The upload filters hold cutoffs 1, 7 and 30 days back, in the RFC 3339 form (UTC) that
        // publishedAfter takes.
        SimpleDateFormat YoutubeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        YoutubeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar = Calendar.getInstance(TimeZone.getDefault());
        // Subtracting calendar days in the local zone keeps the local time of day, so across a
        // daylight-saving change the one-day cutoff is 23 or 25 hours back, and the month cutoff
        // is always 30 days rather than a calendar month.
        calendar.add(Calendar.DATE, -1);
        String date = YoutubeFormat.format(calendar.getTime());
        uploadMap.put(getString(R.string.today), date);
        // A fresh calendar for each cutoff keeps the offsets measured from now instead of adding
        // up.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DATE, -7);
        date = YoutubeFormat.format(calendar.getTime());
        uploadMap.put(getString(R.string.this_week), date);
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DATE, -30);
        date = YoutubeFormat.format(calendar.getTime());
        uploadMap.put(getString(R.string.this_month), date);

        bLoadedYouTubePlaylists = loadYouTubePlaylists();
        bLoadedSonosTubePlaylists = loadSonosTubePlaylists();
        bLoadedSonosTubeSubscriptions = loadSonosTubeSubscriptions();
        bLoadedFavoritePlaylists = loadFavoritePlaylists();

        // createFromAsset throws when a font file is missing, which would stop start-up.
        boldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Bold.otf");
        semiBoldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-SemiBold.otf");
        regularPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Regular.otf");
        lightPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Light.otf");

        ArrayList<String> sleepTimeArray = new ArrayList<>(Arrays.asList(new String[]{
                getString(R.string.off),
                getString(R.string.one_minute),
        }));
        // Each label's index equals its minutes: 0 is off, 1 one minute, 2 to 59 "i minutes", 60
        // one hour, 61 one hour one minute, 62 to 119 one hour plus i-60 minutes, and 120 two
        // hours, 121 entries in all.
        for (int i = 2; i < 60; i++) {
            sleepTimeArray.add(String.valueOf(i) + " " + getString(R.string.minutes));
        }
        sleepTimeArray.add(getString(R.string.one_hour));
        sleepTimeArray.add(getString(R.string.one_hour_one_minute));
        for (int i = 2; i < 60; i++) {
            sleepTimeArray.add(getString(R.string.one_hour) + " " + String.valueOf(i) + " " + getString(R.string.minutes));
        }
        sleepTimeArray.add(getString(R.string.two_hours));
        // Sized to the list so toArray fills this array instead of allocating another.
        sleepTimes = new String[sleepTimeArray.size()];
        sleepTimes = sleepTimeArray.toArray(sleepTimes);
    }

    /**
     * Android calls this only in emulated processes; on devices the process is killed without it.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();

        if (Utils.remoteMediaClient != null) {
            // Playback is stopped before the reference is cleared, since nothing can reach the
            // client afterwards.
            Utils.remoteMediaClient.stop();
        }
        Utils.remoteMediaClient = null;
        Utils.playbackMode = Utils.PlaybackMode.Local;
        Utils.castReady = false;

        // The controller is stopped on a new thread so the calling thread is not held up; curUUID
        // is read when the thread runs, and a missing controller entry means nothing is stopped.
        new Thread(() -> {
            String memberId = Utils.curUUID;
            if (memberId != null) {
                SonosController controller = Utils.allControllers.get(memberId);
                if (controller != null) {
                    controller.stop();
                }
            }
        }).start();
    }
}
