// Stand-in for Cling's registry: the devices known, one per UDN, and the listeners told of new ones.
// A remote device is dropped once its max age has passed (the announced one, or the
// configuration's; 0 keeps it for good).
package org.fourthline.cling.registry;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Registry {
    private final UpnpServiceConfiguration configuration;
    private final Set<RegistryListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Per UDN, when the device expires, in ms since the epoch. */
    private final Map<String, Long> expiries = new LinkedHashMap<>();

    public Registry(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /** The devices of this type or a later version of it. */
    public synchronized Collection<Device> getDevices(DeviceType type) {
        dropExpired();
        Collection<Device> found = new ArrayList<>();
        for (Device device : devices.values())
            if (device.getType().implementsVersion(type))
                found.add(device);
        return found;
    }

    /** Adds a device not known yet and tells the listeners; a known one only gets its max age renewed. */
    public void addDevice(RemoteDevice device) {
        Integer maxAge = configuration.getRemoteDeviceMaxAgeSeconds();
        if (maxAge == null)
            maxAge = device.getIdentity().getMaxAgeSeconds();
        if (!put(device, maxAge == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000L))
            return;
        // Cling calls remoteDeviceDiscoveryStarted before the description is fetched and runs
        // listeners on its executor; here both calls come afterwards, on the caller's thread.
        for (RegistryListener listener : listeners)
            listener.remoteDeviceDiscoveryStarted(this, device);
        for (RegistryListener listener : listeners)
            listener.remoteDeviceAdded(this, device);
    }

    /** Forgets every device and listener. */
    public synchronized void shutdown() {
        listeners.clear();
        devices.clear();
        expiries.clear();
    }

    /** Returns whether the device is new. */
    private synchronized boolean put(Device device, long expiry) {
        dropExpired();
        String udn = device.getIdentity().getUdn();
        expiries.put(udn, expiry);
        return devices.putIfAbsent(udn, device) == null;
    }

    /**
     * Expired devices go only here, when getDevices or put runs, and no listener is told; Cling's
     * maintainer thread removes them on its own and calls remoteDeviceRemoved.
     */
    private void dropExpired() {
        long now = System.currentTimeMillis();
        expiries.entrySet().removeIf(entry -> {
            boolean expired = entry.getValue() <= now;
            if (expired)
                devices.remove(entry.getKey());
            return expired;
        });
    }
}
