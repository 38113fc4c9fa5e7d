// Stand-in for Cling's registry listener: told of each device the registry takes in, on the
// thread that found it.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Cling's listener also has removal, update, failure and shutdown callbacks.
 */
public interface RegistryListener {
    /** A remote device was described and is about to be added. */
    void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device);

    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void localDeviceAdded(Registry registry, LocalDevice device);
}
