/*
 * Keeps the redirecting HTTP server alive as a foreground service. Each start command replaces any
 * running server with a new one bound to Utils.Port and then posts a silent, minimum-priority
 * ongoing notification. Destroying the service stops the server and removes that notification. It
 * cannot be bound, because onBind returns null.
 */
package mitetec.sonostube.Server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class HttpService extends Service
{
    /**
     * Non-null from the first start command until onDestroy clears it.
     */
    private HttpServer httpServer = null;

    /**
     * Binds the server on Utils.Port before promoting to foreground, stopping the one an earlier
     * start command bound. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( httpServer != null )
            httpServer.stopServer();
        // Utils.Port is read on every start, so a new port value takes effect at the next start
        // command.
        httpServer = new HttpServer( Utils.Port );
        httpServer.startServer();

        startAsForeground();

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if( httpServer != null )
            httpServer.stopServer();
        httpServer = null;

        stopAsForeground();
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    public void startAsForeground() {
        // Notification channels exist only from Android O; older versions rely on the builder's
        // priority, sound and vibration settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the id given to NotificationCompat.Builder below, or the
            // notification has no channel on Android O and later.
            NotificationChannel channel = new NotificationChannel( "com.sonostube",
                    "SonosTube Service",
                    NotificationManager.IMPORTANCE_NONE
            );
            channel.enableLights( false );
            channel.enableVibration( false );
            channel.setVibrationPattern( new long[] { 0L } );
            channel.setSound( null, null );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );

            NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            if( notificationManager != null )
                notificationManager.createNotificationChannel( channel );
        }

        Notification notification = new NotificationCompat.Builder( this, "com.sonostube" )
        .setOngoing( true )
        .setContentTitle( "SonosTube" )
        .setSmallIcon( R.mipmap.ic_launcher )
        .setWhen( System.currentTimeMillis() )
        .setDefaults( 8 )
        .setPriority( NotificationCompat.PRIORITY_MIN )
        .setCategory( NotificationCompat.CATEGORY_SERVICE )
        .setVibrate( new long[] { 0L } )
        .setSound( null )
        .build();

        // startForeground needs a nonzero id; reusing the same id on a later start command
        // replaces the notification instead of adding one.
        startForeground( 52, notification );
    }

    public void stopAsForeground() {
        // Passing true also removes the notification when the service leaves the foreground.
        stopForeground(true);
    }
}
