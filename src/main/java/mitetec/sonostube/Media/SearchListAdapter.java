/*
 * Shows the shared Utils.searchList in a RecyclerView as a mix of video, playlist and channel
 * rows. Each item's kind string picks the view type, the type picks the layout and holder, and the
 * holder's class picks which MediaBuilder method fills it. Changes to the list go through the UI
 * thread together with a full notifyDataSetChanged, so the row count the view sees always matches
 * the list.
 */
package mitetec.sonostube.Media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;

    private final MediaBuilder builder;

    public SearchListAdapter(MainActivity pActivity) {
        activity = pActivity;
        // One MediaBuilder serves every row, which works because it keeps no per-row state.
        builder = new MediaBuilder(activity);
    }

    /**
     * A null list is ignored. The list changes on the UI thread, with the notify, so the list
     * never holds rows it has not been told of.
     */
    public void addItemList(List<Media> pList) {
        if (pList != null) {
            activity.runOnUiThread(() -> {
                Utils.searchList.addAll(pList);
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Empties the shared list itself, not a copy, so any other reader of Utils.searchList also
     * sees it become empty.
     */
    public void clearItemList() {
        activity.runOnUiThread(() -> {
            Utils.searchList.clear();
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return Utils.searchList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any kind other than the playlist or channel strings, "youtube#video" included, maps to 0
        // and becomes a video row. kind must be non-null, since a switch on a null String throws
        // NullPointerException.
        int typeVal = 0;

        switch (Utils.searchList.get(position).kind) {
            case "youtube#playlist":
                typeVal = 1;
                break;
            case "youtube#channel":
                typeVal = 2;
                break;
        }

        return typeVal;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // The types 1 and 2 match getItemViewType; type 0 and any unknown value fall through to
        // the video layout.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
                return new PlaylistHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false);
                return new ChannelHolder(view);
        }

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions outside the list are skipped, so a bind that arrives after the list shrank
        // leaves the holder as it was.
        if (position >= 0 && position < Utils.searchList.size()) {
            if (holder instanceof VideoHolder)
                builder.buildVideo((VideoHolder)holder, Utils.searchList.get(position), position);
            else if (holder instanceof PlaylistHolder)
                builder.buildPlaylist((PlaylistHolder)holder, Utils.searchList.get(position));
            else if (holder instanceof ChannelHolder)
                builder.buildChannel((ChannelHolder)holder, Utils.searchList.get(position));
        }
    }
}
