/*
 * Holds the checkable title view of one quality row. The view is looked up once, when the holder
 * is made, and given the regular font.
 */
package mitetec.sonostube.Quality;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class QualityHolder extends RecyclerView.ViewHolder {
    final CheckedTextView ctvTitle;

    QualityHolder(View itemView) {
        super(itemView);
        ctvTitle = itemView.findViewById(R.id.quality_item_title);
        ctvTitle.setTypeface( Utils.regularPanton );
    }
}
