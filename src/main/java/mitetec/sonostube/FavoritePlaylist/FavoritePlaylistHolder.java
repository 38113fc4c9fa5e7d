/*
 * Holds one favorite playlist row: a title, a thumbnail, a select button, and a delete button
 * whose visibility the adapter sets from edit mode. The title uses the regular font and the delete
 * label the semi-bold one.
 */
package mitetec.sonostube.FavoritePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class FavoritePlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final ImageView ivThumbnail;
    final Button bnSelect;
    final Button bnDelete;

    FavoritePlaylistHolder(View itemView) {
        super(itemView);

        tvTitle = itemView.findViewById(R.id.favorite_playlist_item_title);
        ivThumbnail = itemView.findViewById(R.id.favorite_playlist_item_thumbnail);
        bnSelect = itemView.findViewById(R.id.favorite_playlist_item_select);
        bnDelete = itemView.findViewById(R.id.favorite_playlist_item_delete);

        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
