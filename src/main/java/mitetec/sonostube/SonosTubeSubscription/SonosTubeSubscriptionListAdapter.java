/*
 * Shows each channel in the shared Utils.stSubscriptions map, keyed by channel id, as a row with
 * title and thumbnail that can open the channel's videos or be removed. Every bind reads the map
 * again by position, so changes need updateData before the list shows them. Thumbnails load
 * through the Universal Image Loader singleton. showEditStatus sets whether delete buttons show.
 */
package mitetec.sonostube.SonosTubeSubscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.SubscriptionVideosFragment;
import mitetec.sonostube.Model.ImageErrorLoadingListener;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.List;

public class SonosTubeSubscriptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One options object serves all rows, and only memory caching is set.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    private boolean bShowEdit = false;

    public SonosTubeSubscriptionListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void updateData() {
        // Posts to the UI thread so any thread can refresh, and all rows rebind by position.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    public void showEditStatus(boolean bEdit) {
        bShowEdit = bEdit;
        updateData();
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SonosTubeSubscriptionHolder(inflater.inflate(R.layout.sonostube_subscription_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object[] channelIds = Utils.stSubscriptions.keySet().toArray();
        // Skips a position past the end of the key set, leaving that row as it was.
        if (channelIds.length <= position) return;
        SonosTubeSubscriptionHolder subscriptionHolder = (SonosTubeSubscriptionHolder) holder;
        TextView tvTitle = subscriptionHolder.tvTitle;
        ImageView ivThumbnail = subscriptionHolder.ivThumbnail;
        String channelId = (String) channelIds[position];
        List<String> channelData = Utils.stSubscriptions.get(channelId);
        String channelTitle = "";
        // An entry must hold exactly two strings, the title and then the thumbnail URL. Any other
        // size leaves the row's old title and image in place and gives the fragment an empty
        // title.
        if (channelData != null && channelData.size() == 2) {
            channelTitle = channelData.get(0);
            tvTitle.setText(channelTitle);
            // The placeholder goes in first so a recycled row does not show the previous channel's
            // picture while the new one loads.
            ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_channel);
            imageLoader.displayImage(channelData.get(1), ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }
        // Copied to an effectively final local so the click lambda can capture it.
        String title = channelTitle;
        subscriptionHolder.bnSelect.setOnClickListener(view -> {
            SubscriptionVideosFragment fragment = SubscriptionVideosFragment.newInstance();
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                fragment.channelId = channelId;
                fragment.channelTitle = title;
                fragment.showSubscribe = false;
                fragment.show(fm, "Subscription_Videos_Fragment");
            }
        });
        Button bnDelete = subscriptionHolder.bnDelete;
        if (bShowEdit) bnDelete.setVisibility(View.VISIBLE);
        else bnDelete.setVisibility(View.GONE);
        bnDelete.setOnClickListener(view -> {
            if (Utils.isStoragePermissionGranted(activity)) {
                // Removal uses the captured id, not the shown title, so channels with equal titles
                // stay distinct.
                Utils.stSubscriptions.remove(channelId);
                Utils.saveSonosTubeSubscriptions(activity);
                updateData();
                activity.runOnUiThread(() -> activity.showMessage(R.string.deleted));
            }
        });
    }

    @Override
    public int getItemCount() {
        return Utils.stSubscriptions.size();
    }
}
