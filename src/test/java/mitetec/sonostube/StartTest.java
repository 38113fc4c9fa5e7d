/*
 * Checks the launch path in two tests; each one starts Host with a single speaker beforehand and
 * stops it afterwards. The first builds DiscoveryActivity from the launcher intent, checks its
 * discovering message and the static tables in Utils, then hands off to MainActivity. The second
 * gets MainActivity from Host.launch and steps through every bottom-navigation tab.
 */
package mitetec.sonostube;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mitetec.sonostube.Activity.DiscoveryActivity;
import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.InfoFragment;
import mitetec.sonostube.Fragment.LibraryFragment;
import mitetec.sonostube.Fragment.SearchFragment;
import mitetec.sonostube.Fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the app starts from its launcher and MainActivity shows its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.start("Living Room");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void launcherFillsSharedStateAndLooksForSpeakers() throws Exception {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, Host.launcherIntent()).setup().get();
        TextView info = discovery.findViewById(R.id.discovery_info);
        assertEquals(discovery.getString(R.string.discovery_info_discovering), info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
        // App filled the shared state before the first screen.
        assertEquals(4, Utils.allTypes.length);
        assertTrue(Utils.sleepTimes.length == 121 && Utils.boldPanton != null);
        // The returned MainActivity is unused here; the call only has to succeed.
        Host.openNext(discovery);
    }

    @Test
    public void mainActivitySwitchesItsFourTabs() throws Exception {
        MainActivity main = Host.launch();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertTrue(current(main) instanceof SearchFragment);
        // items and screens are parallel arrays: selecting the item at index i must show the
        // fragment class at index i. Search comes last, so the loop also checks that the app
        // returns to the tab it started on.
        int[] items = {R.id.navigation_info, R.id.navigation_library, R.id.navigation_settings, R.id.navigation_search};
        Class<?>[] screens = {InfoFragment.class, LibraryFragment.class, SettingsFragment.class, SearchFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            // The container is read only after Host.run, because selecting an item may commit its
            // fragment later.
            Host.run(100);
            // The class name is the assertion message, so a failure names the tab whose screen was
            // wrong.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(current(main)));
        }
    }

    /**
     * The fragment currently in the container, or null if none has been added.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
