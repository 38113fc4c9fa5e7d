/*
 * Holds the one checkable title of a sort-option row, found once from the row view, with its font
 * set from Utils.
 */
package mitetec.sonostube.Sort;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class SortHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    SortHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.sort_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
