// Stand-in for Cling's remote device identity: the UDN, the URL of the device description
// (the LOCATION of the search reply) and the max age the device announced.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {
    /**
     * Cling exposes this through getDescriptorURL(); here only toString shows it.
     */
    private final URL descriptorURL;
    private final int maxAgeSeconds;

    public RemoteDeviceIdentity(String udn, URL descriptorURL, int maxAgeSeconds) {
        super(udn);
        this.descriptorURL = descriptorURL;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    @Override
    public String toString() {
        return super.toString() + ", Descriptor: " + descriptorURL;
    }
}
