/*
 * Checks speaker discovery, the manual address form, the group dialog and the equalizer against
 * SonosSpeakers speakers that Host starts on the local machine. Tests either launch MainActivity
 * through Host.launch or build DiscoveryActivity themselves. searchFindingNothing points the
 * cling.ssdp.target property at a bound UDP socket that never answers, so the search ends empty,
 * and the discovery countdown is then run out by idling the main looper for six seconds. Speaker
 * state is read both from the SonosSpeakers objects and from Utils' static maps keyed by UUID, and
 * the dialogs are reached through fragments found by tag.
 */
package mitetec.sonostube;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mitetec.sonostube.Activity.DiscoveryActivity;
import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Sonos.SonosController;
import standin.SonosSpeakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J6: finding the speakers, the group dialog and the equalizer, against the stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * The UDP socket that holds the search target's port without answering; it is kept in a field
     * so that tearDown can close it.
     */
    private DatagramSocket silent;

    @After
    public void tearDown() {
        Host.stop();
        // Stays null in tests that never call searchFindingNothing.
        if (silent != null) {
            silent.close();
        }
    }

    @Test
    public void launcherFindsSpeakersAndStoresTheirSettings() throws Exception {
        Host.start("Kitchen", "Living Room");
        SonosSpeakers.Speaker kitchen = Host.speakers.speaker(0), living = Host.speakers.speaker(1);
        // Sets non-default values on Living Room before launch, so that the launch has to read
        // them back into Utils' maps.
        SonosController c = new SonosController(living.ip, living.port());
        c.setVolume(55);
        c.setMute(true);
        c.setBass(-4);
        c.setTreble(6);
        c.setLoudness(false);
        MainActivity main = Host.launch();
        assertEquals("127.0.0.1", Utils.ip);
        // More than zero searches shows the app ran a network search and did not rely only on
        // saved addresses.
        assertTrue(Host.speakers.searches() > 0);
        assertEquals(Set.of(kitchen.uuid, living.uuid), Utils.allControllers.keySet());
        for (SonosSpeakers.Speaker s : Host.speakers.speakers()) {
            assertEquals(s.name(), Utils.allControllers.get(s.uuid).name);
            assertEquals(s.volume(), (int) Utils.volumes.get(s.uuid));
            assertEquals(s.muted(), Utils.mutes.get(s.uuid));
            assertEquals(s.bass(), (int) Utils.basses.get(s.uuid));
            assertEquals(s.treble(), (int) Utils.trebles.get(s.uuid));
            assertEquals(s.loudness(), Utils.loudnesses.get(s.uuid));
        }
        groupButtonShows(main, Host.speakers.find(Utils.curUUID).name());
    }

    @Test
    public void savedSpeakerIsTriedWhenTheSearchFindsNothing() throws Exception {
        Host.start("Kitchen");
        // One saved address has no speaker and one has the real one; afterwards only the one that
        // answered is kept in the saved set.
        Utils.savedIPs.add("127.0.0.99");
        Utils.savedIPs.add(Host.speakers.speaker(0).ip);
        DiscoveryActivity discovery = searchFindingNothing();
        opened(discovery, MainActivity.class);
        assertEquals(Set.of(Host.speakers.speaker(0).uuid), Utils.allControllers.keySet());
        assertEquals(Set.of(Host.speakers.speaker(0).ip), Utils.sharedPref.getStringSet(string(R.string.key_saved_ips), null));
        // Skipped during the countdown: the screen goes, and its countdown with it, so the saved
        // speaker is not tried behind MainActivity.
        ActivityController<DiscoveryActivity> skipped = Robolectric.buildActivity(DiscoveryActivity.class, Host.launcherIntent()).setup();
        // Waits until the search is under way, so that the skip lands during the countdown.
        Host.waitFor("the search", () -> skipped.get().findViewById(R.id.discovery_progress).getVisibility() == View.VISIBLE);
        click(skipped.get(), R.id.discovery_to_search);
        opened(skipped.get(), MainActivity.class);
        skipped.pause().stop().destroy();
        // Idles past the countdown and 1.5 s more; if no activity was started, the countdown died
        // with the destroyed screen.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Host.run(1500);
        assertNull(shadowOf(skipped.get()).getNextStartedActivity());
    }

    @Test
    public void manualAddressFormReachesTheTypedSpeaker() throws Exception {
        Host.start("Kitchen");
        Utils.savedIPs.add("127.0.0.99");
        DiscoveryActivity discovery = searchFindingNothing();
        formShown(discovery);
        // No saved speaker answered: they are forgotten and the form asks for an address.
        assertTrue(Utils.savedIPs.isEmpty());

        // With no Sonos app installed the button only shows a toast; once a launcher activity for
        // com.sonos.acr is registered, the same click starts it.
        click(discovery, R.id.check_sonos);
        assertEquals(string(R.string.sonos_not_installed), ShadowToast.getTextOfLatestToast());
        ComponentName sonos = new ComponentName("com.sonos.acr", "com.sonos.acr.Launcher");
        ShadowPackageManager pm = shadowOf(discovery.getPackageManager());
        pm.addActivityIfNotPresent(sonos);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(sonos, launcher);
        click(discovery, R.id.check_sonos);
        assertEquals("com.sonos.acr", shadowOf(discovery).getNextStartedActivity().getComponent().getPackageName());

        EditText[] fields = {discovery.findViewById(R.id.discovery_ip1), discovery.findViewById(R.id.discovery_ip2),
                discovery.findViewById(R.id.discovery_ip3), discovery.findViewById(R.id.discovery_ip4)};
        // The speaker's dotted address is split into its four parts, one for each field.
        String[] typed = Host.speakers.speaker(0).ip.split("\\.");
        fields[0].setText(typed[0]);
        // 256 is outside 0–255, and the toast appears as soon as the text changes, before any
        // button is pressed.
        fields[1].setText("256");
        assertEquals(string(R.string.ip_not_0_255), ShadowToast.getTextOfLatestToast());
        fields[2].setText(typed[2]);
        fields[3].setText(typed[3]);
        // Pressing the button while 256 is still in the second field gives the second-field
        // message.
        click(discovery, R.id.discovery_again);
        assertEquals(string(R.string.ip_2nd_not_0_255), ShadowToast.getTextOfLatestToast());

        // With the second field empty the button still starts a discovery round, which finds
        // nothing and brings the form back with the no-speaker message.
        fields[1].setText("");
        click(discovery, R.id.discovery_again);
        TextView info = discovery.findViewById(R.id.discovery_info);
        assertEquals(string(R.string.discovery_info_discovering), info.getText().toString());
        countdown(discovery);
        formShown(discovery);
        assertEquals(string(R.string.discovery_info_no_sonos), info.getText().toString());

        fields[1].setText(typed[1]);
        // The last part 99 reaches no speaker, so the try_ip toast shows and the form returns.
        fields[3].setText("99");
        click(discovery, R.id.discovery_again);
        Host.waitFor("no answer", () -> string(R.string.try_ip).equals(ShadowToast.getTextOfLatestToast()));
        formShown(discovery);
        fields[3].setText(typed[3]);
        click(discovery, R.id.discovery_again);
        opened(discovery, MainActivity.class);
        assertEquals(Set.of(Host.speakers.speaker(0).uuid), Utils.allControllers.keySet());
        // The next start reads the port back.
        RuntimeEnvironment.getApplication().onCreate();
        // The port read back on restart is the port of the speakers that Host runs.
        assertEquals(Host.speakers.port(), Utils.savedPort);
    }

    @Test
    public void mainActivityLooksForSpeakersWhenNoneIsKnown() throws Exception {
        Host.start("Kitchen");
        // The real search target is saved before searchFindingNothing overwrites it and restored
        // after leaving discovery, so MainActivity's own search reaches the speakers.
        String target = System.getProperty("cling.ssdp.target");
        DiscoveryActivity discovery = searchFindingNothing();
        formShown(discovery);
        click(discovery, R.id.discovery_to_search);
        System.setProperty("cling.ssdp.target", target);
        MainActivity main = Host.openNext(discovery);
        groupButtonShows(main, "Kitchen");
        assertEquals(Set.of(Host.speakers.speaker(0).uuid), Utils.allControllers.keySet());
    }

    @Test
    public void groupDialogSelectsGroupsAndSetsEachRoom() throws Exception {
        Host.start("Kitchen", "Living Room");
        MainActivity main = Host.launch();
        SonosSpeakers.Speaker first = Host.speakers.find(Utils.curUUID);
        // other is whichever of the two speakers is not the current one.
        SonosSpeakers.Speaker other = Host.speakers.speaker(first == Host.speakers.speaker(0) ? 1 : 0);
        RecyclerView list = groupDialog(main);
        row(list, other.uuid).findViewById(R.id.group_title).performClick();
        groupButtonShows(main, other.name());
        // Selecting a room sends it exactly one SetAVTransportURI.
        assertEquals(1, other.count("SetAVTransportURI"));

        // A drag: each step is sent, and the last one is what the speaker keeps.
        SeekBar volume = row(list, other.uuid).findViewById(R.id.volume_bar);
        // 35 separate steps, as a drag would produce them.
        for (int step = 1; step <= 35; step++)
            volume.setProgress(step);
        Host.waitFor("the volume on the speaker", () -> Utils.volumes.get(other.uuid) == 35 && other.volume() == 35);
        // 300 ms more, so that a late step arriving after the wait would show up as a volume other
        // than 35.
        Host.run(300);
        assertEquals(35, other.volume());
        // Joining puts first into other's group, so other becomes first's coordinator.
        row(list, first.uuid).findViewById(R.id.group_join).performClick();
        groupButtonShows(main, first.name(), other.name());
        assertEquals(other, first.coordinator());
        assertEquals(35, first.volume());
        Button leave = row(list, first.uuid).findViewById(R.id.group_join);
        // The same button turns into a leave button once the join is through.
        Host.waitFor("the leave button", () -> leave.getText().toString().equals(string(R.string.group_leave)));
        leave.performClick();
        groupButtonShows(main, other.name());
        // After leaving, first is its own coordinator again.
        assertEquals(first, first.coordinator());

        // The room's volume button mutes only that room; the other speaker stays unmuted.
        row(list, first.uuid).findViewById(R.id.volume_button).performClick();
        Host.waitFor("the room muted", () -> first.muted() && Utils.mutes.get(first.uuid));
        assertFalse(other.muted());
    }

    @Test
    public void equalizerSetsBassTrebleLoudnessAndResets() throws Exception {
        Host.start("Kitchen");
        SonosSpeakers.Speaker kitchen = Host.speakers.speaker(0);
        MainActivity main = Host.launch();
        row(groupDialog(main), kitchen.uuid).findViewById(R.id.equalizer_button).performClick();
        Host.waitFor("the equalizer", () -> main.getSupportFragmentManager().findFragmentByTag("Equalizer_Fragment") != null);
        View eq = main.getSupportFragmentManager().findFragmentByTag("Equalizer_Fragment").getView();
        assertEquals("Kitchen", ((TextView) eq.findViewById(R.id.equalizer_title)).getText().toString());
        // A drag: the bass steps reach the speaker in order, and the last one stays.
        SeekBar bassBar = eq.findViewById(R.id.equalizer_bass_bar);
        // Steps 0 to 13 leave the speaker at bass 3, so a bar's progress maps to progress − 10: 13
        // gives 3, treble progress 4 gives −6, and the reset's 0 gives progress 10.
        for (int step = 0; step <= 13; step++)
            bassBar.setProgress(step);
        eq.<SeekBar>findViewById(R.id.equalizer_treble_bar).setProgress(4);
        // Loudness starts on, so the click turns it off on the speaker.
        eq.findViewById(R.id.equalizer_loudness).performClick();
        TextView bass = eq.findViewById(R.id.equalizer_bass_number);
        Host.waitFor("the equalizer on the speaker", () -> kitchen.bass() == 3 && kitchen.treble() == -6 && !kitchen.loudness()
                && bass.getText().toString().equals("3"));
        // 300 ms more, so that an earlier step arriving late would show up as a bass other than 3.
        Host.run(300);
        assertEquals(3, kitchen.bass());
        eq.findViewById(R.id.equalizer_reset).performClick();
        // Exactly one ResetBasicEQ is sent, and the bass label shows 0.
        Host.waitFor("the reset", () -> kitchen.count("ResetBasicEQ") == 1 && bass.getText().toString().equals("0"));
        Host.waitFor("the reset on the speaker", () -> kitchen.bass() == 0 && kitchen.treble() == 0 && kitchen.loudness()
                && Utils.basses.get(kitchen.uuid) == 0 && Utils.loudnesses.get(kitchen.uuid));
        assertEquals(10, eq.<SeekBar>findViewById(R.id.equalizer_treble_bar).getProgress());
    }

    /** Opens the group dialog from the Search screen's room button and returns its list. */
    private static RecyclerView groupDialog(MainActivity main) {
        // Opens the dialog and waits until it has one row for each UUID in Utils.uuids.
        main.findViewById(R.id.sonos_group_button).performClick();
        Host.waitFor("the group dialog", () -> main.getSupportFragmentManager().findFragmentByTag("Sonos_Group_Fragment") != null);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("Sonos_Group_Fragment").getView().findViewById(R.id.sonos_group_list);
        Host.waitFor("the rooms", () -> list.getChildCount() == Utils.uuids.size());
        return list;
    }

    private static View row(RecyclerView list, String uuid) {
        // The row's adapter position is the UUID's index in Utils.uuids, and it is waited for
        // until bound.
        Host.waitFor("the room's row", () -> list.findViewHolderForAdapterPosition(Utils.uuids.indexOf(uuid)) != null);
        return list.findViewHolderForAdapterPosition(Utils.uuids.indexOf(uuid)).itemView;
    }

    /** Launches the app with the search answered by nobody and lets its countdown run out. */
    private DiscoveryActivity searchFindingNothing() throws Exception {
        // Port 0 lets the system pick a free port; the socket is bound but never read, so the
        // search gets no answer.
        silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("cling.ssdp.target", "127.0.0.1:" + silent.getLocalPort());
        // setup() runs the activity through create, start and resume with the launcher intent.
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, Host.launcherIntent()).setup().get();
        countdown(discovery);
        return discovery;
    }

    /** Waits for the discovery round to start, then runs its 5 s countdown out. */
    private static void countdown(DiscoveryActivity discovery) {
        View progress = discovery.findViewById(R.id.discovery_progress);
        Host.waitFor("the search", () -> progress.getVisibility() == View.VISIBLE);
        // Six seconds of looper time are enough to outlast the 5 s countdown.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    private static void formShown(DiscoveryActivity discovery) {
        // The form counts as shown only when the progress view is gone and the first address field
        // is visible.
        Host.waitFor("the address form", () -> discovery.findViewById(R.id.discovery_progress).getVisibility() == View.GONE
                && discovery.findViewById(R.id.discovery_ip1).getVisibility() == View.VISIBLE);
    }

    private static void opened(DiscoveryActivity discovery, Class<?> next) {
        // A one-element array lets the lambda keep the intent it popped, because
        // getNextStartedActivity returns each intent only once.
        Intent[] intent = new Intent[1];
        Host.waitFor(next.getSimpleName(), () -> (intent[0] = shadowOf(discovery).getNextStartedActivity()) != null);
        assertEquals(next.getName(), intent[0].getComponent().getClassName());
    }

    private static void click(DiscoveryActivity discovery, int id) {
        discovery.findViewById(id).performClick();
        // Idles the main looper so that work posted by the click has run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    private static void groupButtonShows(MainActivity main, String... rooms) {
        Button button = main.findViewById(R.id.sonos_group_button);
        // The text is split on " + " and compared as sets, so the order of the rooms on the button
        // does not matter.
        Host.waitFor(Set.of(rooms) + " on the group button", () -> Set.of(button.getText().toString().split(" \\+ ")).equals(Set.of(rooms)));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
