/*
 * Caches the views of one video row, looked up once when the row is created, for
 * MediaBuilder.buildVideo to fill. Each id must exist in the video_item layout, or the matching
 * field is null and the typeface calls below fail. The delete button, divider and content layout
 * are kept on the holder along with the fields buildVideo fills.
 */
package mitetec.sonostube.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

class VideoHolder extends RecyclerView.ViewHolder {
    final ImageView ivThumbnail;
    final TextView tvTitle;
    final TextView tvSource;
    final TextView tvQuality;
    final TextView tvDuration;
    final TextView tvViewsTime;
    final RelativeLayout rlSelect;
    final ImageButton ibAddToList;
    final Button bnDelete;
    final View vDivider;
    final LinearLayout llVideo;

    VideoHolder(View view) {
        super(view);
        ivThumbnail = view.findViewById(R.id.video_item_thumbnail);
        tvTitle = view.findViewById(R.id.video_item_title);
        tvSource = view.findViewById(R.id.video_item_source);
        tvQuality = view.findViewById(R.id.video_item_quality);
        tvDuration = view.findViewById(R.id.video_item_duration);
        tvViewsTime = view.findViewById(R.id.video_item_views_time);
        rlSelect = view.findViewById(R.id.video_item_select);
        ibAddToList = view.findViewById(R.id.video_item_add_list);
        bnDelete = view.findViewById(R.id.video_item_delete);
        vDivider = view.findViewById(R.id.video_item_divider);
        llVideo =  view.findViewById(R.id.video_item_content);

        // Quality, duration and the views line use the light face, the title uses semi-bold, and
        // the source uses regular. The fonts are applied once here, since later binds change only
        // text and visibility.
        tvQuality.setTypeface(Utils.lightPanton);
        tvDuration.setTypeface(Utils.lightPanton);

        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvViewsTime.setTypeface(Utils.lightPanton);

        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
