/*
 * Keeps the views of one channel row: a thumbnail, a title, subscriber and view counts, and a
 * select button. Each is looked up once by id when the row is created. The three text views get
 * different font weights here (semi-bold title, regular subscribers, light views), so binding code
 * only fills in content.
 */
package mitetec.sonostube.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

//--------------------------------------------------------------------------------------------------

class ChannelHolder extends RecyclerView.ViewHolder {

    final ImageView ivThumbnail;
    final TextView tvTitle;
    final TextView tvSubscribers;
    final TextView tvViews;
    final Button bnSelect;

    ChannelHolder(View view) {

        super(view);

        this.ivThumbnail = (ImageView) view.findViewById(R.id.channel_item_thumbnail);

        tvTitle = (TextView) view.findViewById(R.id.channel_item_title);
        tvSubscribers = (TextView) view.findViewById(R.id.channel_item_subscribers);
        tvViews = (TextView) view.findViewById(R.id.channel_item_views);

        bnSelect = (Button) view.findViewById(R.id.channel_item_select);

        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSubscribers.setTypeface(Utils.regularPanton);
        tvViews.setTypeface(Utils.lightPanton);
    }
}

//----------------------------------------------------------------------------------------------------------------------------------------------
