/*
 * Holds one checkable row of the duration list, with its title in the regular font; the adapter
 * sets its text, check state and click handler.
 */
package mitetec.sonostube.Duration;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class DurationHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    DurationHolder(View itemView) {
        super(itemView);

        ctvTitle = itemView.findViewById(R.id.duration_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
