// Stand-in for Cling's Android service interface: what a bound UPnP service offers its clients.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Cling's interface also has get(), returning the whole UpnpService; this stub leaves it out.
 */
public interface AndroidUpnpService {
    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
