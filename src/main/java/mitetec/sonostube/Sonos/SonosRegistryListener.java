/*
 * Finds a Sonos speaker through a bound UPnP service and builds the app's speaker state from it.
 * discoverSonos binds SonosUpnpService. On connection, this listener is registered, ZonePlayer
 * devices already known are replayed, and a search is sent. The first device whose display string
 * contains "Sonos" wins: discovery stops, and that speaker's group topology yields every
 * controller. IPs, port, tone, volume, mute, the current speaker and its regrouped partners are
 * stored in Utils and shared preferences, and then the activity refreshes its controller button. A
 * failed parse or an empty topology restarts discovery.
 */
package mitetec.sonostube.Sonos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class SonosRegistryListener extends DefaultRegistryListener
{
    /**
     * Both the registry replay and the active search are limited to this UPnP device type.
     */
    private static final DeviceType SONOS_DEVICE_TYPE = new UDADeviceType( "ZonePlayer" );
    private AndroidUpnpService upnpService = null;
    private MainActivity activity = null;
    /**
     * Latches on the first matching device, so later callbacks are ignored until discoverSonos
     * resets it. Callbacks come on several threads, so it is tested and set in one step.
     */
    private final AtomicBoolean discovered = new AtomicBoolean( false );
    /**
     * Set from the result of bindService and cleared before unbindService, so each successful
     * binding is undone at most once.
     */
    private boolean sonosServiceBinded = false;
    /**
     * Runs on the main looper and holds the single pending 5000 ms retry check.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );

    public SonosRegistryListener( MainActivity activity )
    {
        this.activity = activity;
    }

    /**
     * Discovery start, remote add and local add all lead to deviceAdded, whose latch lets only the
     * first matching device through.
     */
    @Override
    public void remoteDeviceDiscoveryStarted( Registry registry, RemoteDevice device )
    {
        deviceAdded( device );
    }

    @Override
    public void remoteDeviceAdded( Registry registry, RemoteDevice device )
    {
        deviceAdded( device );
    }

    @Override
    public void localDeviceAdded( Registry registry, LocalDevice device )
    {
        deviceAdded( device );
    }

    /**
     * Rebinds the UPnP service and checks after 5000 ms. If nothing matched by then, it unbinds
     * and starts over through the main-thread handler, so retries repeat without growing the
     * stack. Each call drops the check an earlier call left pending and posts its own, so only one
     * chain of retries runs.
     */
    public void discoverSonos()
    {
        discovered.set( false );
        startDiscovery();

        // Passing null removes every callback on this handler, including a check that an earlier
        // call left pending.
        handler.removeCallbacksAndMessages( null );
        handler.postDelayed( () -> {
            if( !discovered.get() )
            {
                stopDiscovery();
                discoverSonos();
            }
        }, 5000 );
    }

    public void stopDiscovery()
    {
        // Detaching the listener first stops further registry callbacks from reaching deviceAdded.
        if( upnpService != null )
            upnpService.getRegistry().removeListener( this );
        if( sonosServiceBinded )
        {
            sonosServiceBinded = false;
            activity.getApplicationContext().unbindService( sonosServiceConnection );
        }
    }

    private void startDiscovery()
    {
        // bindService returns false when the service cannot be bound; in that case the flag stays
        // false and stopDiscovery skips unbinding.
        sonosServiceBinded = activity.getApplicationContext().bindService(
                new Intent( activity, SonosUpnpService.class ),
                sonosServiceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    private ServiceConnection sonosServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            upnpService = (AndroidUpnpService) service;
            // The listener reports only devices added after registration, so devices already in
            // the registry are replayed before the active ZonePlayer search. The replay reads the
            // speakers over the network, so it runs on a worker thread.
            upnpService.getRegistry().addListener( SonosRegistryListener.this );

            final Collection<Device> knownDevices = upnpService.getRegistry().getDevices(SONOS_DEVICE_TYPE);
            new Thread( () -> {
                for( Device device : knownDevices )
                    deviceAdded( device );
            } ).start();

            upnpService.getControlPoint().search( new UDADeviceTypeHeader(SONOS_DEVICE_TYPE) );
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The next onServiceConnected sets it again when the service comes back.
            upnpService = null;
        }
    };

    private void deviceAdded( final Device device )
    {
        // The name test comes first, so a non-Sonos device never consumes the latch; compareAndSet
        // succeeds for only one caller until discoverSonos resets it.
        if( device.getDisplayString().contains("Sonos") && discovered.compareAndSet(false, true) )
        {
            // Once the latch is set, the pending 5000 ms check finds discovered true and does
            // nothing, so only the failure paths below restart discovery.
            stopDiscovery();

            String[] splits = device.getIdentity().toString().split( "Descriptor: http://" );
            if( splits.length != 2 )
            {
                discoverSonos();
                return;
            }

            // Cut the descriptor path off, leaving "ip:port"
            splits = splits[1].substring( 0, splits[1].length() - 27 ).split( ":" );
            if( splits.length != 2 )
            {
                discoverSonos();
                return;
            }

            String ip = splits[0];
            int port = Integer.valueOf( splits[1] );
            SonosController bootingController = new SonosController( ip, port );
            LinkedHashMap<String, SonosController> allControllers = bootingController.getGroupTopology();
            // A LinkedHashMap can hold one null key, and this drops that entry along with its
            // controller.
            allControllers.remove( null );

            // The saved IPs are replaced rather than merged, and the discovered speaker's port is
            // stored as the one port for all of them.
            Utils.savedIPs.clear();
            Utils.savedPort = port;
            for( SonosController controller : allControllers.values() )
                Utils.savedIPs.add( controller.ip );

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putStringSet( activity.getString(R.string.key_saved_ips), Utils.savedIPs );
            editor.putInt( activity.getString(R.string.key_saved_port), Utils.savedPort );
            editor.apply();

            if( !allControllers.isEmpty() )
            {
                Utils.allControllers = allControllers;

                Utils.uuids = new ArrayList<>();
                SonosController controller;
                for( String uuid : Utils.allControllers.keySet() )
                {
                    if( uuid == null )
                        continue;

                    Utils.uuids.add( uuid );

                    // Defaults go in first, so each UUID has an entry in every map even when its
                    // controller is null.
                    Utils.basses.put( uuid, 0 );
                    Utils.trebles.put( uuid, 0 );
                    Utils.loudnesses.put( uuid, true );
                    Utils.volumes.put( uuid, 0 );
                    Utils.mutes.put( uuid, false );

                    controller = Utils.allControllers.get( uuid );
                    if( controller != null )
                    {
                        Utils.basses.put( uuid, controller.getBass() );
                        Utils.trebles.put( uuid, controller.getTreble() );
                        Utils.loudnesses.put( uuid, controller.getLoudness() );
                        Utils.volumes.put( uuid, controller.getVolume() );
                        Utils.mutes.put( uuid, controller.getMute() );
                    }
                }

                // Only lists of two or more are sorted, and a NullPointerException from the sort
                // is swallowed, leaving the list in topology order.
                if( Utils.uuids != null && Utils.uuids.size() > 1 )
                {
                    try
                    {
                        Collections.sort( Utils.uuids );
                    }
                    catch( NullPointerException ex1 )
                    {
                    }
                }

                // A previously chosen speaker is kept if it is still in the topology. Otherwise
                // the first key in insertion order becomes current, is saved, and the remembered
                // partners are dropped.
                if( Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID) )
                {
                    Iterator<String> iterator = Utils.allControllers.keySet().iterator();
                    // The map was checked to be non-empty above, so next() always has an element
                    // here.
                    Utils.curUUID = iterator.next();

                    if( Utils.curUUID != null )
                    {
                        editor.putString( activity.getString(R.string.key_cur_uuid), Utils.curUUID );
                        editor.apply();
                    }

                    Utils.relativeUUIDs.clear();
                }

                if( Utils.curUUID != null )
                {
                    controller = Utils.allControllers.get( Utils.curUUID );
                    if( controller != null )
                    {
                        controller.active = true;
                        Utils.onAlarms = controller.listAlarms();
                    }
                }

                // First pass: removes saved partners that are no longer in the topology and
                // persists what is left, or removes the key when nothing is left.
                if( Utils.relativeUUIDs.isEmpty() )
                {
                    editor.remove( activity.getString(R.string.key_relative_uuids) );
                    editor.apply();
                }
                else
                {
                    Iterator<String> iterator = Utils.relativeUUIDs.iterator();
                    String uuid;
                    while( iterator.hasNext() )
                    {
                        uuid = iterator.next();
                        if( !Utils.allControllers.containsKey(uuid) )
                            iterator.remove();
                    }

                    if( Utils.relativeUUIDs.isEmpty() )
                    {
                        editor.remove( activity.getString(R.string.key_relative_uuids) );
                        editor.apply();
                    }
                    else
                    {
                        editor.putStringSet( activity.getString(R.string.key_relative_uuids), Utils.relativeUUIDs );
                        editor.apply();
                    }
                }

                // Second pass: only partners whose addToGroup with the current speaker returns
                // non-null are kept. For example, saved {A, B} where A's addToGroup returns null
                // ends as {B}, and only B is marked active.
                Set<String> tmpUUIDs = new HashSet<>( Utils.relativeUUIDs );
                Utils.relativeUUIDs.clear();
                for( String uuid : tmpUUIDs )
                {
                    if( Utils.curUUID != null
                            && uuid != null
                            && Utils.allControllers.containsKey(uuid) )
                    {
                        controller = Utils.allControllers.get( uuid );
                        if( controller != null && controller.addToGroup(Utils.curUUID) != null )
                        {
                            Utils.relativeUUIDs.add( uuid );
                            controller.active = true;
                        }
                    }
                }

                if( Utils.relativeUUIDs.isEmpty() )
                {
                    editor.remove( activity.getString(R.string.key_relative_uuids) );
                    editor.apply();
                }
                else
                {
                    editor.putStringSet( activity.getString(R.string.key_relative_uuids), Utils.relativeUUIDs );
                    editor.apply();
                }

                activity.updateControllerButton();
            }
            else
            {
                // An empty topology counts as a failed discovery, so the search starts over.
                discoverSonos();
            }
        }
    }
}
