/*
 * Runs the startup screen that finds the speaker network and fills the shared Utils state before
 * handing over to MainActivity. While Wi-Fi is connected, discoverSonos binds the UPnP service,
 * whose registry listener reacts to the first matching device, and runs a five-second countdown
 * drawn on the progress circle. If no device is taken by then, the saved addresses are probed one
 * by one; if none answers, the manual address form appears, and discoverAgain queries a typed
 * address. Each successful path asks one seed controller for the group topology, stores the member
 * addresses and port in shared preferences, loads each speaker's settings, picks the current and
 * grouped UUIDs and starts MainActivity. The flags discovered, counting and shownIP are shared by
 * the main thread, the timer and worker threads, and decide whether another discovery round may
 * start.
 */
package mitetec.sonostube.Activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Sonos.SonosUpnpService;
import mitetec.sonostube.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * The fields below are the state shared by the lifecycle callbacks, the countdown, the registry
 * listener and the worker threads that the listener and the countdown start.
 */
public class DiscoveryActivity extends Activity
{
    /**
     * Created in onResume and disposed only through safelyUnsubscribe, which also stops discovery,
     * so dropping this stream and tearing down the UPnP binding always happen together.
     */
    private Disposable networkConnectivitySubscription = null;

    /**
     * Set when the service connection delivers the binder and cleared in onServiceDisconnected;
     * stopDiscovery removes the listener only while this is non-null.
     */
    private AndroidUpnpService upnpService = null;
    /**
     * One listener instance is both added and removed, so removeListener in stopDiscovery finds
     * the very object that onServiceConnected registered.
     */
    private SonosRegistryListener registryListener = new SonosRegistryListener();
    /**
     * True from an accepted bindService call until stopDiscovery runs; it guards unbindService so
     * a connection that is not bound is never unbound.
     */
    private boolean serviceBinded = false;
    /**
     * Set by deviceAdded once a matching device is taken, which makes later reports be ignored and
     * tells the countdown's onFinish that no fallback is needed. It is reset before each new round
     * and whenever the taken device yields no usable topology.
     */
    private boolean discovered = false;
    /**
     * True from the first countdown tick until the round ends; onResume and the retry paths in
     * deviceAdded start a new round only while it is false.
     */
    private boolean counting = false;
    /**
     * The latest round's countdown, cancelled when the screen is destroyed.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * True while the manual address form is on screen; like counting, it keeps onResume and
     * deviceAdded from starting discovery on their own while the user is typing.
     */
    private boolean shownIP = false;

    /**
     * The UDA device type used both to list devices the registry already knows and to send the
     * targeted search in onServiceConnected.
     */
    private static final DeviceType SONOS_DEVICE_TYPE = new UDADeviceType("ZonePlayer");

    // Views of the discovery screen
    private TextView tvInfo, tvNote;
    private ImageView ivInfo;
    private Button bnDiscover, bnCheckSonos, bnToSearch;
    private EditText etIP1, etIP2, etIP3, etIP4;
    private TextView tvDot1, tvDot2, tvDot3;
    private Button bnIPNote;
    /**
     * Circular countdown indicator; hidden at first, shown by discoverSonos and hidden again by
     * showIP.
     */
    private CircleProgressBar cpbProgress;

    /**
     * Binds and styles the views and attaches range checks to the four address fields; discovery
     * itself starts later from onResume, once connectivity is known.
     */
    @Override
    // Executed when application is first started
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Finish if the launcher started this activity while the task already exists
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN))
        {
            // Returning right after finish keeps the rest of setup, including setContentView, from
            // running for an instance that is being discarded, so reopening from the launcher
            // leaves the running task as it is instead of starting discovery again.
            finish();
            return;
        }

        // Bind the views
        setContentView(R.layout.activity_discovery);
        // Every lookup depends on the activity_discovery layout set just above; findViewById
        // before setContentView would return null.
        tvInfo = findViewById(R.id.discovery_info);
        tvNote = findViewById(R.id.discovery_note);
        ivInfo = findViewById(R.id.discovery_offline);
        bnDiscover = findViewById(R.id.discovery_again);
        bnCheckSonos = findViewById(R.id.check_sonos);
        bnToSearch = findViewById(R.id.discovery_to_search);
        etIP1 = findViewById(R.id.discovery_ip1);
        etIP2 = findViewById(R.id.discovery_ip2);
        etIP3 = findViewById(R.id.discovery_ip3);
        etIP4 = findViewById(R.id.discovery_ip4);
        tvDot1 = findViewById(R.id.discovery_dot1);
        tvDot2 = findViewById(R.id.discovery_dot2);
        tvDot3 = findViewById(R.id.discovery_dot3);
        bnIPNote = findViewById(R.id.discovery_ip_note);
        cpbProgress = findViewById(R.id.discovery_progress);

        // Set typefaces of texts
        tvInfo.setTypeface(Utils.semiBoldPanton);
        tvNote.setTypeface(Utils.regularPanton);
        bnDiscover.setTypeface(Utils.semiBoldPanton);
        bnCheckSonos.setTypeface(Utils.lightPanton);
        bnToSearch.setTypeface(Utils.semiBoldPanton);
        etIP1.setTypeface(Utils.regularPanton);
        etIP2.setTypeface(Utils.regularPanton);
        etIP3.setTypeface(Utils.regularPanton);
        etIP4.setTypeface(Utils.regularPanton);
        tvDot1.setTypeface(Utils.semiBoldPanton);
        tvDot2.setTypeface(Utils.semiBoldPanton);
        tvDot3.setTypeface(Utils.semiBoldPanton);
        bnIPNote.setTypeface(Utils.lightPanton);
        cpbProgress.setProgressFormatter(null); // Hide the progress text

        // Set the default state of progress bar
        cpbProgress.setVisibility(View.GONE);

        // Add listener to IP fields
        etIP1.addTextChangedListener(new android.text.TextWatcher()
        {
            public void afterTextChanged(android.text.Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Runs on every edit and checks the whole current text, not only the typed characters.
            // Empty text is skipped so clearing a field stays silent. Example: typing 2, 5, 6
            // parses 2 and 25 without complaint, then 256 exceeds 255 and shows the range toast;
            // the text itself stays in the field.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Check the validity of each entry in the IP text field
                if (!s.toString().equals(""))
                {
                    try
                    {
                        // Integer.parseInt throws NumberFormatException for text that is not a
                        // plain decimal, such as a lone minus sign or a value past the int range;
                        // the catch below turns both into the same range toast.
                        int ip = Integer.parseInt(s.toString());
                        if(ip < 0 || ip > 255)
                        {
                            showToast(R.string.ip_not_0_255);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        showToast(R.string.ip_not_0_255);
                    }
                }
            }
        });
        // Same check as for the first field, repeated per field so each watcher reads only its own
        // text; the toast is advisory and does not block further typing.
        etIP2.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Check the validity of each entry in the IP text field
                if (!s.toString().equals(""))
                {
                    try
                    {
                        int ip = Integer.parseInt(s.toString());
                        if(ip < 0 || ip > 255)
                        {
                            showToast(R.string.ip_not_0_255);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        showToast(R.string.ip_not_0_255);
                    }
                }
            }
        });
        // Third octet's watcher; discoverAgain validates all four values again before using any of
        // them, so this check only gives early feedback.
        etIP3.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Check the validity of each entry in the IP text field
                if (!s.toString().equals(""))
                {
                    try
                    {
                        int ip = Integer.parseInt(s.toString());
                        if(ip < 0 || ip > 255)
                        {
                            showToast(R.string.ip_not_0_255);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        showToast(R.string.ip_not_0_255);
                    }
                }
            }
        });
        // Fourth octet's watcher; a value such as 300 is reported as soon as its third digit is
        // typed, while 30 passes.
        etIP4.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Check the validity of each entry in the IP text field
                if (!s.toString().equals(""))
                {
                    try
                    {
                        int ip = Integer.parseInt(s.toString());
                        if(ip < 0 || ip > 255)
                        {
                            showToast(R.string.ip_not_0_255);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        showToast(R.string.ip_not_0_255);
                    }
                }
            }
        });
    }

    /**
     * Restarts connectivity watching each time the screen returns to the foreground. Because
     * safelyUnsubscribe also stops discovery, a binding left from an earlier round is dropped
     * before the new subscription can start another; emissions arrive on the main thread, so the
     * handler may touch views directly.
     */
    @Override
    // Executed when the activity becomes visible and resumes from pause
    protected void onResume()
    {
        super.onResume();

        // Drop any existing subscription and stop discovery
        safelyUnsubscribe(networkConnectivitySubscription);

        // Observe network connectivity changes
        networkConnectivitySubscription = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectivity ->
                {
                    // Check the current network connectivity state
                    NetworkInfo.State state = connectivity.state();
                    // Only a connected state on the Wi-Fi network type counts; mobile data, or
                    // Wi-Fi that is still connecting, falls to the offline branch below.
                    int type = connectivity.type();

                    // First check if we have good connectivity
                    if(state == NetworkInfo.State.CONNECTED && type == ConnectivityManager.TYPE_WIFI)
                    {
                        // Show that the app is discovering Sonos network and start discovering
                        if(!counting && !shownIP)
                        {
                            // Reached only when no countdown is running and the manual form is not
                            // shown, so a connectivity event during a round or while the user
                            // types an address changes nothing on screen.
                            tvInfo.setText(R.string.discovery_info_discovering);
                            tvInfo.setVisibility(View.VISIBLE);
                            tvNote.setVisibility(View.INVISIBLE);
                            ivInfo.setVisibility(View.INVISIBLE);
                            bnDiscover.setVisibility(View.INVISIBLE);
                            bnCheckSonos.setVisibility(View.INVISIBLE);
                            bnToSearch.setVisibility(View.INVISIBLE);
                            etIP1.setVisibility(View.INVISIBLE);
                            etIP2.setVisibility(View.INVISIBLE);
                            etIP3.setVisibility(View.INVISIBLE);
                            etIP4.setVisibility(View.INVISIBLE);
                            tvDot1.setVisibility(View.INVISIBLE);
                            tvDot2.setVisibility(View.INVISIBLE);
                            tvDot3.setVisibility(View.INVISIBLE);
                            bnIPNote.setVisibility(View.INVISIBLE);

                            // The device's own address is looked up only while Utils.ip is still
                            // null, so later emissions keep the first value found.
                            if(Utils.ip == null)
                            {
                                // Obtain the device's Wi-Fi IP address
                                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                if (wm != null)
                                {
                                    // formatIpAddress turns the int from WifiInfo into dotted IPv4
                                    // text; if the WifiManager is unavailable, Utils.ip stays null
                                    // and discovery proceeds without it.
                                    Utils.ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                                }
                            }

                            // Cleared before the round so deviceAdded accepts the first matching
                            // device again.
                            discovered = false;
                            discoverSonos();
                        }
                    }
                    else
                    {
                        // Otherwise, show that Wi-Fi is not enabled
                        tvInfo.setText(R.string.discovery_info_no_wifi);
                        // Any other state, including Wi-Fi dropping mid-round, shows the offline
                        // notice with its icon; this branch neither starts nor stops discovery.
                        tvInfo.setVisibility(View.VISIBLE);
                        tvNote.setVisibility(View.INVISIBLE);
                        ivInfo.setVisibility(View.VISIBLE);
                        bnDiscover.setVisibility(View.INVISIBLE);
                        bnCheckSonos.setVisibility(View.INVISIBLE);
                        bnToSearch.setVisibility(View.INVISIBLE);
                        etIP1.setVisibility(View.INVISIBLE);
                        etIP2.setVisibility(View.INVISIBLE);
                        etIP3.setVisibility(View.INVISIBLE);
                        etIP4.setVisibility(View.INVISIBLE);
                        tvDot1.setVisibility(View.INVISIBLE);
                        tvDot2.setVisibility(View.INVISIBLE);
                        tvDot3.setVisibility(View.INVISIBLE);
                        bnIPNote.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    // Executed when the current activity is hidden
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    // Executed when the current activity is destroyed
    protected void onDestroy()
    {
        // This also unbinds the UPnP service, so no listener outlives the activity, and no
        // countdown finishes on it.
        safelyUnsubscribe(networkConnectivitySubscription);
        if (countDownTimer != null)
            countDownTimer.cancel();
        shownIP = false;

        super.onDestroy();
    }

    /**
     * Click handler for the retry button. With all four fields filled and in range it queries the
     * typed address directly on a worker thread; with any field empty it runs an ordinary
     * discovery round instead. An out-of-range octet stops at the first bad field, shows that
     * octet's own message and returns to the form.
     */
    public void discoverAgain(View v)
    {
        // Cleared first so the form hides and, on the empty-field path, a retry from deviceAdded
        // is not blocked by a stale flag.
        shownIP = false;
        // Show that the app is discovering Sonos network and start discovering
        tvInfo.setText(R.string.discovery_info_discovering);
        tvInfo.setVisibility(View.VISIBLE);
        tvNote.setVisibility(View.INVISIBLE);
        ivInfo.setVisibility(View.INVISIBLE);
        bnDiscover.setVisibility(View.INVISIBLE);
        bnCheckSonos.setVisibility(View.INVISIBLE);
        bnToSearch.setVisibility(View.INVISIBLE);
        etIP1.setVisibility(View.INVISIBLE);
        etIP2.setVisibility(View.INVISIBLE);
        etIP3.setVisibility(View.INVISIBLE);
        etIP4.setVisibility(View.INVISIBLE);
        tvDot1.setVisibility(View.INVISIBLE);
        tvDot2.setVisibility(View.INVISIBLE);
        tvDot3.setVisibility(View.INVISIBLE);
        bnIPNote.setVisibility(View.INVISIBLE);

        // Read the four IP fields
        String ip1String = etIP1.getText().toString();
        String ip2String = etIP2.getText().toString();
        String ip3String = etIP3.getText().toString();
        String ip4String = etIP4.getText().toString();

        // Continue with discovery if any IP field is empty
        if(ip1String.equals("") || ip2String.equals("") || ip3String.equals("") || ip4String.equals(""))
        {
            // A single empty field, for example a blank fourth octet, is enough to skip the manual
            // path and go back to automatic discovery.
            discovered = false;
            discoverSonos();
            return;
        }

        // Check the validity of each entry in the IP text field
        int ip1 = Utils.toInt(ip1String);
        // Octets are checked in order, so with 300 in the first field and 999 in the fourth only
        // the first message appears; showIP brings the form back without clearing what was typed.
        if(ip1 < 0 || ip1 > 255)
        {
            showToast(R.string.ip_1st_not_0_255);
            showIP();
            return;
        }
        int ip2 = Utils.toInt(ip2String);
        if(ip2 < 0 || ip2 > 255)
        {
            showToast(R.string.ip_2nd_not_0_255);
            showIP();
            return;
        }
        int ip3 = Utils.toInt(ip3String);
        if(ip3 < 0 || ip3 > 255)
        {
            showToast(R.string.ip_3rd_not_0_255);
            showIP();
            return;
        }
        int ip4 = Utils.toInt(ip4String);
        if(ip4 < 0 || ip4 > 255)
        {
            showToast(R.string.ip_4th_not_0_255);
            showIP();
            return;
        }

        // Build the seed IP
        final String ip = String.format("%s.%s.%s.%s", ip1String, ip2String, ip3String, ip4String);

        // Create a controller to communicate with the seed IP speaker
        final SonosController seedController = new SonosController(ip, Utils.savedPort);
        // The topology query and the settings reads go through SonosController off the main
        // thread; screen changes from here go back through runOnUiThread or showIP.
        new Thread(){
            @Override
            public void run()
            {
                // Get all the speakers from the seed controller
                LinkedHashMap<String, SonosController> map = seedController.getGroupTopology();

                // Clear all stale information
                map.remove(null);

                // Check if the speakers are found
                if (map.isEmpty())
                {
                    // Show error and go back to discovery screen
                    runOnUiThread(() -> showToast(R.string.try_ip));
                    // The toast is posted to the main thread and showIP posts its own block, so
                    // both reach the screen through the main thread's queue rather than from this
                    // worker.
                    showIP();
                }
                else
                {
                    // We found these speakers working at this IP
                    Utils.savedIPs.clear();
                    // savedIPs is replaced by the address of every speaker in the topology, not
                    // only the seed, so later rounds can probe any of them.
                    for(SonosController c : map.values())
                    {
                        Utils.savedIPs.add(c.ip);
                    }

                    // Obtain the application's shared preferences
                    if(Utils.sharedPref == null)
                    {
                        // Preferences are opened lazily on first need and kept in Utils for every
                        // later path.
                        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    }

                    // Save the IP list and corresponding port for future use
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    // apply records the change in memory at once and writes it to disk in the
                    // background, so this worker does not wait for storage.
                    editor.putStringSet(getString(R.string.key_saved_ips), Utils.savedIPs);
                    editor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                    editor.apply();

                    if (!map.isEmpty())
                    {
                        // From here the topology map becomes the app-wide controller table, keyed
                        // by UUID in the order the topology returned them.
                        Utils.allControllers = map;

                        // Collect all available UUIDs and initialize their settings
                        Utils.uuids = new ArrayList<>();
                        // Each UUID first gets neutral defaults (bass 0, treble 0, loudness on,
                        // volume 0, unmuted) so every listed speaker has an entry in all five maps
                        // even if its controller is missing.
                        for (String s : Utils.allControllers.keySet())
                        {
                            if (s == null) continue;

                            Utils.uuids.add(s);
                            Utils.basses.put(s, 0);
                            Utils.trebles.put(s, 0);
                            Utils.loudnesses.put(s, true);
                            Utils.volumes.put(s, 0);
                            Utils.mutes.put(s, false);

                            SonosController cur = Utils.allControllers.get(s);
                            if (cur == null) continue;

                            // Values read from the controller replace those defaults; a null
                            // controller keeps the defaults through the continue above.
                            Utils.basses.put(s, cur.getBass());
                            Utils.trebles.put(s, cur.getTreble());
                            Utils.loudnesses.put(s, cur.getLoudness());
                            Utils.volumes.put(s, cur.getVolume());
                            Utils.mutes.put(s, cur.getMute());
                        }

                        // Sort the list to make UUID order stay the same
                        if (Utils.uuids != null && Utils.uuids.size() > 1)
                        {
                            // Sorting gives uuids a lexicographic order independent of topology
                            // order; null keys were removed and skipped above, so the comparison
                            // meets no null.
                            try
                            {
                                Collections.sort(Utils.uuids);
                            }
                            catch (NullPointerException e)
                            {
                            }
                        }

                        // Pick a default UUID as selected
                        // Check if the currently selected controller actually exists
                        if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID))
                        {
                            // Select the first controller by default
                            Utils.curUUID = Utils.allControllers.keySet().iterator().next();
                            // Deselect the relative controllers
                            Utils.relativeUUIDs.clear();

                            // Store the latest UUID to preference
                            if (Utils.curUUID != null)
                            {
                                // Reached only when the saved current UUID is null or absent from
                                // the new table: the first key in topology order, not the sorted
                                // uuids order, becomes current, every remembered relative is
                                // dropped, and the new choice is stored through the same editor
                                // used above.
                                editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                                editor.apply();
                            }
                        }

                        // Set the selected flag to true and retrieve its initial information
                        if (Utils.curUUID != null)
                        {
                            SonosController cur = Utils.allControllers.get(Utils.curUUID);

                            if (cur != null)
                            {
                                // Only the current speaker is marked active here and has its
                                // alarms cached in Utils.onAlarms; relatives are marked active
                                // below once they rejoin its group.
                                cur.active = true;
                                Utils.onAlarms = cur.listAlarms();
                            }
                        }

                        // Remove any relative controllers that don't exist
                        if (Utils.relativeUUIDs.isEmpty())
                        {
                            // No relatives means the stored key is removed rather than written as
                            // an empty set.
                            editor.remove(getString(R.string.key_relative_uuids));
                            editor.apply();
                        }
                        else
                        {
                            // Relatives missing from the new table are dropped through the
                            // iterator, which keeps the walk valid while removing.
                            Iterator<String> iter = Utils.relativeUUIDs.iterator();
                            while (iter.hasNext())
                            {
                                String cur = iter.next();
                                if (!Utils.allControllers.containsKey(cur))
                                {
                                    iter.remove();
                                }
                            }

                            // Store the selected relative UUIDs into preference
                            if (Utils.relativeUUIDs.isEmpty())
                            {
                                editor.remove(getString(R.string.key_relative_uuids));
                                editor.apply();
                            }
                            else
                            {
                                editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                                editor.apply();
                            }
                        }

                        // Keep a temporary copy of the relatives that are selected
                        // Empty the current group before doing that
                        Set<String> tmp = new HashSet<>(Utils.relativeUUIDs);
                        // The survivors are copied out and the live set cleared, so only speakers
                        // that accept the regroup are put back.
                        Utils.relativeUUIDs.clear();

                        // Check if any of the relative controllers are still selected
                        for (String uuid : tmp)
                        {
                            if (Utils.curUUID == null || uuid == null ||!Utils.allControllers.containsKey(uuid))
                            {
                                // Skip any of the controller that is null or unselected
                                continue;
                            }

                            SonosController relative = Utils.allControllers.get(uuid);

                            // addToGroup is asked to join the relative to the current speaker; a
                            // null result leaves it out of relativeUUIDs and inactive. Example:
                            // remembered relatives B and C where only B's call returns a value
                            // leave relativeUUIDs holding B alone.
                            if (relative != null && relative.addToGroup(Utils.curUUID) != null)
                            {
                                Utils.relativeUUIDs.add(uuid);
                                relative.active = true;
                            }
                        }

                        // Store the selected relative UUIDs into preference
                        if (Utils.relativeUUIDs.isEmpty())
                        {
                            // Stored after regrouping, so preferences hold the relatives that
                            // actually rejoined rather than those merely remembered.
                            editor.remove(getString(R.string.key_relative_uuids));
                            editor.apply();
                        }
                        else
                        {
                            editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                            editor.apply();
                        }

                        // If all is good, switch to the Main Activity
                        Intent intent = new Intent(DiscoveryActivity.this, MainActivity.class);
                        // finish removes this screen from the back stack, so back navigation from
                        // MainActivity does not return to discovery.
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        discovered = false;
                        discoverSonos();
                    }
                }
            }
        }.start();
    }

    /**
     * Click handler that opens the companion app named by the package string when the package
     * manager knows it; a null launch intent, as for a package without a launcher activity, does
     * nothing.
     */
    public void openSonos(View v)
    {
        if(isAppInstalled("com.sonos.acr"))
        {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.sonos.acr");
            if(launchIntent != null)
            {
                startActivity(launchIntent);
            }
        }
        else
        {
            showToast(R.string.sonos_not_installed);
        }
    }

    /**
     * Skips discovery and opens MainActivity with whatever controller state Utils already holds;
     * finish removes this screen from the back stack.
     */
    public void toSearch(View v)
    {
        // Go on to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Binding through the application context ties the connection to the app rather than this
     * activity, so stopDiscovery must unbind through the same context. BIND_AUTO_CREATE starts the
     * service if needed; the result records whether the bind was accepted, and the listener is
     * attached only later in onServiceConnected.
     */
    private void startDiscovery()
    {
        // Bind Sonos UPNP service to discover devices
        serviceBinded = getApplicationContext().bindService(new Intent(this, SonosUpnpService.class), sonosServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Can be called repeatedly: the listener removal needs a connected service and the unbind
     * needs a recorded bind, and serviceBinded is cleared before unbinding so a second call skips
     * it.
     */
    private void stopDiscovery()
    {
        // Unregister listener and unbind service when we are done
        if (upnpService != null)
        {
            upnpService.getRegistry().removeListener(registryListener);
        }

        if (serviceBinded)
        {
            serviceBinded = false;
            getApplicationContext().unbindService(sonosServiceConnection);
        }
    }

    /**
     * Starts one round: binds the service, shows the progress circle and runs a five-second
     * countdown. Matching devices reported meanwhile go to deviceAdded; when the countdown ends
     * without one, onFinish falls back to the saved addresses and then to the manual form.
     */
    private void discoverSonos()
    {
        // Cleared so the flag set by an earlier form does not block deviceAdded's retries during
        // this round.
        shownIP = false;
        startDiscovery();
        // Posted because this method is also reached from deviceAdded's worker thread, where views
        // may not be touched.
        runOnUiThread(() ->
        {
            cpbProgress.setProgress(0);
            cpbProgress.setVisibility(View.VISIBLE);
        });

        try
        {
            // Reset before the new timer; the first onTick sets it again, and each end of the
            // round clears it.
            counting = false;
            // Five seconds in 50 ms steps, about a hundred ticks across the 0 to 100 progress
            // range. The timer is kept in countDownTimer so onDestroy can cancel it.
            countDownTimer = new CountDownTimer(5000, 50)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Set on every tick. The progress cast applies to millisUntilFinished before
                    // the int arithmetic: with 2500 ms left the bar shows 100 - 2500*100/5000 =
                    // 50, and with 4950 ms left it shows 1.
                    counting = true;
                    // Show discovery progress bar
                    runOnUiThread(() -> cpbProgress.setProgress(100 - (int)millisUntilFinished * 100 / 5000));
                }

                // Ends the round whatever its outcome: safelyUnsubscribe unbinds the service and
                // disposes the connectivity stream, so connectivity changes no longer restart
                // discovery until the next onResume.
                @Override
                public void onFinish()
                {
                    // Stop discovery and the connectivity subscription
                    safelyUnsubscribe(networkConnectivitySubscription);

                    // When no device was taken in time, the saved addresses are tried before
                    // asking the user.
                    if(!discovered)
                    {
                        // Check if we have any saved IP
                        if(Utils.savedIPs.isEmpty())
                        {
                            // An empty saved list means there is nothing to probe, so the manual
                            // form appears at once.
                            showIP();
                            counting = false;
                        }
                        else
                        {
                            // Query network for Sonos IP reachability
                            new Thread()
                            {
                                // The probes and the topology query run off the main thread; only
                                // the no-answer branch posts back to it as a whole.
                                @Override
                                public void run()
                                {
                                    // Find the first saved IP that answers
                                    String controllerIP = null;
                                    // Iterates a copy so changes to Utils.savedIPs elsewhere do
                                    // not disturb this loop; HashSet order is unspecified, so
                                    // which reachable address is found first is not fixed.
                                    Set<String> copy = new HashSet<>(Utils.savedIPs);
                                    for(String ip : copy)
                                    {
                                        // Every probe uses the single saved port, which was stored
                                        // together with the address set.
                                        if(new SonosController(ip, Utils.savedPort).checkExistence())
                                        {
                                            controllerIP = ip;
                                            break;
                                        }
                                    }

                                    // A reachable address seeds the same topology load used by the
                                    // other paths; if none answered, the saved list is dropped in
                                    // the else branch.
                                    if (controllerIP != null)
                                    {
                                        // Get all the speakers from the seed controller
                                        LinkedHashMap<String, SonosController> map = new SonosController(controllerIP, Utils.savedPort).getGroupTopology();

                                        // Clear all stale information
                                        map.remove(null);

                                        // Check if the speakers are found
                                        if (map.isEmpty())
                                        {
                                            // Show error and go back to discovery screen
                                            showIP();
                                            // Both flags then hold back automatic restarts until
                                            // the user acts on the form; shownIP is set when the
                                            // posted showIP block runs.
                                            counting = false;
                                        }
                                        else
                                        {
                                            // We found these speakers working at this IP
                                            Utils.savedIPs.clear();
                                            // The probed list is replaced by all current topology
                                            // members, so the saved set follows the present
                                            // topology rather than the old list.
                                            for (SonosController c : map.values())
                                            {
                                                Utils.savedIPs.add(c.ip);
                                            }

                                            // Obtain the application's shared preferences
                                            if (Utils.sharedPref == null)
                                            {
                                                Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                            }

                                            // Save the IP list and corresponding port for future use
                                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                            editor.putStringSet(getString(R.string.key_saved_ips), Utils.savedIPs);
                                            editor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                                            editor.apply();

                                            // No second emptiness check is needed here, since the
                                            // map was found non-empty just above.
                                            Utils.allControllers = map;

                                            // Collect all available UUIDs and initialize their settings
                                            Utils.uuids = new ArrayList<>();
                                            // Defaults first, then the speaker's own values where
                                            // a controller exists, so each UUID gets all five
                                            // settings entries.
                                            for (String s : Utils.allControllers.keySet())
                                            {
                                                if (s == null) continue;

                                                Utils.uuids.add(s);
                                                Utils.basses.put(s, 0);
                                                Utils.trebles.put(s, 0);
                                                Utils.loudnesses.put(s, true);
                                                Utils.volumes.put(s, 0);
                                                Utils.mutes.put(s, false);

                                                SonosController cur = Utils.allControllers.get(s);
                                                if (cur == null) continue;

                                                Utils.basses.put(s, cur.getBass());
                                                Utils.trebles.put(s, cur.getTreble());
                                                Utils.loudnesses.put(s, cur.getLoudness());
                                                Utils.volumes.put(s, cur.getVolume());
                                                Utils.mutes.put(s, cur.getMute());
                                            }

                                            // Sort the list to make UUID order stay the same
                                            if (Utils.uuids != null && Utils.uuids.size() > 1)
                                            {
                                                // A stable sort keeps uuids in the same order across
                                                // runs even if the topology lists speakers
                                                // differently.
                                                try
                                                {
                                                    Collections.sort(Utils.uuids);
                                                }
                                                catch (NullPointerException e)
                                                {
                                                }
                                            }

                                            // Pick a default UUID as selected
                                            // Check if the currently selected controller actually exists
                                            if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID))
                                            {
                                                // Select the first controller by default
                                                Utils.curUUID = Utils.allControllers.keySet().iterator().next();
                                                // Deselect the relative controllers
                                                Utils.relativeUUIDs.clear();

                                                // Store the latest UUID to preference
                                                if (Utils.curUUID != null)
                                                {
                                                    // The editor opened above is reused; each apply
                                                    // pushes the edits made since the previous one, here
                                                    // only the current UUID.
                                                    editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                                                    editor.apply();
                                                }
                                            }

                                            // Set the selected flag to true and retrieve its initial information
                                            if (Utils.curUUID != null)
                                            {
                                                SonosController cur = Utils.allControllers.get(Utils.curUUID);

                                                if (cur != null)
                                                {
                                                    // Marks the current speaker active and caches its
                                                    // alarm list in Utils.onAlarms for the main screen.
                                                    cur.active = true;
                                                    Utils.onAlarms = cur.listAlarms();
                                                }
                                            }

                                            // Clear the stored relative UUIDs if there are none
                                            if (Utils.relativeUUIDs.isEmpty())
                                            {
                                                // This path removes the stored relatives only when
                                                // none are remembered and does not prune them first;
                                                // the containsKey check in the loop below skips any
                                                // that left the topology.
                                                editor.remove(getString(R.string.key_relative_uuids));
                                                editor.apply();
                                            }

                                            // Keep a temporary copy of the relatives that are selected
                                            // Empty the current group before doing that
                                            Set<String> tmp = new HashSet<>(Utils.relativeUUIDs);
                                            // Cleared before the loop so relatives that fail to
                                            // rejoin are dropped from memory as well as from
                                            // preferences.
                                            Utils.relativeUUIDs.clear();

                                            // Check if any of the relative controllers are still selected
                                            for (String uuid : tmp)
                                            {
                                                if (Utils.curUUID == null || uuid == null || !Utils.allControllers.containsKey(uuid))
                                                {
                                                    // Skip any of the controller that is null or unselected
                                                    continue;
                                                }

                                                SonosController relative = Utils.allControllers.get(uuid);

                                                // Only a non-null addToGroup result counts as
                                                // joined; a rejoined relative is marked active like
                                                // the current speaker.
                                                if (relative != null && relative.addToGroup(Utils.curUUID) != null)
                                                {
                                                    Utils.relativeUUIDs.add(uuid);
                                                    relative.active = true;
                                                }
                                            }

                                            // Store the selected relative UUIDs into preference
                                            if (Utils.relativeUUIDs.isEmpty())
                                            {
                                                editor.remove(getString(R.string.key_relative_uuids));
                                                editor.apply();
                                            }
                                            else
                                            {
                                                editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                                                editor.apply();
                                            }

                                            // If all is good, switch to the Main Activity
                                            Intent intent = new Intent(DiscoveryActivity.this, MainActivity.class);
                                            // counting is cleared last, after the hand-over to
                                            // MainActivity has been requested.
                                            startActivity(intent);
                                            finish();
                                            counting = false;
                                        }
                                    }
                                    else
                                    {
                                        // Runs as one posted block on the main thread: the saved
                                        // list is emptied, its keys are removed and the form is
                                        // shown together.
                                        runOnUiThread(() ->
                                        {
                                            // Clear the saved IPs and ports
                                            Utils.savedIPs.clear();
                                            // Obtain the application's shared preferences
                                            if (Utils.sharedPref == null)
                                            {
                                                Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                            }

                                            // Remove the IP and port from preferences
                                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                            // Both the address set and the port are removed, so
                                            // nothing from the unreachable list is read back from
                                            // preferences.
                                            editor.remove(getString(R.string.key_saved_ips));
                                            editor.remove(getString(R.string.key_saved_port));
                                            editor.apply();

                                            showIP();
                                            counting = false;
                                        });
                                    }
                                }
                            }.start();
                        }
                    }
                    else
                    {
                        // A device was taken during the round; deviceAdded's worker finishes the
                        // hand-over, so only the flag is cleared here.
                        counting = false;
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            // Any exception while creating or starting the timer ends the round at the manual form
            // instead of leaving the screen in the discovering state.
            e.printStackTrace();
            // Show the IP entering fields and let the user enter IP
            showIP();
            counting = false;
        }
    }

    /**
     * Stops discovery before disposing even when the subscription is null or already disposed, so
     * callers use it as the single teardown for both. Example: a call from onFinish after
     * deviceAdded already ran still reaches stopDiscovery, which then finds nothing bound and
     * skips unbinding.
     */
    private void safelyUnsubscribe(final Disposable subscription)
    {
        stopDiscovery();
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
    }

    /**
     * Registry callbacks all funnel into deviceAdded, which filters by display string, so other
     * devices the registry reports are ignored there.
     */
    private class SonosRegistryListener extends DefaultRegistryListener
    {
        /**
         * Reacting when discovery of a remote device starts, as well as when it is added, lets a
         * device be taken at first sight; the discovered flag makes the second report for it do
         * nothing.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, final RemoteDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device)
        {
            deviceAdded(device);
        }

        /**
         * Called both from registry callbacks and from onServiceConnected on the main thread. The
         * network work is always moved to a new thread. Synchronized, so that of two devices
         * reported at once only the first is taken.
         */
        private synchronized void deviceAdded(final Device device)
        {
            if(!discovered)
            {
                final String displayString = device.getDisplayString();
                // Matching is by text in the display string, not by device type, so a device whose
                // display string contains that word is taken whichever callback reported it.
                if(displayString.contains("Sonos"))
                {
                    // Set before the teardown and the network work so reports arriving while this
                    // runs are ignored.
                    discovered = true;
                    // Stop discovery and the connectivity subscription
                    safelyUnsubscribe(networkConnectivitySubscription);

                    // Extract the IP and port from the device descriptor URL
                    String[] split = device.getIdentity().toString().split("Descriptor: http://");
                    // The identity text must split into exactly two parts around the descriptor
                    // marker; otherwise the device is released and a new round may be tried.
                    if(split.length == 2)
                    {
                        // A fixed count of trailing characters is cut from the text after the
                        // marker, and the rest is split on colons; anything other than exactly a
                        // host part and a port part is rejected below.
                        String[] hostAndPort = split[1].substring(0, split[1].length()-27).split(":");
                        if(hostAndPort.length == 2)
                        {
                            final String ip = hostAndPort[0];
                            // Integer.valueOf parses the port as decimal; this port replaces
                            // Utils.savedPort in the worker below.
                            final int port = Integer.valueOf(hostAndPort[1]);

                            // Query this Sonos controller for its topology
                            new Thread(() ->
                            {
                                // Get all the speakers from the seed controller
                                LinkedHashMap<String, SonosController> map = new SonosController(ip, port).getGroupTopology();

                                // Clear all stale information
                                map.remove(null);

                                // Clear the saved IPs and ports
                                Utils.savedIPs.clear();
                                // The discovered port becomes the saved one while savedIPs is
                                // refilled from the topology; an empty topology still stores an
                                // empty address set.
                                Utils.savedPort = port;
                                // We found these speakers working at this IP
                                for(SonosController c : map.values())
                                {
                                    Utils.savedIPs.add(c.ip);
                                }

                                // Obtain the application's shared preferences
                                if(Utils.sharedPref == null)
                                {
                                    Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                }

                                // Store all these controllers' information
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putStringSet(getString(R.string.key_saved_ips), Utils.savedIPs);
                                editor.putInt(getString(R.string.key_saved_port), Utils.savedPort);
                                editor.apply();

                                // Only a non-empty topology updates the controller table and
                                // continues to MainActivity; an empty one releases the device and
                                // may start a new round.
                                if (!map.isEmpty())
                                {
                                    // Replaces the controller table wholesale, while the settings
                                    // maps are updated per UUID, so entries for speakers no longer
                                    // present stay in those maps.
                                    Utils.allControllers = map;

                                    // Collect all available UUIDs and initialize their settings
                                    Utils.uuids = new ArrayList<>();
                                    for (String s : Utils.allControllers.keySet())
                                    {
                                        if (s == null) continue;

                                        Utils.uuids.add(s);
                                        Utils.basses.put(s, 0);
                                        Utils.trebles.put(s, 0);
                                        Utils.loudnesses.put(s, true);
                                        Utils.volumes.put(s, 0);
                                        Utils.mutes.put(s, false);

                                        SonosController cur = Utils.allControllers.get(s);
                                        if (cur == null) continue;

                                        Utils.basses.put(s, cur.getBass());
                                        Utils.trebles.put(s, cur.getTreble());
                                        Utils.loudnesses.put(s, cur.getLoudness());
                                        Utils.volumes.put(s, cur.getVolume());
                                        Utils.mutes.put(s, cur.getMute());
                                    }

                                    // Sort the list to make UUID order stay the same
                                    if (Utils.uuids != null && Utils.uuids.size() > 1)
                                    {
                                        try
                                        {
                                            Collections.sort(Utils.uuids);
                                        }
                                        catch (NullPointerException e)
                                        {
                                        }
                                    }

                                    // Pick a default UUID as selected
                                    // Check if the currently selected controller actually exists
                                    if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID))
                                    {
                                        // Select the first controller by default
                                        Utils.curUUID = Utils.allControllers.keySet().iterator().next();
                                        // Deselect the relative controllers
                                        Utils.relativeUUIDs.clear();

                                        // Store the latest UUID to preference
                                        if (Utils.curUUID != null)
                                        {
                                            editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                                            editor.apply();
                                        }
                                    }

                                    // Set the selected flag to true and retrieve its initial information
                                    if (Utils.curUUID != null)
                                    {
                                        SonosController cur = Utils.allControllers.get(Utils.curUUID);

                                        if (cur != null)
                                        {
                                            cur.active = true;
                                            Utils.onAlarms = cur.listAlarms();
                                        }
                                    }

                                    // Remove any relative controllers that don't exist
                                    if (Utils.relativeUUIDs.isEmpty())
                                    {
                                        editor.remove(getString(R.string.key_relative_uuids));
                                        editor.apply();
                                    }
                                    else
                                    {
                                        // Relatives absent from the new table are dropped before
                                        // they are stored or regrouped.
                                        Iterator<String> iter = Utils.relativeUUIDs.iterator();
                                        while (iter.hasNext())
                                        {
                                            String cur = iter.next();
                                            if (!Utils.allControllers.containsKey(cur))
                                            {
                                                iter.remove();
                                            }
                                        }

                                        // Store the selected relative UUIDs into preference
                                        if (Utils.relativeUUIDs.isEmpty())
                                        {
                                            editor.remove(getString(R.string.key_relative_uuids));
                                            editor.apply();
                                        }
                                        else
                                        {
                                            editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                                            editor.apply();
                                        }
                                    }

                                    // Keep a temporary copy of the relatives that are selected
                                    // Empty the current group before doing that
                                    Set<String> tmp = new HashSet<>(Utils.relativeUUIDs);
                                    Utils.relativeUUIDs.clear();

                                    // Check if any of the relative controllers are still selected
                                    for (String uuid : tmp)
                                    {
                                        if (Utils.curUUID == null || uuid == null || !Utils.allControllers.containsKey(uuid))
                                        {
                                            // Skip any of the controller that is null or unselected
                                            continue;
                                        }

                                        SonosController relative = Utils.allControllers.get(uuid);

                                        // Same join rule as the other paths: only relatives whose
                                        // addToGroup call returns a value go back into
                                        // relativeUUIDs and are marked active.
                                        if (relative != null && relative.addToGroup(Utils.curUUID) != null)
                                        {
                                            Utils.relativeUUIDs.add(uuid);
                                            relative.active = true;
                                        }
                                    }

                                    // Store the selected relative UUIDs into preference
                                    if (Utils.relativeUUIDs.isEmpty())
                                    {
                                        editor.remove(getString(R.string.key_relative_uuids));
                                        editor.apply();
                                    }
                                    else
                                    {
                                        editor.putStringSet(getString(R.string.key_relative_uuids), Utils.relativeUUIDs);
                                        editor.apply();
                                    }

                                    // If all is good, switch to the Main Activity
                                    runOnUiThread(() ->
                                    {
                                        // Posted to the main thread, where starting the next
                                        // screen and finishing this one run together.
                                        Intent intent = new Intent(DiscoveryActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    });
                                }
                                else
                                {
                                    // Reset so a later report can be accepted; a new round starts
                                    // here only if no countdown is running and the form is not
                                    // shown.
                                    discovered = false;
                                    if(!counting && !shownIP)
                                    {
                                        discoverSonos();
                                    }
                                }
                            }).start();
                        }
                        else
                        {
                            // Host and port did not split into exactly two parts; the same
                            // release-and-retry rule applies.
                            discovered = false;
                            if(!counting && !shownIP)
                            {
                                discoverSonos();
                            }
                        }
                    }
                    else
                    {
                        // No single descriptor marker was found; release and retry under the same
                        // conditions.
                        discovered = false;
                        if(!counting && !shownIP)
                        {
                            discoverSonos();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection callbacks arrive on the main thread; onServiceConnected wires the listener and
     * starts the search, and onServiceDisconnected only drops the reference.
     */
    private ServiceConnection sonosServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            upnpService = (AndroidUpnpService) service;
            // The listener is attached before the known devices are read, so a device registered
            // in between is still reported; repeats are absorbed by the discovered flag.
            upnpService.getRegistry().addListener(registryListener);

            // Adding a listener does not replay devices already in the registry, so those of the
            // searched type are fed to deviceAdded directly.
            for (Device device : upnpService.getRegistry().getDevices(SONOS_DEVICE_TYPE))
            {
                registryListener.deviceAdded(device);
            }

            // The search asks the network only for the device type in SONOS_DEVICE_TYPE; answers
            // arrive through the registry listener.
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(SONOS_DEVICE_TYPE));
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service's process goes away unexpectedly, not as a result of
            // unbindService.
            upnpService = null;
        }
    };

    /**
     * The result rests only on whether getPackageInfo throws NameNotFoundException; GET_ACTIVITIES
     * just widens the returned info, which is not used.
     */
    private boolean isAppInstalled(String packageName)
    {
        PackageManager pm = getPackageManager();
        boolean installed;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    /**
     * Switches the screen to the manual address form from any thread by posting to the main
     * thread. shownIP is set inside the posted block, so a worker-thread caller sees it change
     * only after the main thread runs it.
     */
    private void showIP()
    {
        runOnUiThread(() ->
        {
            shownIP = true;
            ivInfo.setVisibility(View.INVISIBLE);
            tvInfo.setText(R.string.discovery_info_no_sonos);
            tvNote.setText(R.string.discovery_note_ip_enter);
            bnDiscover.setVisibility(View.VISIBLE);
            bnCheckSonos.setVisibility(View.VISIBLE);
            tvNote.setVisibility(View.VISIBLE);
            bnToSearch.setVisibility(View.VISIBLE);
            etIP1.setVisibility(View.VISIBLE);
            etIP2.setVisibility(View.VISIBLE);
            etIP3.setVisibility(View.VISIBLE);
            etIP4.setVisibility(View.VISIBLE);
            tvDot1.setVisibility(View.VISIBLE);
            tvDot2.setVisibility(View.VISIBLE);
            tvDot3.setVisibility(View.VISIBLE);
            bnIPNote.setVisibility(View.VISIBLE);
            // Hiding the progress circle ends the round's visuals; the typed field values are left
            // untouched.
            cpbProgress.setVisibility(View.GONE);
        });
    }

    /**
     * Shows a short toast for the given string resource, restyled with the app's red background
     * and centered white text.
     */
    private void showToast(int toastTextID)
    {
        Toast toast = Toast.makeText(DiscoveryActivity.this, toastTextID, Toast.LENGTH_SHORT);
        // Style the toast with a red background and centered white text
        View toastView = toast.getView();
        toastView.setBackgroundColor(getResources().getColor(R.color.red));
        // android.R.id.message is the text view inside the default toast layout returned by
        // getView, so its alignment and color can be changed here.
        TextView toastMessage = toastView.findViewById(android.R.id.message);
        toastMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        toastMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        toastMessage.setTextColor(getResources().getColor(R.color.white));
        toast.show();
    }
}
