// Stand-in for Cling's Android configuration: the default settings.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {
    /** By default each remote device is kept for the max age it announces. */
    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return null;
    }
}
