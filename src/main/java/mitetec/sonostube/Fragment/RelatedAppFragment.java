package mitetec.sonostube.Fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

/**
 * Points to the maker's other apps in the store. SearchFragment shows it while
 * Utils.shouldShownRelatedApp is set and clears that flag; the flag is stored here too, under the
 * key App checks, so it is shown only once.
 */
public class RelatedAppFragment extends DialogFragment {

    public static RelatedAppFragment newInstance() {
        return new RelatedAppFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.shouldShownRelatedApp = false;
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putBoolean(getString(R.string.key_shown_related_app), Utils.shouldShownRelatedApp);
        editor.apply();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_related_app, container, false);

        TextView title = view.findViewById(R.id.related_app_title);
        title.setTypeface(Utils.boldPanton);
        TextView message = view.findViewById(R.id.related_app_message);
        message.setTypeface(Utils.regularPanton);

        Button open = view.findViewById(R.id.related_app_open);
        open.setTypeface(Utils.semiBoldPanton);
        Button close = view.findViewById(R.id.related_app_close);
        close.setTypeface(Utils.semiBoldPanton);

        open.setOnClickListener(v -> {
            Activity activity = getActivity();
            getDialog().dismiss();
            if (activity != null)
                RateFragment.openStore(activity, "market://search?q=pub:mitetec",
                        "https://play.google.com/store/search?q=pub:mitetec");
        });

        close.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }
}
