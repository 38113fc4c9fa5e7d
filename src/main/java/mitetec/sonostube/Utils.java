/*
 * Holds the app's shared state in static fields and supplies helpers: turning YouTube-style
 * duration strings and timestamps into display text, formatting counts and play positions,
 * shuffling media lists, deriving a device id, and keeping four name-to-list maps on external
 * storage. Each save method writes one of ytPlaylists, stPlaylists, stSubscriptions or fPlaylists
 * with Java serialization. The matching load method reads it back through SavedListsInputStream,
 * which admits only the collection and string classes those maps are written with. Saving first
 * calls isStoragePermissionGranted, which can show a dialog and return false, so nothing is
 * written until the permission is held and the save is called again. All fields are static and
 * unsynchronized, so every caller reads and changes the same values.
 */
package mitetec.sonostube;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.mediarouter.media.MediaRouteSelector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Sonos.SonosController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class Utils {

    public static final int REQUEST_CODE_RENAME_PLAYLIST = 52;
    public static final int REQUEST_CODE_EXTERNAL_PERMISSION = 22;
    public static String emailSubject = "", emailBody = "";
    public static SharedPreferences sharedPref;
    public static String uniDevId = null, curYearMonth, preYearMonth;
    public static boolean advancedSyncTVShown = false, replayTVShown = false, orderTVShown = false,
            rotationTVShown = false, resyncTVShown = false;
    public static MediaRouteSelector mediaRouteSelector;
    public static Typeface regularPanton, boldPanton, lightPanton, semiBoldPanton;
    public static boolean isBackground = false, reviewed = false;
    public static Date limitDate;
    public static final int nSHLimit = 50, nPHLimit = 50;
    public static int canReview = 0, canReviewMax = 5;

    public static List<String> playHistories;

    public static String appVer = "";

    public static String seedKey = "YOUR_API_KEY";

    public static final int FILTER_FRAGMENT = 1;

    // global values
    public static boolean activated = false, initialized = false, shouldShownRelatedApp = false;
    public static String notice;

    public static Map<String, String> typeMap, durationMap, uploadMap, sortMap, qualityMap;
    public static String[] allOptions, allTypes, allSorts, sleepTimes, allUploads,
            allDurations, allQualities, allMediaTypes;
    public static String selType, selSort, selUpload, selDuration, selQuality;

    public static String regionCode;

    /**
     * Two-element arrays, both entries zero at start; because they are arrays, callers change the
     * entries in place without reassigning the field.
     */
    public static int[] infoScrollPosition = {0, 0}, libraryScrollPosition = {0, 0}, settingsScrollPosition = {0, 0};

    public static Media preVideo = null;
    public static Media curVideo = null;
    public static Media nextVideo = null;
    public static String videoStreamUrl = null;
    public static String optionalVideoStreamUrl = null;
    public static String audioStreamUrl = null;
    public static String imgStreamUrl = null;
    public static boolean autoplay = true;
    public static float videoDelay = 0.f;
    public static boolean pauseWhenCall = false;
    public static boolean disableAlarm = false;
    public static boolean darkMode = false;
    public static boolean enableAdvancedSync = false;
    public static boolean enableDevolume = false;
    public static int sleepTime = 0;
    public static double totalDevolume = 0.0;
    public static double devolumePerMin = 0.0;
    public static int Port = 2252;
    // Addresses of the outside services; tests and the start point them at the stand-ins.
    public static String youtubeApiUrl = "https://www.googleapis.com/youtube/v3/";
    public static String youtubeUrl = "https://www.youtube.com/";
    // The mobile site WebFragment opens for importing playlists.
    public static String youtubeWebUrl = "https://m.youtube.com/";
    public static String suggestUrl = "http://suggestqueries.google.com/complete/search";
    public static String keysUrl = "https://dl.files.example/s/keys/SonosTube_Android.json";
    public static String backupKeysUrl = "https://drive.example/download?resid=keys&authkey=YOUR_AUTH_KEY";
    public static String noticeUrl = "https://notice.example/SonosTubeNotice.json";
    public static String fallbackImageUrl = "https://cdn.example/SonosTube.png";
    public static boolean openedDescription = false;
    public static int normalUIId = 0;

    /**
     * Starts null; nothing in this class creates the client.
     */
    public static OkHttpClient okHttpClient = null;

    // sonos related
    static public String ip = null;
    public static int savedPort = 1400;
    public static Set<String> savedIPs = new HashSet<>();
    public static String curUUID = null;
    public static Set<String> relativeUUIDs = new HashSet<>();
    public static List<String> uuids = new ArrayList<>();
    /**
     * Insertion-ordered, so iteration follows the order in which controllers were put in; the
     * setting maps below keep insertion order the same way.
     */
    public static LinkedHashMap<String, SonosController> allControllers = new LinkedHashMap<>();

    public static LinkedHashMap<String, Integer> basses = new LinkedHashMap<>();
    public static LinkedHashMap<String, Integer> trebles = new LinkedHashMap<>();
    public static LinkedHashMap<String, Boolean> loudnesses = new LinkedHashMap<>();
    public static LinkedHashMap<String, Integer> volumes = new LinkedHashMap<>();
    public static LinkedHashMap<String, Boolean> mutes = new LinkedHashMap<>();

    public static List<Map<String, String>> onAlarms = null;

    public static boolean isOpenedPlayer = false;

    // search related
    public static int preferredMediaType = 0;
    public static boolean userQueried = false;
    public static String searchQ = null, pageToken = null, fpPageToken = null;
    public static List<String> pageTokenSet = new ArrayList<>(), mediaIdSet = new ArrayList<>(),
            fpPageTokenSet = new ArrayList<>(), fpVideoIdList = new ArrayList<>(),
            detailPageTokenSet = new ArrayList<>(), detailVideoIdList = new ArrayList<>();
    public static String detailPageToken = null;
    public static String detailPlaylistId = null;
    public static List<Media> searchList = new ArrayList<>(), detailList = new ArrayList<>();

    //youtube playlists
    public static LinkedHashMap<String, List<String>> ytPlaylists = new LinkedHashMap<>();

    //sonostube playlists
    public static LinkedHashMap<String, List<String>> stPlaylists = new LinkedHashMap<>();

    //sonostube subscriptions
    public static LinkedHashMap<String, List<String>> stSubscriptions = new LinkedHashMap<>();

    //favorite playlists
    public static LinkedHashMap<String, List<String>> fPlaylists = new LinkedHashMap<>();

    // for audio file
    public static String curAudioHttpPath = null;
    public static String curAudioMeta = null;
    public static String curImageHttpPath = null;

    public static String toAddVideoId = null;

    public static int numLimit = 50;

    /**
     * All four flags start false; the load methods below return whether a file was read but set
     * none of these flags themselves.
     */
    public static boolean bLoadedYouTubePlaylists = false;
    public static boolean bLoadedSonosTubePlaylists = false;
    public static boolean bLoadedSonosTubeSubscriptions = false;
    public static boolean bLoadedFavoritePlaylists = false;

    // selected playlist videos
    public static List<Media> selPlaylistVideos = null;

    public enum ListMode {
        Related, Limited, YouTube
    }

    public static ListMode selListMode = ListMode.Related;

    public enum PlayOrder {
        KeepOrder, RepeatOne, RepeatAll, Shuffle
    }

    public static PlayOrder selPlayOrder = PlayOrder.KeepOrder;

    public enum PlaybackMode {
        Local, Cast
    }

    public static PlaybackMode playbackMode = PlaybackMode.Local;

    public static RemoteMediaClient remoteMediaClient = null;
    public static boolean castReady = false;
    /**
     * Start at the Cast framework's unknown-state and no-idle-reason constants until a status is
     * recorded.
     */
    public static int lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN, lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;

    /**
     * Turns an ISO 8601 duration that starts with PT into clock text: PT1H50M10S gives 01:50:10,
     * PT5M gives 05:00 and PT51S gives 00:51. Input without the PT prefix, such as a duration with
     * a day part, or with none of H, M and S, returns null. A non-numeric piece between the
     * markers throws NumberFormatException.
     */
    public static String convertDuration(String input) {
        String res = null;

        // PT15M51S
        // PT1H50M10S
        // PT5M
        // PT10H
        // PT51S
        if (input.startsWith("PT")) {
            // Each branch cuts a number out between the previous marker and the next one, so it
            // relies on H, M and S appearing in that order.
            if (input.contains("H") || input.contains("M")) {
                if (input.contains("H")) {
                    // An hour without minutes still prints a zero minute field: PT2H5S gives
                    // 02:00:05, and PT10H gives 10:00:00.
                    if (!input.contains("M")) {
                        String hValue = input.substring(input.indexOf("PT") + 2, input.indexOf("H"));
                        if (input.contains("S")) {
                            String sValue = input.substring(input.indexOf("H") + 1, input.indexOf("S"));
                            res = String.format(Locale.getDefault(), "%02d:00:%02d", Integer.parseInt(hValue), Integer.parseInt(sValue));
                        } else
                            res = String.format(Locale.getDefault(), "%02d:00:00", Integer.parseInt(hValue));

                    } else {
                        String hValue = input.substring(input.indexOf("PT") + 2, input.indexOf("H"));
                        String mValue = input.substring(input.indexOf("H") + 1, input.indexOf("M"));
                        if (input.contains("S")) {
                            String sValue = input.substring(input.indexOf("M") + 1, input.indexOf("S"));
                            res = String.format(Locale.getDefault(), "%02d:%02d:%02d", Integer.parseInt(hValue), Integer.parseInt(mValue), Integer.parseInt(sValue));
                        } else
                            res = String.format(Locale.getDefault(), "%02d:%02d:00", Integer.parseInt(hValue), Integer.parseInt(mValue));
                    }
                } else {
                    // Minutes and seconds give only two fields, and minutes are not carried into
                    // hours, so PT75M gives 75:00.
                    String mValue = input.substring(input.indexOf("PT") + 2, input.indexOf("M"));
                    if (input.contains("S")) {
                        String sValue = input.substring(input.indexOf("M") + 1, input.indexOf("S"));
                        res = String.format(Locale.getDefault(), "%02d:%02d", Integer.parseInt(mValue), Integer.parseInt(sValue));
                    } else
                        res = String.format(Locale.getDefault(), "%02d:00", Integer.parseInt(mValue));
                }
            } else if (input.contains("S")) {
                // With seconds alone the minute field is fixed at 00 and seconds are not carried,
                // so PT90S gives 00:90.
                String sValue = input.substring(input.indexOf("PT") + 2, input.indexOf("S"));
                res = String.format(Locale.getDefault(), "00:%02d", Integer.parseInt(sValue));
            }
        }

        return res;
    }

    /**
     * Turns clock text like that from convertDuration or formatTime back into seconds, going by
     * the number of colon-separated fields: 05:00 gives 300 and 01:50:10 gives 6610. An empty
     * string, or text with four or more fields, gives 0. A non-numeric field throws
     * NumberFormatException.
     */
    public static long secFromDuration(String duration) {
        long res = 0;

        if (duration.equals(""))
            return res;

        String[] parts = duration.split(":");
        switch (parts.length) {
            case 1:
                res = Long.parseLong(parts[0]);
                break;
            case 2:
                res = Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
                break;
            case 3:
                res = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Shortens a view count to one decimal plus a unit suffix taken from string resources, so 1234
     * becomes 1.2 followed by the K string. Counts under 1000 are printed whole. A negative count
     * returns null, and text that Double.parseDouble rejects throws.
     */
    public static String converCount(MainActivity activity, String viewCount) {
        String res = null;

        double num = Double.parseDouble(viewCount);

        if (num >= 0) {
            if (num < 1000)
                return String.format(Locale.getDefault(), "%.0f", num);

            final String[] units = {activity.getString(R.string.K), activity.getString(R.string.M), activity.getString(R.string.G),
                    activity.getString(R.string.T), activity.getString(R.string.P), activity.getString(R.string.E)};

            // A count that rounds up to 1000.0 of a unit is shown in the next unit; the largest
            // unit takes every count above it.
            int index = (int) (Math.log10(num) / 3);
            // Worked case: 999950 starts at index 1 because its log10 is just under 6. But 9999.5
            // rounds to 10000, so index moves to 2, and the value below becomes 1.0 with the M
            // suffix instead of 1000.0 with K.
            if (Math.round(num * 10 / Math.pow(1000, index)) >= 10000)
                index++;
            // Caps index at 6, so counts of 10^18 and above keep the E suffix and the number grows
            // instead: 2.5E21 prints as 2500.0 with E.
            index = Math.min(index, units.length);

            double valueNum = Math.round(num * 10 / Math.pow(1000, index)) / (double) 10;
            // index is at least 1 here because num is at least 1000, so index - 1 picks K for
            // thousands.
            String unit = units[index - 1];

            res = String.format(Locale.getDefault(), "%.1f%s", valueNum, unit);
        }

        return res;
    }

    /**
     * Parses the UTC timestamp and describes its age against the device clock in the largest unit
     * that fits, using the string resources as format patterns. Text that does not begin with a
     * parseable date and time returns null.
     */
    public static String convertTime(MainActivity activity, String publishedAt) {
        String res = null;

        // "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" or "yyyy-MM-dd'T'HH:mm:ss'Z'", in UTC: the seconds are read,
        // and what follows them is left.

        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = utcFormat.parse(publishedAt, new ParsePosition(0));
        if (d != null) {
            Date now = new Date();

            // All four values truncate the same millisecond gap, so a 90-minute gap reaches the
            // hours branch with 1.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - d.getTime());
            long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - d.getTime());
            long hours = TimeUnit.MILLISECONDS.toHours(now.getTime() - d.getTime());
            long days = TimeUnit.MILLISECONDS.toDays(now.getTime() - d.getTime());

            // A timestamp in the future gives a negative gap, which falls into this first branch.
            if (seconds < 60) {
                res = activity.getString(R.string.just_now);
            } else if (minutes < 60) {
                res = String.format(Locale.getDefault(), activity.getString(R.string.minutes_ago), minutes);
            } else if (hours < 24) {
                res = String.format(Locale.getDefault(), activity.getString(R.string.hours_ago), hours);
            } else if (days < 30) {
                res = String.format(Locale.getDefault(), activity.getString(R.string.days_ago), days);
            } else if (days < 365) {
                // Months and years are approximated as 30 and 365 days: 45 days gives 1 month, 360
                // to 364 days give 12 months, and 400 days gives 1 year.
                long months = days / 30;
                res = String.format(Locale.getDefault(), activity.getString(R.string.months_ago), months);
            } else {
                long years = days / 365;
                res = String.format(Locale.getDefault(), activity.getString(R.string.years_ago), years);
            }
        }

        return res;
    }

    /**
     * Renders a millisecond position as MM:SS, or as HH:MM:SS when hours are non-zero or
     * bAlwaysShowHours is set. Hours are not wrapped at 24, and negative input is treated as zero.
     */
    public static String formatTime(long timeInMs, boolean bAlwaysShowHours) {
        String res = "";

        if (timeInMs < 0)
            timeInMs = 0;

        final long TICK = 500;// rounds to the nearest second
        // Adding half a second before dividing rounds to the nearest second: 1499 ms gives 1 and
        // 1500 ms gives 2, and 3725000 ms gives 01:02:05.
        long totalSec = (timeInMs + TICK) / 1000;
        long seconds = totalSec % 60;
        long minutes = (totalSec / 60) % 60;
        long hours = totalSec / 3600;

        if (bAlwaysShowHours) {
            res = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            if (hours > 0)
                res = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
            else
                res = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        return res;
    }

    /**
     * Replaces &, < and > one for one with +, [ and ], so the result keeps its length and holds
     * none of the characters that are special in XML. A null title gives an empty string.
     */
    public static String convertTitle(String title) {
        if (title == null)
            return "";

        String res = title;

        res = res.replace('&', '+');
        res = res.replace('<', '[');
        res = res.replace('>', ']');

        return res;
    }

    /**
     * Takes the absolute gap, so argument order does not matter, and truncates to whole 24-hour
     * spans: a 36-hour gap gives 1. Because it counts elapsed milliseconds rather than calendar
     * dates, 23:00 to 01:00 the next day gives 0.
     */
    public static long daysBetween(Calendar startDay, Calendar endDay) {
        long stime = startDay.getTimeInMillis();
        long etime = endDay.getTimeInMillis();
        long diffTime = Math.abs(etime - stime);
        return TimeUnit.MILLISECONDS.toDays(diffTime);
    }

    /**
     * Uses the default time zone, so calendar fields read from the result are local to the device.
     */
    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Shuffles the list in place with a Fisher–Yates pass: position i takes the element at a
     * random index in [i, count), so any ordering can result. Lists of zero or one element are
     * left untouched.
     */
    public static void shuffleArray(List<Media> array) {
        int index;
        if (array.size() > 1) {
            int count = array.size();
            Random random = new Random();
            // The first generated value is discarded, and the loop draws from the values after it.
            random.nextInt();
            for (int i = 0; i < count; i++) {
                index = i + random.nextInt(count - i);
                swap(array, i, index);
            }
        }
    }

    /**
     * Exchanges two elements; an index outside the list makes it return without changing anything.
     */
    private static void swap(List<Media> array, int i, int targetIndex) {
        try {
            if (i < 0 || i >= array.size() || targetIndex < 0 || targetIndex >= array.size())
                return;

            Media temp = array.get(i);
            array.set(i, array.get(targetIndex));
            array.set(targetIndex, temp);

        } catch (IndexOutOfBoundsException iob) {
            iob.printStackTrace();
        }
    }

    /**
     * Parses with the given SimpleDateFormat pattern in the default locale and time zone. A parse
     * failure is printed and returns null.
     */
    static Date parseRFC3339Date(String dateString, String format) {
        Date d = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            d = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Prefers the Android ID from secure settings. It falls back to the hardware-based id when the
     * Android ID is null, empty or equal to the one listed value. The fallback always contains
     * "::", so it is never empty, and null comes only from an exception while reading either id.
     */
    static String getUniDevId(Context context) {

        String result = null;
        String serialId = null;
        String androidId = null;

        try {
            androidId = getDeviceIdAndroid(context);
            serialId = getDeviceIdPseudo(context);
            if (androidId == null || androidId.length() <= 0 || androidId.equals("9774d56d682e549c"))
                result = (serialId == null || serialId.length() <= 0) ? null : serialId;
            else
                result = androidId;
        } catch (Exception e) {
            // ignored, no id available
        }

        return result;
    }

    /**
     * Joins Build.SERIAL, "::" and seven single digits. Because the left operand is already a
     * String, each length % 10 is appended as a digit rather than summed, so a PRODUCT name of 12
     * characters adds the digit 2.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceIdPseudo(Context context) {
        // Returns a pseudo unique Id based on HW Details
        String devIdShort = Build.SERIAL + "::" + //SERIAL
                Build.PRODUCT.length() % 10 + //Length of PRODUCT
                Build.BOARD.length() % 10 + //Length of BOARD
                Build.BRAND.length() % 10 + //Length of BRAND
                Build.CPU_ABI.length() % 10 + //Length of CPU_ABI
                Build.DEVICE.length() % 10 + //Length of DEVICE
                Build.MANUFACTURER.length() % 10 + //Length of MANUFACTURER
                Build.MODEL.length() % 10; //Length of MODEL
        return devIdShort;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the context's content resolver.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceIdAndroid(Context context) {

        //Returns the Android ID of the device
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Parses a decimal int and returns -1 for null or unparseable text, including values beyond
     * int range. The string "-1" also gives -1, so that result alone does not show a failure.
     */
    public static int toInt(String number) {
        int res = -1;
        try {
            res = Integer.parseInt(number);
        } catch (NumberFormatException | NullPointerException nfe) {
        }
        return res;
    }

    /**
     * Returns the first capture group of the first match anywhere in str, or null when nothing
     * matches. The pattern is compiled on every call and must contain at least one group, or
     * m.group(1) throws IndexOutOfBoundsException.
     */
    public static String match(String pattern, String str) {
        Pattern r = Pattern.compile(pattern);

        // Now create matcher object.
        Matcher m = r.matcher(str);
        if (m.find())
            return m.group(1);
        else
            return null;
    }

    /**
     * Replaces ytPlaylists with the map read from SonosTube/YouTubePlaylists on external storage
     * and returns true. A missing file, a read error or a rejected class returns false. In that
     * case ytPlaylists keeps its previous value, since the field is assigned only after readLists
     * succeeds.
     */
    public static boolean loadYouTubePlaylists() {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");
        File fPlaylist = new File(fStorage_dir, "YouTubePlaylists");
        if (!fPlaylist.exists())
            return false;

        try (FileInputStream fis = new FileInputStream(fPlaylist);
             SavedListsInputStream ois = new SavedListsInputStream(fis)) {
            ytPlaylists = ois.readLists();
            return true;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes ytPlaylists over SonosTube/YouTubePlaylists, creating the folder first if needed. The
     * write happens only when the map is non-null and the storage permission is already held;
     * otherwise the permission dialog may appear and nothing is saved.
     */
    public static void saveYouTubePlaylists(MainActivity activity) {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");

        if (ytPlaylists != null && isStoragePermissionGranted(activity)) {

            if (!fStorage_dir.exists()) {
                // If the folder cannot be made, the FileOutputStream below throws
                // FileNotFoundException, which the catch prints.
                fStorage_dir.mkdirs();
            }

            File fPlaylist = new File(fStorage_dir, "YouTubePlaylists");

            // Opening the stream truncates the previous file before anything is written.
            try (FileOutputStream fos = new FileOutputStream(fPlaylist);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                // Serializes the whole LinkedHashMap, whose classes are the ones
                // SavedListsInputStream admits when reading it back.
                oos.writeObject(ytPlaylists);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as loadYouTubePlaylists, for stPlaylists and the file SonosTube/Playlists.
     */
    public static boolean loadSonosTubePlaylists() {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");
        File fPlaylist = new File(fStorage_dir, "Playlists");
        if (!fPlaylist.exists())
            return false;

        try (FileInputStream fis = new FileInputStream(fPlaylist);
             SavedListsInputStream ois = new SavedListsInputStream(fis)) {
            stPlaylists = ois.readLists();
            return true;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same conditions as saveYouTubePlaylists: writes only a non-null stPlaylists, and only with
     * the permission already held.
     */
    public static void saveSonosTubePlaylists(MainActivity activity) {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");

        if (stPlaylists != null && isStoragePermissionGranted(activity)) {

            if (!fStorage_dir.exists()) {
                fStorage_dir.mkdirs();
            }

            File fPlaylist = new File(fStorage_dir, "Playlists");

            try (FileOutputStream fos = new FileOutputStream(fPlaylist);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(stPlaylists);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads stSubscriptions from SonosTube/Subscriptions; on false the field keeps its previous
     * map.
     */
    public static boolean loadSonosTubeSubscriptions() {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");
        File fSubscription = new File(fStorage_dir, "Subscriptions");
        if (!fSubscription.exists())
            return false;

        try (FileInputStream fis = new FileInputStream(fSubscription);
             SavedListsInputStream ois = new SavedListsInputStream(fis)) {
            stSubscriptions = ois.readLists();
            return true;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes stSubscriptions to SonosTube/Subscriptions under the same null and permission checks
     * as the other saves.
     */
    public static void saveSonosTubeSubscriptions(MainActivity activity) {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");

        if (stSubscriptions != null && isStoragePermissionGranted(activity)) {

            if (!fStorage_dir.exists()) {
                fStorage_dir.mkdirs();
            }

            File fSubscription = new File(fStorage_dir, "Subscriptions");

            try (FileOutputStream fos = new FileOutputStream(fSubscription);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(stSubscriptions);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads fPlaylists from SonosTube/FavoritePlaylists through the same restricted reader.
     */
    public static boolean loadFavoritePlaylists() {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");
        File fPlaylist = new File(fStorage_dir, "FavoritePlaylists");
        if (!fPlaylist.exists())
            return false;

        try (FileInputStream fis = new FileInputStream(fPlaylist);
             SavedListsInputStream ois = new SavedListsInputStream(fis)) {
            fPlaylists = ois.readLists();
            return true;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes fPlaylists to SonosTube/FavoritePlaylists under the same null and permission checks.
     */
    public static void saveFavoritePlaylists(MainActivity activity) {
        File fStorage_dir = new File(Environment.getExternalStorageDirectory(), "SonosTube");
        if (fPlaylists != null && isStoragePermissionGranted(activity)) {

            if (!fStorage_dir.exists()) {
                fStorage_dir.mkdirs();
            }

            File fPlaylist = new File(fStorage_dir, "FavoritePlaylists");

            try (FileOutputStream fos = new FileOutputStream(fPlaylist);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(fPlaylists);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is held, and always below API 23, where
     * install-time grants apply. Otherwise it posts a dialog to the UI thread and returns false at
     * once, without waiting for the answer. Choosing Yes starts the system request with code 1,
     * whose result goes to the activity's onRequestPermissionsResult; choosing No only closes the
     * dialog.
     */
    public static boolean isStoragePermissionGranted(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Dialog colors follow darkMode: a white title on black with grey 155 content, or
                // a black title on white with grey 100 content.
                int titleColor = darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                int contentColor = Color.rgb(darkMode ? 155 : 100, darkMode ? 155 : 100, darkMode ? 155 : 100);

                // autoDismiss(false) and cancelable(false) keep the dialog open until a button
                // handler closes it, which is why both handlers call dismiss.
                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.grant_permission)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.Yes)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        })
                        .negativeText(R.string.No)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .show());

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Reads a saved list file: only the classes the lists are written with are let in, and the
     * result must be a map of names to lists of strings.
     */
    private static class SavedListsInputStream extends ObjectInputStream {
        /**
         * HashMap is listed because a LinkedHashMap stream also describes its serializable
         * superclass. Arrays$ArrayList covers lists made by Arrays.asList, and the String array
         * type is the backing array of such a list when it was made from strings.
         */
        private static final Set<String> SAVED_CLASSES = new HashSet<>(Arrays.asList(
                "java.util.LinkedHashMap", "java.util.HashMap", "java.util.ArrayList",
                "java.util.Arrays$ArrayList", "java.lang.String", "[Ljava.lang.String;"));

        SavedListsInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Runs for each class descriptor in the stream before that class is loaded. Any name
         * outside SAVED_CLASSES stops the read with InvalidClassException, an IOException the load
         * methods catch.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!SAVED_CLASSES.contains(desc.getName()))
                throw new InvalidClassException(desc.getName(), "not in a saved list");
            return super.resolveClass(desc);
        }

        /**
         * Checks the shape after reading: keys must be Strings, values Lists and list items
         * Strings, with null allowed at each level. A mismatch throws InvalidObjectException, so
         * the unchecked cast at the end matches what was checked.
         */
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, List<String>> readLists() throws IOException, ClassNotFoundException {
            Object lists = readObject();
            if (!(lists instanceof LinkedHashMap))
                throw new InvalidObjectException("not a saved list");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) lists).entrySet()) {
                // && binds tighter than ||, so this rejects a non-null key that is not a String or
                // a non-null value that is not a List.
                if (entry.getKey() != null && !(entry.getKey() instanceof String)
                        || entry.getValue() != null && !(entry.getValue() instanceof List))
                    throw new InvalidObjectException("not a saved list");
                if (entry.getValue() != null)
                    for (Object item : (List<?>) entry.getValue())
                        if (item != null && !(item instanceof String))
                            throw new InvalidObjectException("not a saved list");
            }
            return (LinkedHashMap<String, List<String>>) lists;
        }
    }
}
