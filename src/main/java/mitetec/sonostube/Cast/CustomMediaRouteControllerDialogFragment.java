/*
 * Dialog fragment that builds the custom cast controller dialog in place of the default one and
 * turns off its volume control before handing it to the media router.
 */
package mitetec.sonostube.Cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstance) {
        CustomMediaRouteControllerDialog dialog = new CustomMediaRouteControllerDialog(context);
        dialog.setVolumeControlEnabled(false);
        return dialog;
    }
}
