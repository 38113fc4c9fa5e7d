/*
 * Holds one option row: it looks up the title TextView once and sets its typeface to
 * Utils.regularPanton.
 */
package mitetec.sonostube.Option;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class OptionHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;

    OptionHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.option_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
    }
}
