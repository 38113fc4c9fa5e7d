/*
 * Holds a media-type row's checkable title view, looking it up by id and giving it the
 * Utils.regularPanton typeface when created.
 */
package mitetec.sonostube.MediaType;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class MediaTypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    MediaTypeHolder(View view) {

        super(view);

        ctvTitle = (CheckedTextView) view.findViewById(R.id.media_type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
