/*
 * Drives MainActivity's search screen under Robolectric against Host's YouTube server. That server
 * counts hits per path, keeps each path's latest query parameters in asked, and can be set to
 * refuse keys, go down, answer slowly, change page size or carry a notice. setUp only starts Host;
 * each test launches the activity itself, so it can configure the server first. Tests act through
 * the toolbar, the search view's field and list, the filter dialog and the bottom navigation. They
 * check both Utils.searchList, through titles(), and what the views display, through shown(),
 * rows() and snackbar(), which all use views() to walk the view tree.
 */
package mitetec.sonostube;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import br.com.mauker.materialsearchview.MaterialSearchView;
import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Model.YouTube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7-J12: trending list, search, paging, filters, suggestions and history, the up arrow, the notice. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The two API paths whose hit counts and parameters the tests read.
     */
    private static final String VIDEOS = "/youtube/v3/videos", SEARCH = "/youtube/v3/search";
    /**
     * Set by each test at launch, not in setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // No launch here, so tests can set notice, keys or down paths before the app first asks.
        Host.start("Living Room");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void firstScreenListsTrendingMusic() throws Exception {
        main = Host.launch();
        waitForList();
        // The key file is fetched once at start.
        assertEquals(1, Host.youtube.hits("/s/keys/SonosTube_Android.json"));
        Map<String, String> asked = Host.youtube.asked.get(VIDEOS);
        assertEquals("mostPopular", asked.get("chart"));
        // The first list asks for the most popular chart in the category asserted here.
        assertEquals("10", asked.get("videoCategoryId"));
        assertEquals(Arrays.asList("Quiet Piano Morning", "Piano Study in Blue", "Guitar Road Trip Mix",
                "Acoustic Guitar Lesson", "Drums & Bass Groove", "Festival Drums Full Set"), titles());
        // The rows shown must be the first titles in list order; the isEmpty check keeps an empty
        // screen from passing.
        Host.waitFor("the rows", () -> !shown().isEmpty() && shown().equals(titles().subList(0, shown().size())));
        // A count that rounds up to a unit is shown in it; an upload time is read in UTC, with or
        // without milliseconds, whatever the phone's zone.
        assertEquals("1.0M", Utils.converCount(main, "999960"));
        TimeZone zone = TimeZone.getDefault();
        // A zone far from UTC shows that the time is read as UTC; the finally block restores the
        // zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Truncating to seconds gives a string without a fractional part; the second check
            // adds .000 before the Z.
            String twoHoursAgo = Instant.now().minus(Duration.ofHours(2)).truncatedTo(ChronoUnit.SECONDS).toString();
            String shown = String.format(main.getString(R.string.hours_ago), 2);
            assertEquals(shown, Utils.convertTime(main, twoHoursAgo));
            assertEquals(shown, Utils.convertTime(main, twoHoursAgo.replace("Z", ".000Z")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void keysFallBackAndFailedRequestsRetryWithAnotherKey() throws Exception {
        // With the key file down, the app fetches keys from /download once instead.
        Host.youtube.down.add("/s/keys/SonosTube_Android.json");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            keys.add("key" + i);
        Host.youtube.keys = keys;
        main = Host.launch();
        waitForList();
        assertEquals(1, Host.youtube.hits("/download"));
        // 21 keys: the 20 served plus one more.
        assertEquals(21, YouTube.apiKeys.size());
        assertTrue(YouTube.apiKeys.containsAll(keys));
        String refused = YouTube.apiKey;
        // Refusing the key in use forces at least one retry with another key.
        Host.youtube.badKeys.add(refused);
        search("piano");
        Host.waitFor("results", () -> titles().size() == 4);
        assertTrue(Host.youtube.hits(SEARCH) >= 2);
        assertNotEquals(refused, YouTube.apiKey);
        // With every key refused a search is tried four times, then given up.
        Host.youtube.badKeys.addAll(YouTube.apiKeys);
        int before = Host.youtube.hits(SEARCH);
        search("drum");
        Host.waitFor("four tries", () -> Host.youtube.hits(SEARCH) == before + 4 && main.findViewById(R.id.search_load).getVisibility() == View.GONE);
        // Extra time, so a fifth try would be counted before the check below.
        Host.run(300);
        assertEquals(before + 4, Host.youtube.hits(SEARCH));
        assertTrue(titles().isEmpty());
    }

    @Test
    public void queryPagesAndRefreshes() throws Exception {
        main = Host.launch();
        waitForList();
        // Five results per page, so 13 results come as pages of 5, 5 and 3.
        Host.youtube.pageSize = 5;
        search("a");
        Host.waitFor("page 1", () -> titles().size() == 5);
        RecyclerView list = main.findViewById(R.id.search_list);
        // flick returns true so it runs on every poll, asking for the next page each time until
        // all 13 are in.
        Host.waitFor("pages 2 and 3", () -> flick(list) && titles().size() == 13);
        assertEquals(Arrays.asList("Quiet Piano Morning", "Piano Study in Blue", "Guitar Road Trip Mix", "Acoustic Guitar Lesson",
                "Guitar Repair Basics", "Drums & Bass Groove", "Festival Drums Full Set", "Piano Favourites", "Road Trip Guitar",
                "All the Drums", "Piano Hall", "Guitar Road", "Drum Shed"), titles());
        // The third request carried the token for the results after the first ten.
        assertEquals("p10", Host.youtube.asked.get(SEARCH).get("pageToken"));
        // Flicking past the last page shows a snackbar and sends no fourth request.
        Host.waitFor("no more results", () -> flick(list) && snackbar(main.getString(R.string.no_more_results)));
        assertEquals(3, Host.youtube.hits(SEARCH));
        list.scrollToPosition(0);
        Host.run(200);
        // The list is at its top again, so the pull reaches the refresh.
        pull(main.findViewById(R.id.swipe));
        Host.waitFor("page 1 again", () -> Host.youtube.hits(SEARCH) == 4 && titles().size() == 5);
        // A refresh asks for the first page again, with an empty page token.
        assertEquals("", Host.youtube.asked.get(SEARCH).get("pageToken"));
        // A new query while a page is still on its way is fetched, and shown alone.
        Host.youtube.slow.put(SEARCH, 1500);
        search("piano");
        // Waits until the slow piano request has been sent.
        Host.waitFor("the piano request", () -> "piano".equals(Host.youtube.asked.get(SEARCH).get("q")));
        // The drum shed search is answered without delay.
        Host.youtube.slow.clear();
        search("drum shed");
        Host.waitFor("the new results", () -> titles().equals(Arrays.asList("Drum Shed")));
        // Waits past the slow reply (1800 > 1500 ms) to check that the late piano page did not
        // replace the newer results.
        Host.run(1800);
        assertEquals(Arrays.asList("Drum Shed"), titles());
    }

    @Test
    public void filtersChangeWhatIsAskedAndShown() throws Exception {
        main = Host.launch();
        waitForList();
        search("a");
        Host.waitFor("results", () -> titles().size() == 13);
        // Picks the video type and view-count order in one dialog.
        filter(R.string.video, R.string.view_count);
        Host.waitFor("videos by views", () -> titles().size() == 7);
        assertEquals(Arrays.asList("Festival Drums Full Set", "Guitar Road Trip Mix", "Quiet Piano Morning", "Acoustic Guitar Lesson",
                "Guitar Repair Basics", "Piano Study in Blue", "Drums & Bass Groove"), titles());
        Map<String, String> asked = Host.youtube.asked.get(SEARCH);
        // The time, duration and definition parameters keep their unfiltered values when only type
        // and order are set.
        assertEquals("video viewCount 1970-01-01T00:00:00Z any any", asked.get("type") + " " + asked.get("order") + " "
                + asked.get("publishedAfter") + " " + asked.get("videoDuration") + " " + asked.get("videoDefinition"));
        filter(R.string.medium_time, R.string.hd_quality);
        // The earlier filters still hold, so only one medium-length HD video is left.
        Host.waitFor("HD videos of 4 to 20 minutes", () -> titles().equals(Arrays.asList("Acoustic Guitar Lesson")));
        asked = Host.youtube.asked.get(SEARCH);
        assertEquals("medium high", asked.get("videoDuration") + " " + asked.get("videoDefinition"));
        // The channels request marks when the month's search has finished, since its result list
        // is empty and cannot be waited on.
        int searches = Host.youtube.hits(SEARCH), details = Host.youtube.hits("/youtube/v3/channels");
        filter(R.string.this_month);
        Host.waitFor("the month's search", () -> Host.youtube.hits("/youtube/v3/channels") > details);
        assertEquals(searches + 1, Host.youtube.hits(SEARCH));
        long days = Duration.between(Instant.parse(Host.youtube.asked.get(SEARCH).get("publishedAfter")), Instant.now()).toDays();
        // A month back from now lies between 29 and 31 days ago.
        assertTrue(days + " days", days >= 29 && days <= 31);
        assertTrue(titles().isEmpty());
    }

    @Test
    public void suggestionsHistoryAndVoice() throws Exception {
        main = Host.launch();
        waitForList();
        main.findViewById(R.id.toolbar_search).performClick();
        field().setText("gui");
        // Typing alone asks for suggestions; five rows come back.
        Host.waitFor("suggestions", () -> rows().size() == 5);
        assertEquals(Arrays.asList("guitar road trip mix", "guitar repair basics", "guitar road", "acoustic guitar lesson", "road trip guitar"), rows());
        assertEquals("gui", Host.youtube.asked.get("/complete/search").get("q"));
        ListView list = first(main.findViewById(R.id.search_view), ListView.class);
        // Taps the third row, "guitar road", which is searched at once.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Also waits for the suggestions for the tapped text: history, then the one not in it.
        Host.waitFor("results", () -> titles().equals(Arrays.asList("Guitar Road Trip Mix", "Road Trip Guitar", "Guitar Road"))
                && rows().equals(Arrays.asList("guitar road", "guitar road trip mix")));
        main.findViewById(R.id.toolbar_delete).performClick();
        // With the field cleared, only the history row is left.
        Host.waitFor("history", () -> rows().equals(Arrays.asList("guitar road")));
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_settings);
        Host.run(100);
        // Clearing the history in the settings confirms with a snackbar.
        main.findViewById(R.id.clear_search_history_button).performClick();
        Host.waitFor("cleared", () -> snackbar(main.getString(R.string.search_history_cleared)));
        nav.setSelectedItemId(R.id.navigation_search);
        Host.run(100);
        main.findViewById(R.id.toolbar_delete).performClick();
        Host.run(100);
        assertTrue(rows().isEmpty());
        // A cancelled voice prompt leaves the search open, before the Info tab has ever been opened.
        views(main.findViewById(R.id.search_view), ImageButton.class).get(2).performClick();
        // Answers the prompt with RESULT_CANCELED and no data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(((MaterialSearchView) main.findViewById(R.id.search_view)).isOpen());
        assertFalse(main.isFinishing());
        views(main.findViewById(R.id.search_view), ImageButton.class).get(2).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The first spoken result is put into the search field.
        shadowOf(main).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("drum shed"))));
        assertEquals("drum shed", field().getText().toString());
        // Submitting runs the search just like typed text.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("voice results", () -> titles().equals(Arrays.asList("Drum Shed")));
    }

    @Test
    public void upArrowStepsBackToTrending() throws Exception {
        main = Host.launch();
        waitForList();
        List<String> trending = titles();
        search("piano");
        Host.waitFor("piano", () -> titles().size() == 4);
        List<String> piano = titles();
        search("drum");
        Host.waitFor("drum", () -> titles().size() == 4 && !titles().equals(piano));
        ActionBar bar = main.getSupportActionBar();
        // The up arrow shows once a search replaces the trending list.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.run(100);
        // One step back restores the piano results and their query.
        assertEquals(piano, titles());
        assertEquals("piano", ((TextView) main.findViewById(R.id.toolbar_query)).getText().toString());
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.run(100);
        // A second step back returns to the trending list with the plain toolbar and no up arrow.
        assertEquals(trending, titles());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_search).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_query).getVisibility());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Only the two searches hit the server; the steps back send no requests.
        assertEquals(2, Host.youtube.hits(SEARCH));
    }

    @Test
    public void newNoticeShownOnce() throws Exception {
        // Set before launch, so the first notice fetch returns it.
        Host.youtube.notice = "Groups now form faster.";
        main = Host.launch();
        Host.waitFor("the notice", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Groups now form faster.", dialog.getContentView().getText().toString());
        // The shown notice is stored, so the same text is not shown again.
        assertEquals("Groups now form faster.", Utils.sharedPref.getString(main.getString(R.string.key_notice), ""));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        int asked = Host.youtube.hits("/SonosTubeNotice.json");
        // A layout request on the navigation is followed here by another notice fetch.
        main.findViewById(R.id.navigation).requestLayout();
        Host.waitFor("the notice asked again", () -> Host.youtube.hits("/SonosTubeNotice.json") > asked);
        Host.run(300);
        // Only one dialog was ever shown, so the stored notice was not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(dialog.isShowing());
    }

    /** Opens the filter dialog, picks the rows with the given labels and applies them. */
    private void filter(int... labels) {
        main.findViewById(R.id.toolbar_filter).performClick();
        Host.waitFor("the filter dialog", () -> main.getSupportFragmentManager().findFragmentByTag("Filter_Fragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("Filter_Fragment").getView() != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("Filter_Fragment").getView();
        // Each label clicks every row whose text matches it.
        for (int label : labels)
            for (CheckedTextView row : views(dialog, CheckedTextView.class))
                if (row.getText().toString().equals(main.getString(label)))
                    row.performClick();
        Host.run(100);
        // Filters take effect only when applied.
        dialog.findViewById(R.id.filter_apply_button).performClick();
        Host.run(100);
    }

    private void waitForList() {
        // The list must have titles and its loading view must be gone.
        Host.waitFor("the list", () -> !titles().isEmpty() && main.findViewById(R.id.search_load).getVisibility() == View.GONE);
    }

    private void search(String query) {
        // Lets earlier work settle before the toolbar is read.
        Host.run(100);
        View open = main.findViewById(R.id.toolbar_search);
        (open.getVisibility() == View.VISIBLE ? open : main.findViewById(R.id.toolbar_delete)).performClick();
        EditText field = field();
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Flicks the list up a little and down to its end, as a user does until the next page shows. */
    private static boolean flick(RecyclerView list) {
        // Scrolls up a little, then far past the end, so reaching the end asks for the next page;
        // returning true lets it run inside wait conditions.
        list.scrollBy(0, -100);
        list.scrollBy(0, 5000);
        return true;
    }

    /** Pulls the list down; Robolectric runs the spinner's animation but not its end, which starts the refresh. */
    private static void pull(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // y goes from 100 to 500 in steps of 20: down at 100, up at 500, and 19 moves in between,
        // all at the same event time.
        for (int y = 100; y <= 500; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 100 ? MotionEvent.ACTION_DOWN : y == 500 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        // onAnimationEnd is not public, so it is called through reflection on every child except
        // the list.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (!(swipe.getChildAt(i) instanceof RecyclerView))
                end.invoke(swipe.getChildAt(i));
    }

    /** Whether a snackbar shows the text. */
    private boolean snackbar(String text) {
        for (TextView view : views(main.getWindow().getDecorView(), TextView.class))
            if (view.getId() == R.id.snackbar_text && view.isShown() && text.equals(view.getText().toString()))
                return true;
        return false;
    }

    private EditText field() {
        return first(main.findViewById(R.id.search_view), EditText.class);
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // get(0) throws if the tree has no view of the type.
        return views(root, type).get(0);
    }

    /** The views of the type in the tree, in drawing order. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        // Depth first: a view comes before its children, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The rows of the search view's list: history, then suggestions. */
    private List<String> rows() {
        ListView list = first(main.findViewById(R.id.search_view), ListView.class);
        List<String> rows = new ArrayList<>();
        // Reads every adapter item, including rows not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Iterates a copy, so changes the app makes to Utils.searchList cannot break the loop.
        for (Media media : new ArrayList<>(Utils.searchList))
            titles.add(media.title);
        return titles;
    }

    /** The titles on the rows the list shows now. */
    private List<String> shown() {
        RecyclerView list = main.findViewById(R.id.search_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.video_item_title, R.id.playlist_item_title, R.id.channel_item_title}) {
                TextView title = list.getChildAt(i).findViewById(id);
                if (title != null)
                    shown.add(title.getText().toString());
            }
        return shown;
    }
}
