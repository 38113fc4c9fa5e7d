/*
 * Media route dialog factory whose controller dialog is the custom fragment; getDefault returns
 * one shared factory, and each request creates a new fragment.
 */
package mitetec.sonostube.Cast;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteDialogFactory;

public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {

    private static final CustomMediaRouteDialogFactory sDefault = new CustomMediaRouteDialogFactory();

    @NonNull
    public static CustomMediaRouteDialogFactory getDefault() { return sDefault; }

    @NonNull
    @Override
    public CustomMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new CustomMediaRouteControllerDialogFragment();
    }
}
