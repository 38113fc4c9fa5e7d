/*
 * Dialog that renames one saved playlist in Utils.stPlaylists. Before showing it, the caller sets
 * stPlaylistName, and optionally stPlaylistListAdapter and a target fragment. The name survives
 * recreation through the saved state bundle, but the adapter does not. On OK, the new name is
 * checked, the playlist's video id list is moved to the new key, and the playlists are saved. The
 * target fragment then receives result code 52 with the new name under Playlist_Name, and the
 * adapter is refreshed.
 */
package mitetec.sonostube.Fragment;

import android.content.Intent;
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

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.SonosTubePlaylist.SonosTubePlaylistListAdapter;
import mitetec.sonostube.Utils;

import java.util.List;

public class RenameFragment extends DialogFragment {

    /**
     * Not saved in state, so after recreation this is null and the list refresh after a rename is
     * skipped.
     */
    public SonosTubePlaylistListAdapter  stPlaylistListAdapter = null;
    public String stPlaylistName = null;

    public static RenameFragment newInstance() {
        return new RenameFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the name stored by onSaveInstanceState, so a recreated dialog still knows which
        // playlist it renames.
        if (savedInstanceState != null)
            stPlaylistName = savedInstanceState.getString("stPlaylistName");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rename, container, false);

        TextView title = view.findViewById(R.id.rename_title);
        title.setTypeface(Utils.boldPanton);

        final EditText newSonosTubePlaylistName = view.findViewById(R.id.rename_name);
        newSonosTubePlaylistName.setTypeface(Utils.regularPanton);

        // Prefills the field with the current name, so pressing OK without edits hits the
        // no_change branch.
        if (stPlaylistName != null)
            newSonosTubePlaylistName.setText(stPlaylistName);

        Button ok = view.findViewById(R.id.rename_ok);
        ok.setTypeface(Utils.semiBoldPanton);

        Button cancel = view.findViewById(R.id.rename_cancel);
        cancel.setTypeface(Utils.semiBoldPanton);

        ok.setOnClickListener(v -> {
            // The dialog is closed before validation, so a rejected name reports its message but
            // gives no second try in this dialog.
            getDialog().dismiss();

            MainActivity activity = ((MainActivity) getActivity());
            if (activity != null) {
                String newName = newSonosTubePlaylistName.getText().toString();

                // Checks run in order: unchanged name, empty name, then the name of another
                // playlist. Only the exact empty string is rejected, with no trimming.
                if (newName.equals(stPlaylistName)) {
                    activity.runOnUiThread(() -> activity.showMessage(R.string.no_change));
                }
                else if (newName.equals("")) {
                    activity.runOnUiThread(() -> activity.showMessage(R.string.null_name));
                }
                else if (Utils.stPlaylists.containsKey(newName)) {
                    activity.runOnUiThread(() -> activity.showMessage(R.string.already_existed));
                }
                else {
                    // The existing id list is moved as-is under the new key. Removing the old key
                    // keeps the two names from both pointing to it.
                    List<String> videoIds = Utils.stPlaylists.get(stPlaylistName);
                    Utils.stPlaylists.remove(stPlaylistName);
                    Utils.stPlaylists.put(newName, videoIds);

                    activity.runOnUiThread(() -> activity.showMessage(R.string.renamed));
                    // Saved after the map has changed, so the stored copy holds the new name.
                    Utils.saveSonosTubePlaylists(activity);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Playlist_Name", newName);
                    // Requires a target fragment set by the caller. It receives the request code
                    // it registered, together with the new name.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 52, returnIntent);

                    if (stPlaylistListAdapter != null)
                        stPlaylistListAdapter.updateData();
                }
            }
        });

        cancel.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, under the same key.
        outState.putString("stPlaylistName", stPlaylistName);
    }
}
