/*
 * UPnP service whose configuration reports a remote device max age of 0 seconds instead of the
 * Android default; everything else comes from AndroidUpnpServiceImpl.
 */
package mitetec.sonostube.Sonos;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class SonosUpnpService extends AndroidUpnpServiceImpl
{
    @Override
    protected UpnpServiceConfiguration createConfiguration()
    {
        return new AndroidUpnpServiceConfiguration()
        {
            @Override
            public Integer getRemoteDeviceMaxAgeSeconds()
            {
                return 0;
            }
        };
    }
}
