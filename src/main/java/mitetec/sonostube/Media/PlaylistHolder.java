/*
 * Caches the views of one playlist row, looked up once when the row is created so that binding in
 * MediaBuilder.buildPlaylist finds them at once. Each id must exist in the playlist_item layout,
 * or the matching field is null and the typeface calls below fail.
 */
package mitetec.sonostube.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class PlaylistHolder extends RecyclerView.ViewHolder {
    final ImageView ivThumbnail;
    final TextView tvCount;
    final TextView tvTitle;
    final TextView tvSource;
    final TextView tvTime;
    final Button bnSelect;
    final ImageButton ibFavoriteList;

    PlaylistHolder(View view) {
        super(view);
        ivThumbnail = view.findViewById(R.id.playlist_item_thumbnail);
        tvCount = view.findViewById(R.id.playlist_item_info_count);
        tvTitle = view.findViewById(R.id.playlist_item_title);
        tvSource = view.findViewById(R.id.playlist_item_source);
        tvTime = view.findViewById(R.id.playlist_item_time);
        bnSelect = view.findViewById(R.id.playlist_item_select);
        ibFavoriteList = view.findViewById(R.id.playlist_item_favorite_list);

        // Typefaces are set once per holder, not on each bind, since rebinding changes only text
        // and visibility.
        tvCount.setTypeface(Utils.semiBoldPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvTime.setTypeface(Utils.lightPanton);
    }
}
