/*
 * Walks the app's start-up once as a user would and prints each screen's visible text to standard
 * output instead of asserting on it. The steps depend on their order: Host.start runs before any
 * activity is built, the discovery screen before MainActivity, the trending list must be filled
 * before its first row is clicked, and the trial dialog must be accepted before the speaker is
 * looked up by Utils.curUUID. Every screen goes through print, which walks the view tree
 * depth-first.
 */
package mitetec.sonostube;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mitetec.sonostube.Activity.DiscoveryActivity;
import mitetec.sonostube.Activity.MainActivity;
import standin.SonosSpeakers;

/**
 * The app's start here: Robolectric hosts it against the stand-ins of stubs/ (two speakers and
 * YouTube on loopback), launches DiscoveryActivity and prints what each screen shows.
 * Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        // Runs after the test whether it passed or failed, so Host is stopped even when a wait or
        // cast throws part-way.
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        Host.start("Living Room", "Kitchen");
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, Host.launcherIntent()).setup().get();
        print("DiscoveryActivity", discovery.getWindow().getDecorView());
        // Takes the discovery activity and returns the MainActivity it leads to; every later step
        // works on that instance.
        MainActivity main = Host.openNext(discovery);
        RecyclerView results = main.findViewById(R.id.search_list);
        // The first row is clicked further down, so this wait guarantees a view holder exists at
        // position 0 and the lookup does not return null.
        Host.waitFor("the trending list", () -> results.getAdapter().getItemCount() > 0);
        Host.run(500);
        print("MainActivity, Search", main.findViewById(R.id.container));
        // Called directly with null rather than through a click. The dialog fragment is then
        // polled for, because a fragment that has been committed need not be in the manager at
        // once.
        main.showSonosGroup(null);
        Host.waitFor("the group dialog", () -> group(main) != null && group(main).getView() != null);
        Host.run(300);
        print("Group dialog", group(main).getView());
        group(main).dismiss();

        Utils.autoplay = false;
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_item_select).performClick();
        // getLatestDialog only gives the most recent dialog, so this relies on the row click
        // having just opened a MaterialDialog; any other dialog type makes the cast throw.
        MaterialDialog trial = (MaterialDialog) ShadowDialog.getLatestDialog();
        print("Dialog", trial.getWindow().getDecorView());
        trial.getActionButton(DialogAction.POSITIVE).performClick();
        // The lookup uses Utils.curUUID as it stands after the positive button was clicked.
        SonosSpeakers.Speaker speaker = Host.speakers.find(Utils.curUUID);
        Host.waitFor("the speaker to play", () -> SonosSpeakers.PLAYING.equals(speaker.transportState()) && main.player.isPlaying());
        System.out.println("=== MainActivity, player (controls hidden)\n  " + text(main, R.id.title_text) + "  "
                + text(main, R.id.position_text) + " / " + text(main, R.id.duration_text) + (main.player.isPlaying() ? "  picture playing" : ""));
        System.out.println("=== Speaker " + speaker.name() + ": " + speaker.transportState() + " " + speaker.fetchedUrl());
        // Released here so the player does not outlive the test; tearDown then stops Host.
        main.player.release();
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView, and
     * NullPointerException if the activity has no view with that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives null until the dialog fragment has been added under this tag, which is why callers
     * wait before reading its view.
     */
    private static DialogFragment group(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Sonos_Group_Fragment");
    }

    /**
     * The output starts with the screen name, followed by one indented line for each visible
     * TextView that has text.
     */
    private static void print(String screen, View root) {
        StringBuilder out = new StringBuilder("=== " + screen + "\n");
        collect(root, out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so a child of a
        // hidden container never prints even when it is VISIBLE itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Line breaks become spaces so that each text stays on one output line. A Button is a
        // TextView too, so button labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, which gives a depth-first listing that follows
            // the layout's nesting.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
