/*
 * Holds the title label, set in the app's regular font, and the select button for one row of the
 * add-to-playlist list; the adapter fills and wires both.
 */
package mitetec.sonostube.AddPlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class AddPlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final Button bnSelect;

    AddPlaylistHolder(View itemView) {
        super(itemView);

        tvTitle = itemView.findViewById(R.id.add_playlist_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
        bnSelect = itemView.findViewById(R.id.add_playlist_item_select);
    }
}
