package mitetec.sonostube.Fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Media.VideosListAdapter;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Full-screen dialog listing a channel's recent videos, newest first, from its feed. With
 * showSubscribe the channel can be subscribed to or unsubscribed from here; the subscriptions list
 * of the library opens it without that button.
 */
public class SubscriptionVideosFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private Button subscribeButton = null;
    /**
     * Set by the caller after newInstance() and before show(). channelImage is stored with a new
     * subscription, so it is needed only with showSubscribe.
     */
    public String channelId = null;
    public String channelTitle = "";
    public String channelImage = null;
    public boolean showSubscribe = false;

    public static SubscriptionVideosFragment newInstance() {
        return new SubscriptionVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style must be set before the dialog is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        else
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getString("channelId");
            channelTitle = savedInstanceState.getString("channelTitle");
            channelImage = savedInstanceState.getString("channelImage");
            showSubscribe = savedInstanceState.getBoolean("showSubscribe");
        }

        itemListLayoutManager = new LinearLayoutManager(getContext());
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("channelId", channelId);
        outState.putString("channelTitle", channelTitle);
        outState.putString("channelImage", channelImage);
        outState.putBoolean("showSubscribe", showSubscribe);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_videos, container, false);

        ImageButton closeButton = view.findViewById(R.id.subscription_videos_close_button);
        closeButton.setOnClickListener(v -> getDialog().dismiss());

        subscribeButton = view.findViewById(R.id.subscription_videos_subscribe_button);
        subscribeButton.setTypeface(Utils.semiBoldPanton);
        subscribeButton.setVisibility(showSubscribe ? View.VISIBLE : View.GONE);
        subscribeButton.setOnClickListener(v -> toggleSubscription());
        showSubscription();

        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView titleText = view.findViewById(R.id.subscription_videos_title);
        titleText.setTypeface(Utils.boldPanton);
        titleText.setText(channelTitle);

        loadingIndicator = view.findViewById(R.id.subscription_videos_load);

        RecyclerView videosList = view.findViewById(R.id.subscription_videos_list);
        videosList.setHasFixedSize(true);
        videosList.setLayoutManager(itemListLayoutManager);
        videosList.setAdapter(videosListAdapter);
        videosList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Playing from here works as from the play history: Related mode, and the tap
                // dismisses this dialog. The touch still reaches the rows.
                Utils.selListMode = Utils.ListMode.Related;
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchRecentVideos();
    }

    @Override
    public void onRefresh() {
        videosListAdapter.clear();
        fetchRecentVideos();
    }

    private void showSubscription() {
        subscribeButton.setText(Utils.stSubscriptions.containsKey(channelId) ? R.string.unsubscribe : R.string.subscribe);
    }

    /**
     * Nothing changes without storage permission. The map is saved right after it changes.
     */
    private void toggleSubscription() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || channelId == null || !Utils.isStoragePermissionGranted(activity))
            return;

        if (Utils.stSubscriptions.containsKey(channelId)) {
            Utils.stSubscriptions.remove(channelId);
            activity.showMessage(R.string.deleted);
        } else {
            Utils.stSubscriptions.put(channelId, Arrays.asList(channelTitle, channelImage));
            activity.showMessage(R.string.added);
        }
        Utils.saveSonosTubeSubscriptions(activity);
        showSubscription();
    }

    /**
     * Reads the video ids from the channel feed, then their details in one request. Only complete
     * videos are listed, in feed order.
     */
    private void fetchRecentVideos() {
        loadingIndicator.setVisibility(View.VISIBLE);

        new Thread(() -> {
            MainActivity activity = (MainActivity) getActivity();
            List<String> videoIds = channelId == null ? new ArrayList<>() : readVideoIds(YouTube.listRecentSubsVideos(channelId));
            JSONObject details = videoIds.isEmpty() ? null : YouTube.getVideoDetails(videoIds.toArray(), "snippet,contentDetails,statistics");

            List<Media> videos = new ArrayList<>();
            if (details != null) {
                try {
                    Map<String, Media> found = new HashMap<>();
                    JSONArray items = details.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        Media video = toMedia(items.getJSONObject(i), activity);
                        if (video != null)
                            found.put(video.mediaId, video);
                    }
                    for (String id : videoIds) {
                        if (found.containsKey(id))
                            videos.add(found.get(id));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            videosListAdapter.addItemList(videos);

            if (activity != null) activity.runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                if (videos.isEmpty())
                    activity.showToast(R.string.no_videos);
            });
        }).start();
    }

    /**
     * The feed is Atom: each <entry> holds a <yt:videoId>. At most 50 ids, what one details request
     * takes. A missing or broken feed gives what was read so far.
     */
    private static List<String> readVideoIds(String feed) {
        List<String> videoIds = new ArrayList<>();
        if (feed == null)
            return videoIds;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(feed));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && videoIds.size() < 50; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("videoId"))
                    videoIds.add(parser.nextText().trim());
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return videoIds;
    }

    /**
     * Returns null for a live or upcoming video, and for one without thumbnails, duration,
     * definition or view count; like and dislike counts may be missing. The large image is the
     * first of maxres, standard and high present, else the medium one.
     */
    private static Media toMedia(JSONObject item, MainActivity activity) throws JSONException {
        JSONObject snippet = item.optJSONObject("snippet");
        JSONObject details = item.optJSONObject("contentDetails");
        JSONObject statistics = item.optJSONObject("statistics");
        if (snippet == null || details == null || statistics == null || !snippet.has("thumbnails")
                || !snippet.optString("liveBroadcastContent", "none").equals("none")
                || !details.has("duration") || !details.has("definition") || !statistics.has("viewCount"))
            return null;

        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
        JSONObject medium = thumbnails.optJSONObject("medium");
        String thumbnail = medium == null ? null : medium.optString("url", null);
        String image = thumbnail;
        for (String size : new String[]{"maxres", "standard", "high"}) {
            if (thumbnails.has(size)) {
                image = thumbnails.getJSONObject(size).optString("url", null);
                break;
            }
        }

        return new Media(item.getString("id"), "youtube#video",
                StringEscapeUtils.unescapeXml(snippet.optString("title", null)),
                snippet.optString("channelTitle", null), snippet.optString("publishedAt", null),
                thumbnail, image, snippet.optString("description", null),
                Utils.convertDuration(details.getString("duration")),
                count(activity, statistics.optString("viewCount", null)),
                count(activity, statistics.optString("likeCount", null)),
                count(activity, statistics.optString("dislikeCount", null)),
                details.getString("definition"));
    }

    // Counts are shortened only while an activity is attached, else kept as the raw number.
    private static String count(MainActivity activity, String value) {
        return value == null || activity == null ? value : Utils.converCount(activity, value);
    }
}
