/*
 * Holds the title, thumbnail, and select and delete buttons of one subscribed-channel row, found
 * once from the row view when the holder is made. It sets the fonts of the title and delete button
 * from shared Utils typefaces; the select button keeps its own.
 */
package mitetec.sonostube.SonosTubeSubscription;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class SonosTubeSubscriptionHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final ImageView ivThumbnail;
    final Button bnSelect, bnDelete;

    SonosTubeSubscriptionHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.sonostube_subscription_item_title);
        ivThumbnail = view.findViewById(R.id.sonostube_subscription_item_thumbnail);
        bnSelect = view.findViewById(R.id.sonostube_subscription_item_select);
        bnDelete = view.findViewById(R.id.sonostube_subscription_item_delete);
        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
