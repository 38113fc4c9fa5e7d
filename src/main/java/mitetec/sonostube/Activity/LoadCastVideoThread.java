/*
 * Runs on a worker thread to move playback to cast: it stops the selected Sonos controller, then
 * loads the current video at the activity's saved position.
 */
package mitetec.sonostube.Activity;

import android.view.View;

import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

class LoadCastVideoThread extends Thread {

    final MainActivity mainActivity;

    LoadCastVideoThread(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        if (Utils.curUUID != null) {
            SonosController curController = Utils.allControllers.get(Utils.curUUID);
            if (curController != null)
                curController.stop();
        }

        // Flags the activity when the YouTube layout was visible at handoff time.
        if (mainActivity.lYouTube.getVisibility() == View.VISIBLE)
            mainActivity.initRemoteConnected = true;

        if (Utils.curVideo != null)
            mainActivity.program.loadCastVideo(mainActivity, Utils.curVideo, mainActivity.playerPosition);
    }
}
