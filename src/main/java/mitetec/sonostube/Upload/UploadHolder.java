package mitetec.sonostube.Upload;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

/**
 * The upload holder class.
 * Binds the data to the items of the corresponding view.
 */
class UploadHolder extends RecyclerView.ViewHolder {

    /**
     * The checked state of this title view is what marks the chosen upload in the list.
     */
    final CheckedTextView ctvTitle;

    UploadHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.upload_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
