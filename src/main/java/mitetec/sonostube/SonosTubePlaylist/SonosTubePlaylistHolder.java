/*
 * Holds the title text and the select and delete buttons of one playlist row, found once from the
 * row view, and sets the fonts of the title and delete button from shared Utils typefaces.
 */
package mitetec.sonostube.SonosTubePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class SonosTubePlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final Button bnSelect, bnDelete;

    SonosTubePlaylistHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.sonostube_playlist_item_title);
        bnSelect = view.findViewById(R.id.sonostube_playlist_item_select);
        bnDelete = view.findViewById(R.id.sonostube_playlist_item_delete);
        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
