/*
 * Shows the play history as a full-screen dialog list of videos. When the view is created, and on
 * each swipe refresh, a background thread asks YouTube.getVideoDetails about every id in
 * Utils.playHistories, turns each usable returned item into a Media, and gives the complete ones
 * to the adapter. The clear button empties Utils.playHistories, the adapter and the stored
 * preference string, then closes the dialog. The scroll position is kept in static fields, so it
 * outlives the fragment instance and is restored in onResume. Any touch on the list sets
 * Utils.selListMode to Related.
 */
package mitetec.sonostube.Fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayHistoryVideosFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created once in onCreate and reused by onCreateView, so the adapter and layout manager
     * outlive a recreated view.
     */
    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    /**
     * Adapter position of the first visible row and its pixel offset from the list's top padding,
     * written on every scroll and read in onResume. The value -1 means no scroll has been recorded
     * yet. Because the fields are static, every instance of this dialog shares them, so a newly
     * opened dialog starts at the last recorded position.
     */
    private static int index = -1;
    private static int top = -1;

    public static PlayHistoryVideosFragment newInstance() {
        return new PlayHistoryVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The style is set before super.onCreate. API 21 and up get the full-screen Material light
        // theme, and older devices get the device-default light theme with no action bar.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        else
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The second constructor argument is null, so the adapter starts without items and is
        // filled later by fetchPlayHistoryVideos.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_play_history_videos, container, false);

        ImageButton clearButton = view.findViewById(R.id.play_history_videos_clear_button);
        ImageButton closeButton = view.findViewById(R.id.play_history_videos_close_button);

        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView headerTitle = view.findViewById(R.id.play_history_videos_title);
        headerTitle.setTypeface(Utils.boldPanton);

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // In-memory history and shown rows are cleared, and the dialog is dismissed,
                // before the stored value is touched. Overwriting the preference with an empty
                // string is skipped when no activity is attached, so in that case only the
                // in-memory list is cleared.
                Utils.playHistories.clear();
                videosListAdapter.clear();
                dismiss();

                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_playback_history), "");
                    editor.apply();
                    activity.showToast(R.string.playback_history_cleared);
                }
            }
        });

        closeButton.setOnClickListener(v -> getDialog().dismiss());

        loadingIndicator = view.findViewById(R.id.play_history_videos_load);

        RecyclerView videosList = view.findViewById(R.id.play_history_videos_list);
        // Lets the RecyclerView skip re-measuring itself when the adapter contents change.
        videosList.setHasFixedSize(true);
        videosList.setLayoutManager(itemListLayoutManager);
        videosList.setAdapter(videosListAdapter);
        // Drops any existing scroll listener, so the one below is the only listener that records
        // the position.
        videosList.clearOnScrollListeners();
        videosList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // With the first visible row at position 3 and its top edge 40 px above the
                // padding, index becomes 3 and top becomes -40. onResume then scrolls back to row
                // 3 shifted up by 40 px. With no child laid out, the offset falls back to 0.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View view = recyclerView.getChildAt(0);
                top = (view == null) ? 0 : (view.getTop() - recyclerView.getPaddingTop());
            }
        });
        videosList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                // Returning false means the touch is never taken from the list, so items still get
                // their clicks. The only effect here is recording the list mode.
                if(Utils.selListMode != Utils.ListMode.Related)
                    Utils.selListMode = Utils.ListMode.Related;

                return false;
            }
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean rv) {}
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until onCreateView has assigned loadingIndicator and swipe, because
        // fetchPlayHistoryVideos uses both.
        fetchPlayHistoryVideos();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until a scroll has been recorded, so a first-time open stays at the top.
        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // The adapter is cleared first, so the fetch refills the whole history instead of
        // appending to the old rows.
        videosListAdapter.clear();
        fetchPlayHistoryVideos();
    }

    private void fetchPlayHistoryVideos() {

        // Shown on the calling thread and hidden in the runOnUiThread block at the end of the
        // worker.
        loadingIndicator.setVisibility(View.VISIBLE);

        // A fresh list for each call, filled only by the worker thread below.
        List<Media> historyVideos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Read once when the thread starts. If the fragment is detached by then, counts
                // keep their raw strings and the final UI update is skipped.
                MainActivity activity = (MainActivity) getActivity();
                // All history ids go in a single request that asks for the snippet, contentDetails
                // and statistics parts together.
                JSONObject videoInfos = YouTube.getVideoDetails(Utils.playHistories.toArray(), "snippet,contentDetails,statistics");

                Media media = null;
                String videoId = null;
                String videoTitle = null;
                String videoChannelTitle = null;
                String videoPublishedAt = null;
                String videoThumbnailMediumUrl = null;
                String videoThumbnailMaxresUrl = null;
                String videoDescription = null;
                String videoDuration = null;
                String videoDefinitionQuality = null;
                String videoViewCount = null;
                String videoLikeCount = null;
                String videoDislikeCount = null;

                if(videoInfos != null) {
                    try {
                        JSONArray modelItems = videoInfos.getJSONArray("items");

                        for (int i = 0; i < modelItems.length(); i++) {

                            JSONObject videoItem = modelItems.getJSONObject(i);

                            // The variables are declared outside the loop, so each one is reset
                            // here. Otherwise a field missing from this item would keep the
                            // previous item's value.
                            videoId = null;
                            videoTitle = null;
                            videoChannelTitle = null;
                            videoPublishedAt = null;
                            videoThumbnailMediumUrl = null;
                            videoThumbnailMaxresUrl = null;
                            videoDescription = null;
                            videoDuration = null;
                            videoDefinitionQuality = null;
                            videoViewCount = null;
                            videoLikeCount = null;
                            videoDislikeCount = null;

                            // A Media is built only when the item has an id, a snippet and
                            // thumbnails, and is neither live nor upcoming. Any other item is
                            // dropped silently.
                            if (videoItem.has("id")) {
                                videoId = videoItem.getString("id");

                                if (videoItem.has("snippet")) {
                                    JSONObject videoSnippet = videoItem.getJSONObject("snippet");

                                    // Skip live or upcoming broadcasts
                                    if (videoSnippet.has("liveBroadcastContent") && !videoSnippet.getString("liveBroadcastContent").equals("none")) {
                                        continue;
                                    }

                                    if (videoSnippet.has("title")) {
                                        // Titles may contain XML entities such as &amp;, so they
                                        // are decoded for display.
                                        videoTitle = StringEscapeUtils.unescapeXml(videoSnippet.getString("title"));
                                    }

                                    if (videoSnippet.has("description")) {
                                        videoDescription = videoSnippet.getString("description");
                                    }

                                    if (videoSnippet.has("channelTitle")) {
                                        videoChannelTitle = videoSnippet.getString("channelTitle");
                                    }

                                    if (videoSnippet.has("publishedAt")) {
                                        videoPublishedAt = videoSnippet.getString("publishedAt");
                                    }

                                    if (videoSnippet.has("thumbnails")) {
                                        JSONObject videoThumbnails = videoSnippet.getJSONObject("thumbnails");

                                        if (videoThumbnails.has("medium")) {
                                            JSONObject mediumThumbnails = videoThumbnails.getJSONObject("medium");

                                            if (mediumThumbnails.has("url"))
                                                videoThumbnailMediumUrl = mediumThumbnails.getString("url");
                                        }

                                        // The large thumbnail is chosen in this order: maxres,
                                        // then standard, then high, then the medium URL, which may
                                        // itself be null. If maxres is present but has no url, the
                                        // value stays null and no fallback is tried.
                                        if (videoThumbnails.has("maxres")) {
                                            JSONObject maxresThumbnails = videoThumbnails.getJSONObject("maxres");

                                            if (maxresThumbnails.has("url"))
                                                videoThumbnailMaxresUrl = maxresThumbnails.getString("url");
                                        } else if (videoThumbnails.has("standard")) {
                                            JSONObject maxresThumbnails = videoThumbnails.getJSONObject("standard");

                                            if (maxresThumbnails.has("url"))
                                                videoThumbnailMaxresUrl = maxresThumbnails.getString("url");
                                        } else if (videoThumbnails.has("high")) {
                                            JSONObject maxresThumbnails = videoThumbnails.getJSONObject("high");

                                            if (maxresThumbnails.has("url"))
                                                videoThumbnailMaxresUrl = maxresThumbnails.getString("url");
                                        } else {
                                            videoThumbnailMaxresUrl = videoThumbnailMediumUrl;
                                        }

                                        if (videoItem.has("contentDetails")) {
                                            JSONObject videoContentDetails = videoItem.getJSONObject("contentDetails");

                                            if (videoContentDetails.has("duration")) {
                                                // The raw duration string from the API is
                                                // reformatted by Utils.convertDuration before it is
                                                // stored.
                                                videoDuration = Utils.convertDuration(videoContentDetails.getString("duration"));
                                            }

                                            if (videoContentDetails.has("definition")) {
                                                videoDefinitionQuality = videoContentDetails.getString("definition");
                                            }
                                        }

                                        if (videoItem.has("statistics")) {
                                            JSONObject videoStatistics = videoItem.getJSONObject("statistics");

                                            // Counts are formatted with Utils.converCount only
                                            // when an activity is available as context. Otherwise
                                            // the raw number strings are kept.
                                            if (videoStatistics.has("viewCount")) {
                                                videoViewCount = videoStatistics.getString("viewCount");
                                                if (activity != null)
                                                    videoViewCount = Utils.converCount(activity, videoViewCount);
                                            }

                                            if (videoStatistics.has("likeCount")) {
                                                videoLikeCount = videoStatistics.getString("likeCount");
                                                if (activity != null)
                                                    videoLikeCount = Utils.converCount(activity, videoLikeCount);
                                            }

                                            if (videoStatistics.has("dislikeCount")) {
                                                videoDislikeCount = videoStatistics.getString("dislikeCount");
                                                if (activity != null)
                                                    videoDislikeCount = Utils.converCount(activity, videoDislikeCount);
                                            }
                                        }

                                        media = new Media(videoId, "youtube#video", videoTitle, videoChannelTitle,
                                                videoPublishedAt, videoThumbnailMediumUrl, videoThumbnailMaxresUrl,
                                                videoDescription, videoDuration, videoViewCount, videoLikeCount, videoDislikeCount, videoDefinitionQuality);
                                        historyVideos.add(media);
                                    }
                                }
                            }
                        }

                        // Only videos whose duration, quality and views are all non-null are
                        // shown. An item whose statistics lack viewCount, for example, is built
                        // but then left out.
                        List<Media> completeVideos = new ArrayList<>();
                        for(Media video : historyVideos) {
                            if(video.duration != null && video.quality != null && video.views != null)
                                completeVideos.add(video);
                        }
                        // Videos are added in the order the response lists them, after the loop
                        // has finished.
                        videosListAdapter.addItemList(completeVideos);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This runs whether or not the request or the parsing succeeded. It hides the
                // indicator and stops the swipe spinner started by a refresh.
                if(activity != null) activity.runOnUiThread(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                });
            }
        }).start();
    }
}
