/*
 * Media route controller dialog whose media control area is the app's custom cast layout, inflated
 * with no parent view so the layout's root parameters are not applied.
 */
package mitetec.sonostube.Cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import mitetec.sonostube.R;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {

    CustomMediaRouteControllerDialog(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateMediaControlView(Bundle savedInstance) {
        return getLayoutInflater().inflate(R.layout.fragment_custom_cast, null);
    }
}
