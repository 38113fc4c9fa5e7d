/*
 * Shows each entry of Utils.ytPlaylists as a row, mapping row positions onto the map's keys in
 * their iteration order. A row's select button opens YouTubePlaylistVideosFragment with that
 * playlist's id and title. Its delete button is visible only in edit mode and removes the entry,
 * saves the map and redraws the list. Every redraw goes through updateData, which posts
 * notifyDataSetChanged to the UI thread.
 */
package mitetec.sonostube.YouTubePlaylist;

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
import mitetec.sonostube.Fragment.YouTubePlaylistVideosFragment;
import mitetec.sonostube.Model.ImageErrorLoadingListener;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

/**
 * The data management for all playlist.
 */
public class YouTubePlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    /**
     * Thumbnails are kept in the loader's memory cache, so one already shown can be served from
     * memory when its row is bound again.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();

    /**
     * Read on every bind to show or hide the delete buttons; starts off, so rows first appear
     * without delete buttons.
     */
    private boolean bShowEdit = false;

    public YouTubePlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the update of the data.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Shows or hides the delete buttons and starts the update of the data.
     */
    public void showEditStatus(boolean bShowEdit) {
        this.bShowEdit = bShowEdit;
        updateData();
    }

    @Override
    public int getItemCount() {
        return Utils.ytPlaylists.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new YouTubePlaylistHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_playlist_item, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Keys are copied fresh on each bind, and a position at or past the current key count is
        // skipped, guarding against the map having shrunk below the count the list last saw.
        Object[] keys = Utils.ytPlaylists.keySet().toArray();
        if(keys.length <= position) {
            return;
        }

        String playlistId = (String) keys[position];
        List<String> listPlaylistData = Utils.ytPlaylists.get(playlistId);
        if(listPlaylistData == null) {
            return;
        }

        YouTubePlaylistHolder playlistHolder = (YouTubePlaylistHolder) holder;
        TextView tvTitle = playlistHolder.tvTitle;
        ImageView ivThumbnail = playlistHolder.ivThumbnail;
        String playlistTitle = "";
        // Entry data is read as title then thumbnail URL; any other size leaves the title empty
        // and sets neither text nor image here.
        if(listPlaylistData.size() == 2) {
            playlistTitle = listPlaylistData.get(0);
            tvTitle.setText(playlistTitle);
            // The placeholder goes in first so a recycled row does not keep showing an earlier
            // thumbnail while the new one loads.
            ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_playlist);
            imageLoader.displayImage(listPlaylistData.get(1), ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }

        // Copied into an effectively final local so the click lambda can capture it.
        String finalPlaylistTitle = playlistTitle;
        playlistHolder.bnSelect.setOnClickListener(v -> {
            YouTubePlaylistVideosFragment youTubePlaylistVideosFragment = YouTubePlaylistVideosFragment.newInstance();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager != null) {
                youTubePlaylistVideosFragment.playlistId = playlistId;
                youTubePlaylistVideosFragment.playlistTitle = finalPlaylistTitle;
                youTubePlaylistVideosFragment.show(fragmentManager, "YouTube_Playlist_Videos_Fragment");
            }
        });

        Button bnDelete = playlistHolder.bnDelete;
        if(bShowEdit) {
            bnDelete.setVisibility(View.VISIBLE);
        }
        else {
            bnDelete.setVisibility(View.GONE);
        }

        bnDelete.setOnClickListener(v -> {
            // Nothing is removed unless storage permission is granted, because the change is
            // written out by saveYouTubePlaylists right after.
            if (Utils.isStoragePermissionGranted(activity)) {
                // The entry is removed by its id rather than by position, so the intended playlist
                // goes even if positions have shifted since the bind.
                Utils.ytPlaylists.remove(playlistId);
                Utils.saveYouTubePlaylists(activity);
                updateData();
                activity.runOnUiThread(() -> activity.showMessage(R.string.deleted));
            }
        });
    }
}
