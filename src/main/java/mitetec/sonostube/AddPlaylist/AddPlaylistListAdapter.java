/*
 * Lists saved playlists by title so the user can add the pending video to one. Rows come from the
 * shared playlist map in key order. Tapping a row's select button rejects the video if it is
 * already present or the list is full; otherwise it appends the video, saves the map and shows a
 * message. In every case the dialog is closed half a second later.
 */
package mitetec.sonostube.AddPlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

public class AddPlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    public AddPlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // One row per playlist title in the shared map, ordered by the map's key iteration, so
        // counting and binding must see the same map.
        return Utils.stPlaylists.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.add_playlist_item, parent, false);
        return new AddPlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Keys are re-read on every bind, and the length check skips the row if the map shrank
        // after the count was taken.
        final Object[] keys = Utils.stPlaylists.keySet().toArray();
        if (keys.length > position) {
            final String title = (String) keys[position];
            final TextView tvTitle = ((AddPlaylistHolder) holder).tvTitle;
            final Button bnSelect = ((AddPlaylistHolder) holder).bnSelect;

            tvTitle.setText(title);
            bnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.toAddVideoId != null) {
                        // Looks the playlist up by the label text, which was set to this row's key
                        // just above.
                        final List<String> list = Utils.stPlaylists.get(tvTitle.getText().toString());
                        if (list != null) {
                            // Close the add-to-playlist dialog shortly after the selection
                            view.postDelayed(() -> {
                                try {
                                    Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("Add_Playlist_Fragment");
                                    if (frag != null) {
                                        DialogFragment dialogFragment = (DialogFragment) frag;
                                        dialogFragment.dismissAllowingStateLoss();
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }, 500);

                            // Duplicates are checked before the limit, so a full list that already
                            // holds the video reports it as already existing.
                            if (list.contains(Utils.toAddVideoId)) {
                                activity.runOnUiThread(() -> activity.showMessage(R.string.already_existed));
                            } else if (list.size() >= Utils.numLimit) {
                                activity.runOnUiThread(() -> activity.showMessage(String.format(activity.getString(R.string.at_most_x_videos), Utils.numLimit)));
                            } else {
                                list.add(Utils.toAddVideoId);
                                // The list was already changed in place; it is put back under its
                                // title before the whole map is saved.
                                Utils.stPlaylists.put(title, list);
                                Utils.saveSonosTubePlaylists(activity);

                                activity.runOnUiThread(() -> activity.showMessage(R.string.added));
                            }
                        }
                    }
                }
            });
        }
    }
}
