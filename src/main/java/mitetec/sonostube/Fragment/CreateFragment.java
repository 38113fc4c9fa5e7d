/*
 * Dialog that names and creates a local playlist in Utils.stPlaylists. On OK it rejects an empty
 * name, or a name already used as a key, with a one-button alert. Otherwise it stores a new list,
 * which holds Utils.toAddVideoId when that is set. It then saves all playlists through
 * Utils.saveSonosTubePlaylists and refreshes stPlaylistListAdapter if one was assigned. The dialog
 * closes after every OK press, rejected ones included, and on cancel.
 */
package mitetec.sonostube.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.SonosTubePlaylist.SonosTubePlaylistListAdapter;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateFragment extends DialogFragment {

    /**
     * Optional; the code that opens the dialog assigns it so the playlist list gets updateData
     * after a creation. When it is null, nothing is refreshed.
     */
    public SonosTubePlaylistListAdapter stPlaylistListAdapter = null;

    public CreateFragment() {
        // Required empty public constructor
    }


    public static CreateFragment newInstance() {
        CreateFragment fragment = new CreateFragment();

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create, container, false);

        // Init title
        TextView createTitle = (TextView) rootView.findViewById(R.id.create_title);
        createTitle.setTypeface(Utils.boldPanton);

        // Init playlist name
        EditText createName = (EditText) rootView.findViewById(R.id.create_name);
        createName.setTypeface(Utils.regularPanton);

        // Init ok button
        Button createOk = (Button) rootView.findViewById(R.id.create_ok);
        createOk.setTypeface(Utils.semiBoldPanton);
        createOk.setOnClickListener((View v) -> {
            MainActivity activity = (MainActivity)getActivity();
            // With no attached activity nothing is created or saved, but the dialog is still
            // dismissed below.
            if (activity != null) {
                String playlistName = createName.getText().toString();
                // The name is compared exactly as typed, so a name of only spaces passes this
                // check, and "Mix" and "mix" are different keys.
                if (playlistName.equals("")) {
                    // Colors follow Utils.darkMode: in dark mode a white title and grey 155
                    // content on black, otherwise a black title and grey 100 content on white.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> {
                        // autoDismiss is off, so the OK handler dismisses the alert itself.
                        // cancelable false means the alert cannot be closed by back or by an
                        // outside tap.
                        new MaterialDialog.Builder(activity).
                                titleColor(titleColor).
                                backgroundColor(bgColor).
                                contentColor(contentColor).
                                title(R.string.app_name).
                                content(R.string.empty_playlist_name).
                                positiveText(R.string.OK).
                                autoDismiss(false).
                                cancelable(false).
                                onPositive((MaterialDialog dialog, DialogAction which) -> {
                                    dialog.dismiss();
                                }).
                                show();
                    });
                } else if (Utils.stPlaylists.containsKey(playlistName)) {
                    // Reached when the name is already a key; a put would replace that playlist's
                    // list, so the same alert is shown instead with a different message.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int bgColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> {
                        new MaterialDialog.Builder(activity).
                                titleColor(titleColor).
                                backgroundColor(bgColor).
                                contentColor(contentColor).
                                title(R.string.app_name).
                                content(R.string.already_existed).
                                positiveText(R.string.OK).
                                autoDismiss(false).
                                cancelable(false).
                                onPositive((MaterialDialog dialog, DialogAction which) -> {
                                    dialog.dismiss();
                                }).
                                show();
                    });
                } else {
                    List<String> playlist = new ArrayList<>();
                    // A set Utils.toAddVideoId becomes the first entry of the new playlist and the
                    // message reads added; otherwise the playlist starts empty and the message
                    // reads created.
                    if (Utils.toAddVideoId == null) {
                        Utils.stPlaylists.put(playlistName, playlist);
                        activity.runOnUiThread(() -> {
                            activity.showMessage(R.string.created);
                        });
                    } else {
                        playlist.add(Utils.toAddVideoId);
                        Utils.stPlaylists.put(playlistName, playlist);
                        activity.runOnUiThread(() -> {
                            activity.showMessage(R.string.added);
                        });
                    }
                    // Saving follows the put in both branches, so the stored playlists already
                    // hold the new entry when updateData runs.
                    Utils.saveSonosTubePlaylists(activity);
                    if (this.stPlaylistListAdapter != null) {
                        this.stPlaylistListAdapter.updateData();
                    }
                }
            }
            // Runs after all three outcomes. The alerts are separate dialogs, so they stay open
            // after this one closes.
            this.getDialog().dismiss();
        });

        // Init cancel button
        Button createCancel = (Button) rootView.findViewById(R.id.create_cancel);
        createCancel.setTypeface(Utils.semiBoldPanton);
        // Cancel closes the dialog without touching the playlists.
        createCancel.setOnClickListener((View v) -> {
            this.getDialog().dismiss();
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
