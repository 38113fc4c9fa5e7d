/*
 * Looks up the views of one playlist row once, when its layout is inflated, so the adapter can
 * fill them on every bind without searching the view tree again; the title and delete label get
 * the app's fonts.
 */
package mitetec.sonostube.YouTubePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

/**
 * The playlist holder class.
 * Binds the data to the items of the corresponding view.
 */
class YouTubePlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final ImageView ivThumbnail;
    /**
     * The adapter attaches fresh click listeners to both buttons each time the row is bound.
     */
    final Button bnSelect;
    final Button bnDelete;

    YouTubePlaylistHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.youtube_playlist_item_title);
        ivThumbnail = view.findViewById(R.id.youtube_playlist_item_thumbnail);
        bnSelect = view.findViewById(R.id.youtube_playlist_item_select);
        bnDelete = view.findViewById(R.id.youtube_playlist_item_delete);

        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
