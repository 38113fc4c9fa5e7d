// Stand-in for Cling's Android UPnP service: an Android Service that holds one registry and
// control point, built from createConfiguration(), and hands them out through its binder.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    private Binder binder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cling's onCreate also starts a router that hears multicast announcements; here devices
        // come only from search replies.
        binder = new Binder(createConfiguration());
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Searches still running then tell nobody. */
    @Override
    public void onDestroy() {
        // Cling shuts down the whole UpnpService here; this only empties the registry.
        binder.registry.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        private final UpnpServiceConfiguration configuration;
        private final Registry registry;
        private final ControlPoint controlPoint;

        Binder(UpnpServiceConfiguration configuration) {
            this.configuration = configuration;
            registry = new Registry(configuration);
            controlPoint = new ControlPoint(registry);
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
