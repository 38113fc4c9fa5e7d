/*
 * Holds the one checkable title of a type-option row, found once from the row view, with its font
 * set from Utils.
 */
package mitetec.sonostube.Type;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class TypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    TypeHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
