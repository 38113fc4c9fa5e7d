/*
 * Feeds the detail list. Row 0 is a header for the current item, and every later row is a video
 * from the shared Utils.detailList, shifted by one. A MediaBuilder fills each row's content; this
 * adapter picks the holder type, applies light or dark text colours and marks the playing video.
 * Appends and refreshes are posted through the activity's UI thread, so callers can reach it from
 * other threads.
 */
package mitetec.sonostube.Media;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

//--------------------------------------------------------------------------------------------------

public class DetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //------------

    private MainActivity activity = null;
    /**
     * Created once per adapter with the activity and reused for every bind.
     */
    private final MediaBuilder mediaBuilder;

    public DetailListAdapter (MainActivity activity) {
        super();
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
    }

    //------------

    public void addItemList(final List<Media> list) {

        // A null list is ignored. Items are appended to the shared Utils.detailList on the UI
        // thread, with the refresh, so this can be called from a worker thread.
        if(list != null) {
            this.activity.runOnUiThread(() -> {
                Utils.detailList.addAll(list);
                notifyDataSetChanged();
            });
        }
    }

    //------------

    public void updateData() {
        // Posts a full refresh to the UI thread without changing any data.
        this.activity.runOnUiThread(this::notifyDataSetChanged);
    }

    //------------

    @Override
    public int getItemCount() {
        // One extra row holds the header, so 5 videos give 6 rows, numbered 0 to 5.
        return Utils.detailList.size() + 1;
    }

    //------------

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder (
            @NonNull ViewGroup parent, int viewType) {

        // Any type other than 0 builds the header, so the 3 returned for row 0 gives a
        // ContentHolder and the 0 returned for later rows gives a VideoHolder.
        if (viewType != 0) {
            return new ContentHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.content_item, parent, false));
        }
        else {
            return new VideoHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.video_item, parent, false));
        }
    }

    //------------

    @Override
    public void onBindViewHolder (
            @NonNull final RecyclerView.ViewHolder holder, final int position) {

        // The holder type is checked as well as the position, so a holder of the other kind is
        // left untouched.
        if (position == 0 && holder instanceof ContentHolder) {

            final ContentHolder h = (ContentHolder) holder;

            // Text is mid grey in light mode and a lighter grey in dark mode.
            int color = Color.parseColor("#646464");
            if(Utils.darkMode) {
                color = Color.parseColor("#9b9b9b");
            }
            h.tvContentTitle.setTextColor(color);
            h.tvContentViewsTime.setTextColor(color);
            h.tvContentDescription.setTextColor(color);
            h.tvLikes.setTextColor(color);
            h.tvDislikes.setTextColor(color);
            h.tvUpNext.setTextColor(color);
            h.swAutoplay.setTextColor(color);

            mediaBuilder.buildContent(h);

        }
        else if (position > 0 && holder instanceof VideoHolder) {

            final VideoHolder h = (VideoHolder) holder;

            int color = Color.parseColor("#646464");
            int dividerColor = Color.parseColor("#DEDEDE");
            if(Utils.darkMode) {
                color = Color.parseColor("#9b9b9b");
                dividerColor = Color.parseColor("#343434");
            }

            // The playing video is highlighted unless the related list is shown. curVideo.position
            // indexes detailList, so a position of 2 makes adapter row 3 red. Every other row is
            // reset to transparent, because a recycled holder keeps its old background.
            if (Utils.selListMode != Utils.ListMode.Related && Utils.curVideo != null && Utils.curVideo.position >= 0 && position == Utils.curVideo.position + 1) {
                h.llVideo.setBackgroundResource(R.color.red_22);
            } else {
                h.llVideo.setBackgroundResource(R.color.transparent);
            }


            h.tvTitle.setTextColor(color);
            h.tvSource.setTextColor(color);
            h.tvViewsTime.setTextColor(color);
            h.vDivider.setBackgroundColor(dividerColor);

            // Row n shows detailList item n-1 and passes that index on to the builder.
            mediaBuilder.buildVideo(h, Utils.detailList.get(position - 1), position - 1);
        }
    }

    //------------

    @Override
    public int getItemViewType (int position) {

        // Only row 0 is the header. A negative position gives -1, which onCreateViewHolder would
        // also turn into a header.
        if (position == 0) {
            return 3;
        }
        else if (position > 0) {
            return 0;
        }
        else {
            return -1;
        }
    }

    //------------
}

//----------------------------------------------------------------------------------------------------------------------------------------------
