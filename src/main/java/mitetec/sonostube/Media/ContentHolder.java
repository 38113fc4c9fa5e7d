/*
 * Holds the views of the header row at the top of the detail list. It covers the current item's
 * title, view and time line, description, like and dislike counts, speaker and add-to-list
 * buttons, and the up-next label with its autoplay switch. All views are looked up once by id at
 * creation. Fonts are fixed here, while DetailListAdapter sets the text colours on each bind, so a
 * theme change is applied when the row is rebound.
 */
package mitetec.sonostube.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

//--------------------------------------------------------------------------------------------------

class ContentHolder extends RecyclerView.ViewHolder {

    final TextView tvContentTitle;
    final ImageButton ibDescription;
    final TextView tvContentViewsTime;
    final TextView tvContentDescription;
    final ImageButton ibLikes;
    final TextView tvLikes;
    final ImageButton ibDislikes;
    final TextView tvDislikes;
    final ImageButton ibSpeaker;
    final ImageButton ibAddToList;
    final TextView tvUpNext;
    /**
     * vAutoplay is kept as a plain View, so only View methods such as visibility or click handling
     * apply to it without a cast.
     */
    final View vAutoplay;
    final Switch swAutoplay;

    ContentHolder(View view) {

        super(view);

        this.tvContentTitle = (TextView) view.findViewById(R.id.content_title_view);

        this.ibDescription = (ImageButton) view.findViewById(R.id.description_button);

        this.tvContentViewsTime = (TextView) view.findViewById(R.id.content_views_time);
        this.tvContentDescription = (TextView) view.findViewById(R.id.description_view);

        this.ibLikes = (ImageButton) view.findViewById(R.id.likes_button);
        this.tvLikes = (TextView) view.findViewById(R.id.likes_view);
        this.ibDislikes = (ImageButton) view.findViewById(R.id.dislikes_button);
        this.tvDislikes = (TextView) view.findViewById(R.id.dislikes_view);
        this.ibSpeaker = (ImageButton) view.findViewById(R.id.speaker_button);
        this.ibAddToList = (ImageButton) view.findViewById(R.id.add_list_button);

        this.tvUpNext = (TextView) view.findViewById(R.id.up_next);

        this.vAutoplay = view.findViewById(R.id.autoplay_view);
        // The switch gets a typeface like the text views, so its label matches the up-next text.
        this.swAutoplay = (Switch) view.findViewById(R.id.autoplay);

        tvContentTitle.setTypeface(Utils.semiBoldPanton);
        tvContentViewsTime.setTypeface(Utils.lightPanton);
        tvLikes.setTypeface(Utils.regularPanton);
        tvDislikes.setTypeface(Utils.regularPanton);
        tvContentDescription.setTypeface(Utils.lightPanton);
        tvUpNext.setTypeface(Utils.regularPanton);
        swAutoplay.setTypeface(Utils.regularPanton);
    }
}

//----------------------------------------------------------------------------------------------------------------------------------------------
