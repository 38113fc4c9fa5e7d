package mitetec.sonostube.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
 * Asks for a rating once canReview reaches canReviewMax (SearchFragment shows it). Rating opens
 * the app's store page and records the review for this version, as App reads it; later only
 * closes, so the question comes again.
 */
public class RateFragment extends DialogFragment {

    public static RateFragment newInstance() {
        return new RateFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);

        TextView title = view.findViewById(R.id.rate_title);
        title.setTypeface(Utils.boldPanton);
        TextView message = view.findViewById(R.id.rate_message);
        message.setTypeface(Utils.regularPanton);

        Button rate = view.findViewById(R.id.rate_ok);
        rate.setTypeface(Utils.semiBoldPanton);
        Button later = view.findViewById(R.id.rate_later);
        later.setTypeface(Utils.semiBoldPanton);

        rate.setOnClickListener(v -> {
            Activity activity = getActivity();
            getDialog().dismiss();
            if (activity != null) {
                Utils.reviewed = true;
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                editor.apply();
                String packageName = activity.getPackageName();
                openStore(activity, "market://details?id=" + packageName,
                        "https://play.google.com/store/apps/details?id=" + packageName);
            }
        });

        later.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }

    /**
     * Opens the page in the store app; when no app handles market: addresses, on the store's web
     * site.
     */
    static void openStore(Activity activity, String marketUrl, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
