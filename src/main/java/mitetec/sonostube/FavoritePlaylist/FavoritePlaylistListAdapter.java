/*
 * Lists the user's favorite playlists from the shared map keyed by playlist id, each entry holding
 * a title and a thumbnail URL. Binding starts the thumbnail load through the image loader. The
 * select button opens a dialog fragment for that playlist. In edit mode a delete button removes
 * the entry, saves the map and refreshes the whole list.
 */
package mitetec.sonostube.FavoritePlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.FavoritePlaylistVideosFragment;
import mitetec.sonostube.Model.ImageErrorLoadingListener;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

public class FavoritePlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Thumbnails are cached in memory so rows that scroll back into view need not fetch them
     * again.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    private boolean bShowEdit = false;

    public FavoritePlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts the refresh to the UI thread, so it can be called from any thread after the shared map
     * changes.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Rebinds all rows so each delete button's visibility follows the new mode.
     */
    public void showEditStatus(boolean bShowEdit) {
        this.bShowEdit = bShowEdit;
        updateData();
    }

    @Override
    public int getItemCount() {
        return Utils.fPlaylists.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.favorite_playlist_item, parent, false);
        return new FavoritePlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The position maps to a key by the map's iteration order, and the length check guards
        // against the map shrinking after the count.
        final Object[] keys = Utils.fPlaylists.keySet().toArray();
        if (keys.length > position) {
            final String playlistId = (String) keys[position];
            final List<String> playlistData = Utils.fPlaylists.get(playlistId);
            if (playlistData == null)
                return;
            TextView tvTitle = ((FavoritePlaylistHolder) holder).tvTitle;
            ImageView ivThumbnail = ((FavoritePlaylistHolder) holder).ivThumbnail;
            String playlistTitle = "";

            // Entries hold the playlist title and its thumbnail URL
            if (playlistData.size() == 2) {
                playlistTitle = playlistData.get(0);
                tvTitle.setText(playlistTitle);
                // The placeholder is set first so a recycled row does not show the old thumbnail
                // while the new one loads.
                ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_playlist);
                imageLoader.displayImage(playlistData.get(1), ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
            }

            // Entries without exactly two values keep an empty title, and that empty title is what
            // the videos dialog receives.
            final String title = playlistTitle;
            Button bnSelect = ((FavoritePlaylistHolder) holder).bnSelect;
            bnSelect.setOnClickListener(view -> {
                FavoritePlaylistVideosFragment frag = FavoritePlaylistVideosFragment.newInstance();
                FragmentManager manager = activity.getSupportFragmentManager();
                if (manager != null) {
                    frag.playlistId = playlistId;
                    frag.playlistTitle = title;
                    frag.show(manager, "Favorite_Playlist_Videos_Fragment");
                }
            });

            Button bnDelete = ((FavoritePlaylistHolder) holder).bnDelete;
            // Visibility is set on every bind because rows are recycled across edit and normal
            // mode.
            if (this.bShowEdit)
                bnDelete.setVisibility(View.VISIBLE);
            else
                bnDelete.setVisibility(View.GONE);

            bnDelete.setOnClickListener(view -> {
                // Without storage permission the tap does nothing. With it, the entry is removed,
                // the map is saved and all rows are rebound.
                if (Utils.isStoragePermissionGranted(activity)) {
                    Utils.fPlaylists.remove(playlistId);
                    Utils.saveFavoritePlaylists(activity);
                    updateData();
                    activity.runOnUiThread(() -> activity.showMessage(R.string.deleted));
                }
            });
        }
    }
}
