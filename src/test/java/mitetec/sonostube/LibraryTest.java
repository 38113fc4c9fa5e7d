/*
 * Drives the app's Library features end to end under Robolectric. Each test seeds or clears
 * serialized list files in the SonosTube folder on external storage, launches MainActivity through
 * Host, and taps through tabs, dialog fragments and list rows. It then checks both what the screen
 * shows and what was written back to the files. Snackbar texts are gathered into the shared
 * messages list by a listener installed in launchGranted, and snack consumes them one at a time.
 * Nearly every wait is a predicate polled by Host.waitFor, and Host is started before and stopped
 * after every test.
 */
package mitetec.sonostube;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import mitetec.sonostube.Activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21-J27: playlists, favourites, subscriptions and the YouTube import, through the Library screens. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The activity under test. The helpers shown, snack, refused, play and tab all read it, so
     * each test assigns it before calling them.
     */
    private MainActivity main;
    /**
     * Snackbar texts in the order they were attached. snack removes one equal entry per call, so
     * two expectations of the same text need two snackbars. Nothing is recorded when a test
     * launches through Host.launch directly.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start("Living Room");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void libraryShowsSavedListsAndEditMode() throws Exception {
        // Seeds one entry in each of the four files before launch. For Playlists the values are
        // video ids and the row shows the key. For the other three, the first value is the title
        // the row shows.
        save("YouTubePlaylists", "PLroadTrip", "Road Trip Guitar", "t");
        save("Playlists", "Evening", "stPiano0001");
        save("Subscriptions", "UCpianoHall", "Piano Hall", "t");
        save("FavoritePlaylists", "PLpianoFavs", "Piano Favourites", "t");
        // Launched without granting storage access, unlike launchGranted, so the Library tab
        // starts with the permission prompt.
        main = Host.launch();
        View library = tab(R.id.navigation_library);
        // Without storage access the tab asks for it first; the user says yes and Android grants it.
        MaterialDialog ask = dialog();
        assertEquals(main.getString(R.string.grant_permission), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Robolectric records the request instead of showing a system prompt. The test grants the
        // permission on the shadow application and replays the result into the activity, where 0
        // is PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // The ids and titles are paired by index, so lists[i] must show titles[i] as its only row.
        int[] lists = {R.id.youtube_playlists, R.id.sonostube_playlists, R.id.sonostube_subscriptions, R.id.favorite_playlists};
        String[] titles = {"Road Trip Guitar", "Evening", "Piano Hall", "Piano Favourites"};
        for (int i = 0; i < 4; i++) {
            RecyclerView list = library.findViewById(lists[i]);
            Host.waitFor("list " + i, () -> list.getChildCount() == 1);
            assertEquals(titles[i], texts(list).get(0));
        }
        // Only visible delete buttons are counted. The edit action toggles them, taking the count
        // from 0 to 4 and back to 0.
        assertEquals(0, deleteButtons(library));
        main.findViewById(R.id.action_edit).performClick();
        Host.waitFor("delete buttons", () -> deleteButtons(library) == 4);
        main.findViewById(R.id.action_edit).performClick();
        Host.waitFor("no delete buttons", () -> deleteButtons(library) == 0);
        // A list file of another shape is not loaded: the lists already read stay.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), "Playlists")))) {
            // The value is a bare String, while the app's files map each key to a List of strings.
            out.writeObject(new LinkedHashMap<>(Collections.singletonMap("Evening", "stPiano0001")));
        }
        assertFalse(Utils.loadSonosTubePlaylists());
        assertEquals(Arrays.asList("stPiano0001"), Utils.stPlaylists.get("Evening"));
    }

    @Test
    public void createPlaylistRefusesEmptyAndExistingNames() throws Exception {
        main = launchGranted();
        View library = tab(R.id.navigation_library);
        create(library, "Evening");
        snack(R.string.created);
        RecyclerView list = library.findViewById(R.id.sonostube_playlists);
        Host.waitFor("the new playlist", () -> texts(list).equals(Arrays.asList("Evening")));
        // A new playlist is stored under its name with an empty video list.
        assertEquals(new ArrayList<>(), load("Playlists").get("Evening"));
        create(library, "");
        // Refusals come as a MaterialDialog with an OK button, not as a snackbar.
        refused(R.string.empty_playlist_name);
        create(library, "Evening");
        refused(R.string.already_existed);
        // Gives the app time to act on the two refused names before checking that one playlist
        // remains, both on screen and on disk.
        Host.run(200);
        assertEquals(Arrays.asList("Evening"), texts(list));
        assertEquals(1, load("Playlists").size());
    }

    @Test
    public void addVideoFromRowAndNowPlayingRefusesDuplicateAndFullPlaylist() throws Exception {
        List<String> full = new ArrayList<>();
        // Fifty ids fill the playlist to the cap, and the refusal text below is formatted with the
        // same 50.
        for (int i = 0; i < 50; i++) full.add("full" + i);
        saved("Playlists", "Evening", "stPiano0001");
        saved("Playlists", "Full", full.toArray(new String[0]));
        main = launchGranted();
        // The search list is read straight from the activity without a query; row waits until the
        // titles it needs are bound.
        RecyclerView results = main.findViewById(R.id.search_list);
        addTo(row(results, "Guitar Road Trip Mix").findViewById(R.id.video_item_add_list), "Evening");
        snack(R.string.added);
        addTo(row(results, "Quiet Piano Morning").findViewById(R.id.video_item_add_list), "Evening");
        // Quiet Piano Morning is stPiano0001, as the removal in openPlaylistPlayRemoveRenameDelete
        // shows, and Evening already holds it.
        snack(R.string.already_existed);
        addTo(row(results, "Quiet Piano Morning").findViewById(R.id.video_item_add_list), "Full");
        snack(String.format(main.getString(R.string.at_most_x_videos), 50));
        // The added video is appended after the existing one. The refused additions left both
        // files unchanged.
        assertEquals(Arrays.asList("stPiano0001", "stGuitar001"), load("Playlists").get("Evening"));
        assertEquals(50, load("Playlists").get("Full").size());
        // The now-playing header adds the current video.
        play(row(results, "Piano Study in Blue"), "stPiano0002");
        RecyclerView detail = main.findViewById(R.id.detail_list);
        // The header's add button only exists once the detail list has bound the now-playing
        // entry.
        Host.waitFor("the now-playing header", () -> detail.findViewById(R.id.add_list_button) != null);
        addTo(detail.findViewById(R.id.add_list_button), "Evening");
        snack(R.string.added);
        assertEquals(Arrays.asList("stPiano0001", "stGuitar001", "stPiano0002"), load("Playlists").get("Evening"));
    }

    @Test
    public void openPlaylistPlayRemoveRenameDelete() throws Exception {
        saved("Playlists", "Morning", "stGuitar002");
        saved("Playlists", "Evening", "stPiano0001", "stPiano0002", "stGuitar001");
        main = launchGranted();
        View library = tab(R.id.navigation_library);
        RecyclerView lists = library.findViewById(R.id.sonostube_playlists);
        // Opening a playlist shows a DialogFragment under this tag, and shown waits until its
        // dialog is up.
        row(lists, "Evening").findViewById(R.id.sonostube_playlist_item_select).performClick();
        Dialog videos = shown("SonosTube_Playlist_Videos_Fragment");
        RecyclerView list = videos.findViewById(R.id.sonostube_playlist_videos_list);
        Host.waitFor("three videos", () -> texts(list).size() == 3);
        play(row(list, "Piano Study in Blue"), "stPiano0002");
        Host.waitFor("the playlist to close", () -> !videos.isShowing());

        // Playing closed the first dialog, so it is opened again. From here on the new dialog and
        // list2 are used.
        row(lists, "Evening").findViewById(R.id.sonostube_playlist_item_select).performClick();
        Dialog again = shown("SonosTube_Playlist_Videos_Fragment");
        RecyclerView list2 = again.findViewById(R.id.sonostube_playlist_videos_list);
        Host.waitFor("three videos", () -> texts(list2).size() == 3);
        // The name of another playlist is refused, and both keep their videos.
        again.findViewById(R.id.sonostube_playlist_videos_rename_button).performClick();
        Dialog taken = shown("Rename_Fragment");
        ((EditText) taken.findViewById(R.id.rename_name)).setText("Morning");
        taken.findViewById(R.id.rename_ok).performClick();
        snack(R.string.already_existed);
        // After the refused rename, both playlists still hold their original videos.
        assertEquals(Arrays.asList("stGuitar002"), load("Playlists").get("Morning"));
        assertEquals(3, load("Playlists").get("Evening").size());
        again.findViewById(R.id.sonostube_playlist_videos_rename_button).performClick();
        Dialog rename = shown("Rename_Fragment");
        ((EditText) rename.findViewById(R.id.rename_name)).setText("Night");
        rename.findViewById(R.id.rename_ok).performClick();
        snack(R.string.renamed);
        // The title in the open dialog follows the rename without reopening it.
        assertEquals("Night", ((TextView) again.findViewById(R.id.sonostube_playlist_videos_title)).getText().toString());
        Host.waitFor("the renamed playlist", () -> texts(lists).equals(Arrays.asList("Morning", "Night")));
        // Removing a video from the renamed playlist, still open.
        again.findViewById(R.id.sonostube_playlist_videos_edit_button).performClick();
        // Edit mode in the dialog shows a delete button on each video row; the pause lets it be
        // drawn before the tap.
        Host.run(100);
        row(list2, "Quiet Piano Morning").findViewById(R.id.video_item_delete).performClick();
        snack(R.string.deleted);
        Host.waitFor("two videos", () -> texts(list2).size() == 2);
        // Removing stPiano0001 leaves the other two in their original order under the new name.
        assertEquals(Arrays.asList("stPiano0002", "stGuitar001"), load("Playlists").get("Night"));
        again.findViewById(R.id.sonostube_playlist_videos_close_button).performClick();

        // The edit action belongs to the activity's toolbar, so it is found through main and
        // toggles the Library rows.
        main.findViewById(R.id.action_edit).performClick();
        Host.run(100);
        row(lists, "Night").findViewById(R.id.sonostube_playlist_item_delete).performClick();
        snack(R.string.deleted);
        Host.waitFor("one playlist", () -> texts(lists).equals(Arrays.asList("Morning")));
        assertEquals(Arrays.asList("Morning"), new ArrayList<>(load("Playlists").keySet()));
    }

    @Test
    public void importYouTubePlaylistThroughWebOpenPlayDelete() throws Exception {
        main = launchGranted();
        // The import opens a web view in the activity and hides the bottom navigation while it is
        // up.
        tab(R.id.navigation_library).findViewById(R.id.youtube_import_title).performClick();
        Host.run(100);
        WebView web = main.findViewById(R.id.web_view);
        assertEquals(View.GONE, main.findViewById(R.id.navigation).getVisibility());
        // The site changes its address as the user opens a playlist.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, Utils.youtubeWebUrl + "playlist?list=PLroadTrip", false);
        snack(R.string.added);
        // A watch address carrying the same list id is refused as already_existed. The count below
        // shows the playlists path was asked only once across both addresses.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, Utils.youtubeWebUrl + "watch?v=stGuitar001&list=PLroadTrip", false);
        snack(R.string.already_existed);
        assertEquals(1, Host.youtube.hits("/youtube/v3/playlists"));
        assertEquals("Road Trip Guitar", load("YouTubePlaylists").get("PLroadTrip").get(0));
        main.findViewById(R.id.web_close_button).performClick();
        Host.run(100);
        // The Library fragment's view is looked up again from the container after the web view
        // closes.
        View library = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView lists = library.findViewById(R.id.youtube_playlists);
        row(lists, "Road Trip Guitar").findViewById(R.id.youtube_playlist_item_select).performClick();
        Dialog videos = shown("YouTube_Playlist_Videos_Fragment");
        RecyclerView list = videos.findViewById(R.id.youtube_playlist_videos_list);
        // Counts the adapter's items rather than the rows attached to the list.
        Host.waitFor("four videos", () -> list.getAdapter().getItemCount() == 4);
        play(row(list, "Acoustic Guitar Lesson"), "stGuitar002");
        Host.waitFor("the playlist to close", () -> !videos.isShowing());
        main.findViewById(R.id.action_edit).performClick();
        Host.run(100);
        row(lists, "Road Trip Guitar").findViewById(R.id.youtube_playlist_item_delete).performClick();
        snack(R.string.deleted);
        Host.waitFor("no playlist", () -> lists.getChildCount() == 0);
        assertTrue(load("YouTubePlaylists").isEmpty());
    }

    @Test
    public void favouritePlaylistFromSearchOpenDelete() throws Exception {
        main = launchGranted();
        RecyclerView results = search("piano");
        // The first tap asks for confirmation and then adds the playlist. The second tap refuses
        // at once with already_existed, and no dialog appears.
        for (int i = 0; i < 2; i++) {
            row(results, "Piano Favourites").findViewById(R.id.playlist_item_favorite_list).performClick();
            if (i == 0) {
                MaterialDialog ask = dialog();
                assertEquals(main.getString(R.string.do_add_favorite_playlist), ask.getContentView().getText().toString());
                ask.getActionButton(DialogAction.POSITIVE).performClick();
            }
            snack(i == 0 ? R.string.added : R.string.already_existed);
        }
        assertEquals("Piano Favourites", load("FavoritePlaylists").get("PLpianoFavs").get(0));
        View library = tab(R.id.navigation_library);
        RecyclerView lists = library.findViewById(R.id.favorite_playlists);
        // Pulled to refresh while the first page is still on its way: the refresh is fetched, and
        // the videos are listed once.
        String items = "/youtube/v3/playlistItems";
        // A baseline, so the hit counts below are relative to requests made earlier in the test.
        int before = Host.youtube.hits(items);
        // Sets 1000 for the playlistItems path, the figure the 1200 run below outlasts.
        Host.youtube.slow.put(items, 1000);
        row(lists, "Piano Favourites").findViewById(R.id.favorite_playlist_item_select).performClick();
        Dialog videos = shown("Favorite_Playlist_Videos_Fragment");
        // Waits until the first page has been requested, so the refresh below overlaps it.
        Host.waitFor("the first page asked", () -> Host.youtube.hits(items) == before + 1);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment")).onRefresh();
        Host.youtube.slow.clear();
        RecyclerView list = videos.findViewById(R.id.favorite_playlist_videos_list);
        // before + 2 means the first page and the refresh were both requested.
        Host.waitFor("two videos, refreshed", () -> texts(list).size() == 2 && Host.youtube.hits(items) == before + 2);
        // 1200 exceeds the 1000 set for the first page, so both answers have come in. The list
        // must still show two rows, not four.
        Host.run(1200);
        assertEquals(2, texts(list).size());
        row(list, "Quiet Piano Morning");
        videos.findViewById(R.id.favorite_playlist_videos_close_button).performClick();
        main.findViewById(R.id.action_edit).performClick();
        Host.run(100);
        row(lists, "Piano Favourites").findViewById(R.id.favorite_playlist_item_delete).performClick();
        snack(R.string.deleted);
        Host.waitFor("no favourite", () -> lists.getChildCount() == 0);
        assertTrue(load("FavoritePlaylists").isEmpty());
    }

    @Test
    public void subscribeFromChannelPlayItsVideoUnsubscribe() throws Exception {
        main = launchGranted();
        RecyclerView results = search("piano");
        // Opening the channel shows its dialog, whose button offers Subscribe while the channel is
        // not saved.
        Button subscribe = channel(results);
        assertEquals(main.getString(R.string.subscribe), subscribe.getText().toString());
        subscribe.performClick();
        snack(R.string.added);
        // The same button now reads Unsubscribe, and the file holds the channel title as its first
        // value.
        assertEquals(main.getString(R.string.unsubscribe), subscribe.getText().toString());
        assertEquals("Piano Hall", load("Subscriptions").get("UCpianoHall").get(0));
        ((View) subscribe.getParent()).findViewById(R.id.subscription_videos_close_button).performClick();

        View library = tab(R.id.navigation_library);
        RecyclerView lists = library.findViewById(R.id.sonostube_subscriptions);
        row(lists, "Piano Hall").findViewById(R.id.sonostube_subscription_item_select).performClick();
        Dialog videos = shown("Subscription_Videos_Fragment");
        // Opened from the Library, the channel dialog hides its subscribe button.
        assertEquals(View.GONE, videos.findViewById(R.id.subscription_videos_subscribe_button).getVisibility());
        RecyclerView list = videos.findViewById(R.id.subscription_videos_list);
        Host.waitFor("the channel's two videos", () -> list.getAdapter().getItemCount() == 2);
        play(row(list, "Piano Study in Blue"), "stPiano0002");
        Host.waitFor("the channel to close", () -> !videos.isShowing());

        // A fresh search reopens the channel from results, where the button now offers
        // Unsubscribe.
        results = search("piano");
        subscribe = channel(results);
        assertEquals(main.getString(R.string.unsubscribe), subscribe.getText().toString());
        subscribe.performClick();
        snack(R.string.deleted);
        assertTrue(load("Subscriptions").isEmpty());
        // Unsubscribing also empties the Library's subscription list, not only the file.
        assertEquals(0, ((RecyclerView) tab(R.id.navigation_library).findViewById(R.id.sonostube_subscriptions)).getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** Opens the search field, types the query and submits it from the keyboard. */
    private RecyclerView search(String query) {
        View screen = tab(R.id.navigation_search);
        screen.findViewById(R.id.toolbar_search).performClick();
        // The search view's editor is found as the first EditText inside it.
        EditText field = (EditText) first(screen.findViewById(R.id.search_view), v -> v instanceof EditText);
        field.setText(query);
        // IME_ACTION_SEARCH submits the text as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return screen.findViewById(R.id.search_list);
    }

    /** Opens the channel "Piano Hall" from the results and returns its subscribe button. */
    private Button channel(RecyclerView results) {
        // Matches the text only in channel_item_title, so a video row with the same words is not
        // taken.
        row(results, R.id.channel_item_title, "Piano Hall").findViewById(R.id.channel_item_select).performClick();
        return shown("Subscription_Videos_Fragment").findViewById(R.id.subscription_videos_subscribe_button);
    }

    /** Launches with storage access granted, noting each snackbar as it is put up. */
    private MainActivity launchGranted() throws Exception {
        // Granting before launch means the Library tab never shows the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Host.launch();
        ((ViewGroup) main.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(R.id.snackbar_text);
                if (text != null) messages.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return main;
    }

    /** A list file left by an earlier run of the app, loaded as App loads it at start. */
    private static void saved(String file, String key, String... values) throws Exception {
        save(file, key, values);
        // All four loaders run whichever file was written, and their results go into the flags.
        // This keeps Utils' in-memory lists in step with the files.
        Utils.bLoadedYouTubePlaylists = Utils.loadYouTubePlaylists();
        Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists();
        Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions();
        Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists();
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, List<String>> load(String file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir(), file)))) {
            // Unchecked cast to the map shape the app writes. It throws if the file is missing or
            // holds another class.
            return (LinkedHashMap<String, List<String>>) in.readObject();
        }
    }

    private static File dir() {
        // The app's list files live in a SonosTube folder on external storage; save, load and the
        // app all use this folder.
        return new File(Environment.getExternalStorageDirectory(), "SonosTube");
    }

    private void create(View library, String name) {
        library.findViewById(R.id.create_playlist_button).performClick();
        Dialog create = shown("Create_Fragment");
        ((EditText) create.findViewById(R.id.create_name)).setText(name);
        // Whether the name is taken or refused is left to the caller's next snack or refused.
        create.findViewById(R.id.create_ok).performClick();
    }

    /** Taps a video's add button and picks the playlist in AddPlaylistFragment. */
    private void addTo(View addButton, String playlist) {
        addButton.performClick();
        Dialog add = shown("Add_Playlist_Fragment");
        row(add.findViewById(R.id.playlist_list), playlist).findViewById(R.id.add_playlist_item_select).performClick();
        // The picker closes after a choice, and the caller then reads the snackbar.
        Host.waitFor("the picker to close", () -> !add.isShowing());
    }

    /** Taps a video row; the trial gate's first-trial dialog comes, and after OK the video goes to the speaker. */
    private void play(View row, String videoId) {
        // Sent as a real touch through the window rather than performClick.
        tap(row.findViewById(R.id.video_item_select));
        MaterialDialog trial = dialog();
        assertEquals(main.getString(R.string.free_trial), trial.getContentView().getText().toString());
        trial.getActionButton(DialogAction.POSITIVE).performClick();
        // Passes only when the app's current video and the first speaker's AV transport URI both
        // name the video.
        Host.waitFor("the video on the speaker", () -> Utils.curVideo != null && Utils.curVideo.mediaId.equals(videoId)
                && Host.speakers.speaker(0).avTransportUri().contains(videoId));
    }

    private void refused(int message) {
        MaterialDialog refusal = dialog();
        assertEquals(main.getString(message), refusal.getContentView().getText().toString());
        refusal.getActionButton(DialogAction.POSITIVE).performClick();
        // Waiting for the dialog to close keeps dialog from returning this refusal again to the
        // next caller.
        Host.waitFor("the refusal to close", () -> !refusal.isShowing());
    }

    private Dialog shown(String tag) {
        // A one-slot array lets the lambda keep the fragment it found. It passes once the fragment
        // exists, its dialog is built and the dialog is showing.
        Fragment[] f = new Fragment[1];
        Host.waitFor(tag, () -> (f[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && ((DialogFragment) f[0]).getDialog() != null && ((DialogFragment) f[0]).getDialog().isShowing());
        return ((DialogFragment) f[0]).getDialog();
    }

    private void snack(int message) {
        snack(main.getString(message));
    }

    /** Waits for a snackbar with the text to have been shown (it may be gone again), and takes it. */
    private void snack(String message) {
        // remove returns true only when an equal text was recorded. The wait therefore ends on the
        // first match and consumes it, even if the snackbar has already gone.
        Host.waitFor("message " + message, () -> messages.remove(message));
    }

    /** A touch on the view's centre, dispatched from its window as a finger's would be. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates. For example, a view at (10, 20) sized 100 by 40 gives
        // (60, 40).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, both dispatched from the root so the touch
        // travels through the whole hierarchy.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(50);
    }

    /** The list row holding the text, scrolling to it if needed. */
    private static View row(RecyclerView list, String text) {
        // An id of 0 lets find accept any TextView in the row.
        return row(list, 0, text);
    }

    private static View row(RecyclerView list, int id, String text) {
        View[] r = new View[1];
        // Cursor for scrolling. Each failed poll scrolls to the next adapter position, wrapping
        // modulo the item count. With 5 items the positions run 0, 1, 2, 3, 4, 0 until the row is
        // attached.
        int[] next = {0};
        Host.waitFor("row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), id, text) != null) {
                    r[0] = list.getChildAt(i);
                    return true;
                }
            }
            // With an empty adapter nothing is scrolled, and the wait just polls again.
            int n = list.getAdapter().getItemCount();
            if (n > 0) list.scrollToPosition(next[0]++ % n);
            return false;
        });
        return r[0];
    }

    /** Adds an entry to a list file, written as the app writes it: a map of key to strings. */
    private static void save(String file, String key, String... values) throws Exception {
        // An existing file is read and merged. A key already present is replaced, not appended to.
        LinkedHashMap<String, List<String>> map = new File(dir(), file).exists() ? load(file) : new LinkedHashMap<>();
        map.put(key, new ArrayList<>(Arrays.asList(values)));
        // Creates the folder on the first save so the output stream can open the file.
        dir().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), file)))) {
            out.writeObject(map);
        }
    }

    private View tab(int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Gives the fragment swap time to finish before the container's view is read.
        Host.run(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static MaterialDialog dialog() {
        // Only the most recent dialog is examined, and it must be a MaterialDialog that is
        // showing.
        Host.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of the first TextView of each row. */
    private static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Buttons are TextViews too, so they are excluded. A row without any other TextView
            // throws here.
            out.add(((TextView) first(list.getChildAt(i), v -> v instanceof TextView && !(v instanceof Button))).getText().toString());
        }
        return out;
    }

    private static int deleteButtons(View root) {
        int n = 0;
        for (int id : new int[]{R.id.youtube_playlist_item_delete, R.id.sonostube_playlist_item_delete,
                R.id.sonostube_subscription_item_delete, R.id.favorite_playlist_item_delete}) {
            // findViewById returns the first match in the tree, so each id counts at most once. A
            // count of 4 means one visible delete button of each kind.
            View b = root.findViewById(id);
            if (b != null && b.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    private static TextView find(View root, int id, String text) {
        // Matches the whole text exactly; with id 0 the view's id is ignored.
        return (TextView) first(root, v -> v instanceof TextView && (id == 0 || v.getId() == id) && ((TextView) v).getText().toString().equals(text));
    }

    /** The first view of the tree, depth first, that passes the test. */
    private static View first(View v, Predicate<View> test) {
        // Pre-order: the view itself is tested before its children, which are searched left to
        // right. It returns null when nothing passes.
        if (test.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }
}
