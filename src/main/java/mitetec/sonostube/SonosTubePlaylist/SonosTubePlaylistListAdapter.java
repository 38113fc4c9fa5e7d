/*
 * Shows each key of the shared Utils.stPlaylists map as a playlist row that can open its videos or
 * be deleted. Row count and row content read the map on every call, so any change to it needs
 * updateData before the list shows it. showEditStatus sets whether delete buttons show and then
 * rebinds.
 */
package mitetec.sonostube.SonosTubePlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.SonosTubePlaylistVideosFragment;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

public final class SonosTubePlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    private boolean bShowEdit = false;

    public SonosTubePlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void updateData() {
        // Posts to the UI thread so callers on any thread can refresh. Every row rebinds, since
        // each row is found by its position in the key order.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    public void showEditStatus(boolean bEdit) {
        bShowEdit = bEdit;
        updateData();
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SonosTubePlaylistHolder(inflater.inflate(R.layout.sonostube_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object[] playlistNames = Utils.stPlaylists.keySet().toArray();
        // Skips a position past the end of the key set, leaving that row as it was.
        if (playlistNames.length <= position) return;
        String playlistName = (String) playlistNames[position];
        SonosTubePlaylistHolder playlistHolder = (SonosTubePlaylistHolder) holder;
        TextView tvTitle = playlistHolder.tvTitle;
        tvTitle.setText(playlistName);
        playlistHolder.bnSelect.setOnClickListener(view -> {
            List<String> playlistValue = Utils.stPlaylists.get(playlistName);
            if (playlistValue != null) {
                // An empty playlist only shows a message. A name missing from the map does
                // nothing.
                if (playlistValue.isEmpty()) activity.runOnUiThread(() -> activity.showMessage(R.string.no_videos));
                else {
                    SonosTubePlaylistVideosFragment fragment = SonosTubePlaylistVideosFragment.newInstance();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    if (fm != null) {
                        // The fragment gets this adapter and the playlist name before show().
                        fragment.stPlaylistListAdapter = this;
                        fragment.stPlaylistName = playlistName;
                        fragment.show(fm, "SonosTube_Playlist_Videos_Fragment");
                    }
                }
            }
        });
        Button bnDelete = playlistHolder.bnDelete;
        if (bShowEdit) bnDelete.setVisibility(View.VISIBLE);
        else bnDelete.setVisibility(View.GONE);
        bnDelete.setOnClickListener(view -> {
            // Without storage permission the tap does nothing, because the change is saved at
            // once.
            if (Utils.isStoragePermissionGranted(activity)) {
                // The key is the row's title, which this bind set to the playlist name.
                Utils.stPlaylists.remove(tvTitle.getText().toString());
                Utils.saveSonosTubePlaylists(activity);
                updateData();
                activity.runOnUiThread(() -> activity.showMessage(R.string.deleted));
            }
        });
    }

    @Override
    public int getItemCount() {
        return Utils.stPlaylists.size();
    }
}
