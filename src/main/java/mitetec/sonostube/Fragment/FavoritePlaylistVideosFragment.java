/*
 * Shows one playlist's videos in a dialog, loading them page by page from YouTube on a background
 * thread. onViewCreated and onRefresh reset the page state shared through Utils (fpVideoIdList,
 * fpPageTokenSet, fpPageToken) and call fetchYouTubePlaylistVideos. The scroll listener calls it
 * again once a downward scroll nears the end of the loaded items. Each fetch lists one page of
 * playlist items, then asks for the duration, definition and statistics of that page's video ids,
 * and passes only fully filled Media entries to the adapter. The fetching flag and a generation
 * counter allow one page request at a time and drop results that a refresh has outdated.
 */
package mitetec.sonostube.Fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritePlaylistVideosFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Returns an instance with playlistId still null; it must be assigned before onCreate runs,
     * because the adapter receives the id there and onViewCreated only shows a toast when it is
     * null.
     */
    public static FavoritePlaylistVideosFragment newInstance() {
        return new FavoritePlaylistVideosFragment();
    }

    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    /**
     * Static, so the last scroll position outlives this instance and is shared by every instance;
     * -1 means no scroll has been recorded yet. onResume restores it together with top.
     */
    private static int index = -1;
    private static int top = -1;
    /**
     * True while a page request thread runs; the scroll listener and fetchYouTubePlaylistVideos
     * refuse to start another. The thread clears it, and so does onRefresh when it abandons a
     * running fetch.
     */
    private boolean fetching = false;
    /**
     * Counts the refreshes: a page fetch started before the latest refresh adds nothing.
     */
    private volatile int fetchGeneration = 0;
    /**
     * Written to the saved state and read back in onCreate, so a recreated dialog reloads the same
     * playlist.
     */
    public String playlistId = null;
    public String playlistTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before the dialog exists: the Material light full-screen theme on API
        // 21 and up, the device default light theme without action bar below that, both without a
        // title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // for Android 5.0 and up
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        }
        else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // Restored before the adapter is built below, so a recreated dialog hands the adapter the
        // same playlist id.
        if (savedInstanceState != null) {
            playlistId = savedInstanceState.getString("playlistId");
            playlistTitle = savedInstanceState.getString("playlistTitle");
        }
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // Built once per instance from the id at this moment; assigning playlistId later does not
        // change the value the adapter received.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), this.playlistId);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_playlist_videos, container, false);

        ImageButton close_button = (ImageButton) view.findViewById(R.id.favorite_playlist_videos_close_button);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView titleTextView = (TextView) view.findViewById(R.id.favorite_playlist_videos_title);
        titleTextView.setTypeface(Utils.boldPanton);
        titleTextView.setText(playlistTitle);

        close_button.setOnClickListener((View v) -> {
            getDialog().dismiss();
        });

        loadingIndicator = (ProgressBar) view.findViewById(R.id.favorite_playlist_videos_load);
        RecyclerView itemListRecyclerView = (RecyclerView) view.findViewById(R.id.favorite_playlist_videos_list);
        itemListRecyclerView.setHasFixedSize(true);
        itemListRecyclerView.setLayoutManager(itemListLayoutManager);
        itemListRecyclerView.setAdapter(videosListAdapter);
        // Any scroll listener left from an earlier view is removed, so only the one added below
        // triggers fetches.
        itemListRecyclerView.clearOnScrollListeners();

        itemListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Records the first visible item and its pixel offset below the padding, the two
                // values scrollToPositionWithOffset needs in onResume.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View vw = recyclerView.getChildAt(0);
                top = (vw == null) ? 0 : (vw.getTop() - recyclerView.getPaddingTop());
                // Only downward scrolls can load more. Example: 10 children laid out, first
                // visible position 22, 40 items loaded gives 32 >= 32, so the next page is
                // fetched.
                if (dy > 0){
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisibleItems) >= (totalItemCount * 0.8)) {
                        if (!fetching) {
                            fetchYouTubePlaylistVideos();
                        }
                    }
                }
            }
        });
        // Any touch on the list sets the global list mode to YouTube; returning false leaves the
        // touch to the list and its items.
        itemListRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
                if (Utils.selListMode != Utils.ListMode.YouTube) {
                    Utils.selListMode = Utils.ListMode.YouTube;
                }
                return false;
            }
            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {}
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing the shared Utils state drops the ids and tokens of an earlier playlist; an
        // empty token stands for the first page.
        if (this.playlistId != null) {
            Utils.fpVideoIdList.clear();
            Utils.fpPageTokenSet.clear();
            Utils.fpPageToken = "";
            this.fetchYouTubePlaylistVideos();
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.showToast(R.string.playlist_not_exist);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also runs on first display, when index may still hold a position recorded by an earlier
        // instance, since it is static.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playlistId", playlistId);
        outState.putString("playlistTitle", playlistTitle);
    }

    @Override
    public void onRefresh() {
        if (this.playlistId != null) {
            // A page fetch still running belongs to the list before this refresh.
            fetchGeneration++;
            // Without this reset the fetch below would be refused while the abandoned thread still
            // runs.
            fetching = false;
            Utils.fpVideoIdList.clear();
            Utils.fpPageTokenSet.clear();
            Utils.fpPageToken = "";
            // Items of the old list are removed before the first page is loaded again.
            this.videosListAdapter.clear();
            this.fetchYouTubePlaylistVideos();
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.showToast(R.string.playlist_not_exist);
            }
            // No fetch starts here, so the refresh spinner has to be stopped directly.
            swipe.setRefreshing(false);
        }
    }

    /**
     * Loads the page named by Utils.fpPageToken, where "" is the first page and null means the
     * last page is already loaded. The network calls and parsing run on a new thread, which
     * advances fpPageToken to the next page and appends the parsed items through addItemList; the
     * UI thread only changes the indicators.
     */
    private void fetchYouTubePlaylistVideos() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // A null token is set only after a response without nextPageToken, so there is nothing
        // left to load.
        if (Utils.fpPageToken == null) {
            if (mainActivity != null) {
                mainActivity.showToast(R.string.no_more_videos);
                mainActivity.runOnUiThread(()->swipe.setRefreshing(false));
            }
            return;
        }
        // The token set keeps each page from being requested twice, since onScrolled can fire many
        // times past the 80% mark before the first request returns. The token is recorded before
        // the request, and taken out again if it fails, so the page can be asked for once more.
        if (!fetching && !Utils.fpPageTokenSet.contains(Utils.fpPageToken)) {
            fetching = true;
            Utils.fpPageTokenSet.add(Utils.fpPageToken);
            // Local to this fetch: the list keeps the first response's item order, and the map
            // lets the details response be matched back by video id.
            Map<String,Media> videoMap = new HashMap<String, Media>();
            List<String> videoIdList = new ArrayList<String>();
            // The centre progress bar appears only for the first page.
            if (Utils.fpPageToken.equals("")) {
                this.loadingIndicator.setVisibility(View.VISIBLE);
            }
            // Captured so the thread can tell whether onRefresh ran while it was working.
            final int generation = fetchGeneration;
            new Thread(()->{
                // A null response is handled as a failed request in the branch further down.
                JSONObject response = YouTube.listYouTubePlaylistVideos(playlistId, "snippet", Utils.fpPageToken);
                // Results from before the latest refresh are ignored entirely, the page token
                // included, so they cannot overwrite the new list's token.
                if (response != null && generation == fetchGeneration) {
                    try {
                        // Without nextPageToken the token becomes null, and the next call shows
                        // the no_more_videos toast.
                        if (response.has("nextPageToken")) {
                            Utils.fpPageToken = response.getString("nextPageToken");
                        }
                        else {
                            Utils.fpPageToken = null;
                        }
                        JSONArray jsonArray1 = response.getJSONArray("items");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                            if (jsonObject1.has("snippet")) {
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("snippet");
                                // Items without liveBroadcastContent are kept; those with any
                                // value other than "none" are skipped.
                                if (!jsonObject2.has("liveBroadcastContent") || jsonObject2.getString("liveBroadcastContent").equals("none")) {
                                    if (jsonObject2.has("resourceId")) {
                                        JSONObject jsonObject3 = jsonObject2.getJSONObject("resourceId");
                                        if (jsonObject3.has("videoId")) {
                                            String videoId = jsonObject3.getString("videoId");
                                            // Only the title is XML-unescaped; description,
                                            // channel title and date are kept as given.
                                            String title = jsonObject2.has("title") ? StringEscapeUtils.unescapeXml(jsonObject2.getString("title")) : null;
                                            String description = jsonObject2.has("description") ? jsonObject2.getString("description") : null;
                                            String channelTitle = jsonObject2.has("channelTitle") ? jsonObject2.getString("channelTitle") : null;
                                            String publishedAt = jsonObject2.has("publishedAt") ? jsonObject2.getString("publishedAt") : null;
                                            // Items with no thumbnails object are skipped
                                            // entirely.
                                            if (jsonObject2.has("thumbnails")) {
                                                JSONObject thumbnails = jsonObject2.getJSONObject("thumbnails");
                                                String mediumThumbnailUrl = null;
                                                if (thumbnails.has("medium")) {
                                                    JSONObject mediumJsonObject = thumbnails.getJSONObject("medium");
                                                    if (mediumJsonObject.has("url")) {
                                                        mediumThumbnailUrl = mediumJsonObject.getString("url");
                                                    }
                                                }
                                                // Take the largest thumbnail size present; medium only when none of them exists
                                                String thumbnailUrl = null;
                                                // A size key present without a url leaves
                                                // thumbnailUrl null; the next smaller size is not
                                                // tried then.
                                                if (thumbnails.has("maxres")) {
                                                    JSONObject maxresJsonObject = thumbnails.getJSONObject("maxres");
                                                    if (maxresJsonObject.has("url")) {
                                                        thumbnailUrl = maxresJsonObject.getString("url");
                                                    }
                                                }
                                                else if (thumbnails.has("standard")) {
                                                    JSONObject standardJsonObject = thumbnails.getJSONObject("standard");
                                                    if (standardJsonObject.has("url")) {
                                                        thumbnailUrl = standardJsonObject.getString("url");
                                                    }
                                                }
                                                else if (thumbnails.has("high")) {
                                                    JSONObject highJsonObject = thumbnails.getJSONObject("high");
                                                    if (highJsonObject.has("url")) {
                                                        thumbnailUrl = highJsonObject.getString("url");
                                                    }
                                                }
                                                else {
                                                    thumbnailUrl = mediumThumbnailUrl;
                                                }
                                                // Checked against the ids of every page since the
                                                // last reset, so a video appearing twice in the
                                                // playlist is listed once.
                                                if (!Utils.fpVideoIdList.contains(videoId)) {
                                                    Utils.fpVideoIdList.add(videoId);
                                                    videoIdList.add(videoId);
                                                    // The medium url and the chosen largest url are both
                                                    // stored in the Media.
                                                    videoMap.put(videoId, new Media(
                                                            videoId,
                                                            "youtube#video",
                                                            title,
                                                            channelTitle,
                                                            publishedAt,
                                                            mediumThumbnailUrl,
                                                            thumbnailUrl,
                                                            description));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The second request asks only for this page's ids, for the duration,
                        // definition and counts that the playlist listing does not carry.
                        response = YouTube.getVideoDetails(videoIdList.toArray(), "contentDetails,statistics");
                        if (response != null) {
                            JSONArray jsonArray2 = response.getJSONArray("items");
                            for (int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject jsonObject1 = jsonArray2.getJSONObject(i);
                                if (jsonObject1.has("id")) {
                                    String videoId = jsonObject1.getString("id");
                                    String duration = null;
                                    String quality = null;
                                    if (jsonObject1.has("contentDetails")) {
                                        JSONObject jsonObject2 = jsonObject1.getJSONObject("contentDetails");
                                        if (jsonObject2.has("duration")) {
                                            duration = Utils.convertDuration(jsonObject2.getString("duration"));
                                        }
                                        if (jsonObject2.has("definition")) {
                                            quality = jsonObject2.getString("definition");
                                        }
                                    }
                                    String views = null;
                                    String likes = null;
                                    String dislikes = null;
                                    if (jsonObject1.has("statistics")) {
                                        JSONObject jsonObject3 = jsonObject1.getJSONObject("statistics");
                                        if (jsonObject3.has("viewCount")) {
                                            views = jsonObject3.getString("viewCount");
                                            // Counts are formatted through the activity only when
                                            // it is still attached; otherwise the raw string is
                                            // kept.
                                            if (mainActivity != null) {
                                                views = Utils.converCount(mainActivity, views);
                                            }
                                        }
                                        if (jsonObject3.has("likeCount")) {
                                            likes = jsonObject3.getString("likeCount");
                                            if (mainActivity != null) {
                                                likes = Utils.converCount(mainActivity, likes);
                                            }
                                        }
                                        if (jsonObject3.has("dislikeCount")) {
                                            dislikes = jsonObject3.getString("dislikeCount");
                                            if (mainActivity != null) {
                                                dislikes = Utils.converCount(mainActivity, dislikes);
                                            }
                                        }
                                    }
                                    // Ids in the details response that were not collected from
                                    // this page find no Media and are ignored.
                                    Media media = videoMap.get(videoId);
                                    if (media != null) {
                                        media.duration = duration;
                                        media.quality = quality;
                                        media.views = views;
                                        media.likes = likes;
                                        media.dislikes = dislikes;
                                        videoMap.put(videoId, media);
                                    }
                                }
                            }
                        }
                        // Only entries with duration, quality and views filled are shown; a video
                        // missing from the details response keeps null duration and is dropped. If
                        // the details request returned null, the whole page is dropped.
                        List<Media> finalVideoMediaList = new ArrayList<Media>();
                        for (String videoId : videoIdList) {
                            Media media = videoMap.get(videoId);
                            if (media != null && media.duration != null && media.quality != null && media.views != null) {
                                finalVideoMediaList.add(media);
                            }
                        }
                        // Checked again because a refresh may have started during the second
                        // request; its items would otherwise join the new list.
                        if (generation == fetchGeneration)
                            videosListAdapter.addItemList(finalVideoMediaList);
                    }
                    catch (JSONException e) {
                        // A parse error only logs; the page token stays in fpPageTokenSet.
                        e.printStackTrace();
                    }
                }
                else if (response == null && generation == fetchGeneration) {
                    Utils.fpPageTokenSet.remove(Utils.fpPageToken);
                }
                // Runs after success, a null response or a parse error alike, so the indicators
                // always clear. fetching is reset afterwards so the next page can be requested,
                // unless a refresh has started a newer fetch.
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(()->{
                        loadingIndicator.setVisibility(View.GONE);
                        swipe.setRefreshing(false);
                    });
                }
                if (generation == fetchGeneration)
                    fetching = false;
            }).start();
        }
        else {
            // Reached when a fetch is running or this page token was already requested; only the
            // refresh spinner is stopped.
            if (mainActivity != null) {
                mainActivity.runOnUiThread(()->swipe.setRefreshing(false));
            }
        }
    }
}
