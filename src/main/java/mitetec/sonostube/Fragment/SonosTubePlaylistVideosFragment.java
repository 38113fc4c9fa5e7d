/*
 * Shows, as a full-screen dialog, the videos of one saved playlist whose name is a key in
 * Utils.stPlaylists. onCreate restores that name and builds the adapter, and onCreateView wires
 * the edit, rename and close buttons, swipe-to-refresh and the list. onViewCreated and onRefresh
 * call fetchSonosTubeVideos, which asks YouTube on a worker thread for the details of the stored
 * ids, filters them into Media entries and hands the result to the adapter and
 * Utils.selPlaylistVideos. Renaming goes through RenameFragment, which reports back through
 * onActivityResult, and the scroll position is kept in static fields so onResume can restore it.
 */
package mitetec.sonostube.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Media.VideosListAdapter;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.R;
import mitetec.sonostube.SonosTubePlaylist.SonosTubePlaylistListAdapter;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonosTubePlaylistVideosFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * index and top are static, so every instance shares the last recorded scroll position and it
     * outlives a recreated fragment; -1 means nothing was recorded yet, and onResume then skips
     * the restore.
     */
    private static int index = -1;
    private static int top = -1;
    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;

    /**
     * Tracks whether the adapter is in edit mode; the edit button flips it and swaps its icon to
     * match.
     */
    private boolean bEdit = false;

    private TextView tvVideos;

    /**
     * Key into Utils.stPlaylists; the caller sets it before showing the dialog,
     * onSaveInstanceState keeps it across recreation and a rename replaces it.
     */
    public String stPlaylistName = null;
    /**
     * Only handed on to RenameFragment so the rename can reach the playlist list.
     */
    public SonosTubePlaylistListAdapter stPlaylistListAdapter = null;

    /**
     * Takes no arguments; the caller assigns stPlaylistName and stPlaylistListAdapter on the
     * returned instance.
     */
    public static SonosTubePlaylistVideosFragment newInstance() {
        return new SonosTubePlaylistVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the dialog is built with it: a Material
        // full-screen light theme from API 21 on, the device default light theme below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        } else {
            this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        }

        super.onCreate(savedInstanceState);
        // After recreation the saved name wins; on a first creation the field keeps the value the
        // caller assigned.
        if (savedInstanceState != null)
            stPlaylistName = savedInstanceState.getString("stPlaylistName");

        itemListLayoutManager = new LinearLayoutManager(getContext());

        // The adapter is made once per instance here, not per view, and gets the name as it stands
        // now; a rename later passes the new name through setTitleOrId.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), stPlaylistName);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sonostube_playlist_videos, container, false);

        ImageButton editButton = (ImageButton) view.findViewById(R.id.sonostube_playlist_videos_edit_button);
        ImageButton renameButton = (ImageButton) view.findViewById(R.id.sonostube_playlist_videos_rename_button);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.sonostube_playlist_videos_close_button);

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        // tvVideos is assigned only in this branch, when a name is present.
        if (stPlaylistName != null) {
            tvVideos = (TextView) view.findViewById(R.id.sonostube_playlist_videos_title);
            tvVideos.setTypeface(Utils.boldPanton);
            tvVideos.setText(stPlaylistName);
        }

        editButton.setOnClickListener(v -> {
            if (bEdit) {
                bEdit = false;
                videosListAdapter.showEditStatus(false);
                editButton.setImageResource(R.mipmap.toolbar_edit);

            } else {
                bEdit = true;
                videosListAdapter.showEditStatus(true);
                editButton.setImageResource(R.mipmap.apply);
            }
        });

        // Hands the current name and list adapter to RenameFragment and targets this fragment with
        // REQUEST_CODE_RENAME_PLAYLIST so the new name comes back through onActivityResult.
        renameButton.setOnClickListener(v -> {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null) {
                RenameFragment newFragment = RenameFragment.newInstance();

                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

                if (fragmentManager != null) {
                    newFragment.stPlaylistListAdapter = stPlaylistListAdapter;
                    newFragment.stPlaylistName = stPlaylistName;
                    newFragment.setTargetFragment(this, Utils.REQUEST_CODE_RENAME_PLAYLIST);
                    newFragment.show(fragmentManager, "Rename_Fragment");
                }
            }
        });

        closeButton.setOnClickListener(v -> getDialog().dismiss());

        loadingIndicator = (ProgressBar) view.findViewById(R.id.sonostube_playlist_videos_load);

        RecyclerView playlistVideosList = (RecyclerView) view.findViewById(R.id.sonostube_playlist_videos_list);
        playlistVideosList.setHasFixedSize(true);
        playlistVideosList.setLayoutManager(itemListLayoutManager);
        playlistVideosList.setAdapter(videosListAdapter);
        // Clearing first keeps a single scroll listener on the list.
        playlistVideosList.clearOnScrollListeners();
        playlistVideosList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Records the first visible row and how far its top sits from the padding;
                        // for example, if row 5 is first and its top is 12 px above the padding,
                        // index is 5 and top is -12, and onResume calls
                        // scrollToPositionWithOffset(5, -12) to land at the same partial scroll.
                        index = itemListLayoutManager.findFirstVisibleItemPosition();
                        View v = recyclerView.getChildAt(0);
                        top = (v != null ? v.getTop() - recyclerView.getPaddingTop() : 0);
                    }
                });
        playlistVideosList.addOnItemTouchListener(
                new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // Any touch on the list switches the shared list mode to Limited;
                        // returning false lets the touch still reach the rows.
                        if (Utils.selListMode != Utils.ListMode.Limited)
                            Utils.selListMode = Utils.ListMode.Limited;

                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                    }
                });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads only if the name is still a key in the saved playlists; otherwise the user is told
        // the playlist no longer exists.
        if (stPlaylistName != null && Utils.stPlaylists.containsKey(stPlaylistName)) {
            fetchSonosTubeVideos();

        } else {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null)
                mainActivity.showToast(R.string.playlist_not_exist);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utils.REQUEST_CODE_RENAME_PLAYLIST) {
            // The new name replaces the old key, so a later refresh or delete looks up the renamed
            // playlist.
            stPlaylistName = data.getStringExtra("Playlist_Name");
            // The adapter and the title both take the name from the rename result.
            videosListAdapter.setTitleOrId(stPlaylistName);
            tvVideos.setText(stPlaylistName);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the name when the fragment is rebuilt.
        outState.putString("stPlaylistName", stPlaylistName);
    }

    @Override
    public void onRefresh() {
        if (stPlaylistName != null && Utils.stPlaylists.containsKey(stPlaylistName)) {
            // Clearing before the fetch makes a refresh replace the rows instead of appending to
            // them.
            videosListAdapter.clear();
            fetchSonosTubeVideos();

        } else {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null)
                mainActivity.showToast(R.string.playlist_not_exist);

            // No fetch runs in this branch, so the spinner started by the swipe is stopped here.
            swipe.setRefreshing(false);
        }

    }

    private void fetchSonosTubeVideos() {
        // Shown on the UI thread before the worker starts; the worker hides it again at the end.
        loadingIndicator.setVisibility(View.VISIBLE);

        // Collects every parsed entry before the completeness filter below.
        List<Media> categoryVideos = new ArrayList<>();
        new Thread(() -> {
            // Read on the worker thread; when it is null, counts stay as raw strings and the
            // closing UI-thread step is skipped.
            MainActivity mainActivity = (MainActivity) getActivity();
            List<String> videoIds = Utils.stPlaylists.get(stPlaylistName);

            // With no stored ids the request is skipped and the thread goes straight to its
            // closing step.
            if (videoIds != null && videoIds.size() > 0) {
                // All ids go out in one request that asks for the snippet, contentDetails and
                // statistics parts.
                JSONObject result = YouTube.getVideoDetails(videoIds.toArray(), "snippet,contentDetails,statistics");

                if (result != null) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("items");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject element = jsonArray.getJSONObject(i);

                            // Items without an id are skipped; items without a snippet are read
                            // but never added.
                            if (!element.has("id"))
                                continue;
                            String id = element.getString("id");

                            if (element.has("snippet")) {
                                JSONObject snippet = element.getJSONObject("snippet");

                                // Entries whose liveBroadcastContent is anything other than
                                // "none", such as live or upcoming broadcasts, are dropped.
                                if (snippet.has("liveBroadcastContent")) {
                                    if (!snippet.getString("liveBroadcastContent").equals("none"))
                                        continue;
                                }

                                String title = null;
                                if (snippet.has("title"))
                                    title = StringEscapeUtils.unescapeXml(snippet.getString("title"));

                                String description = null;
                                if (snippet.has("description"))
                                    description = snippet.getString("description");

                                String source = null;
                                if (snippet.has("channelTitle"))
                                    source = snippet.getString("channelTitle");

                                String date = null;
                                if (snippet.has("publishedAt"))
                                    date = snippet.getString("publishedAt");

                                String thumbM = null;
                                String thumbH = null;

                                // An entry with no thumbnails object is dropped entirely, even if
                                // its other fields are present.
                                if (!snippet.has("thumbnails"))
                                    continue;

                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");

                                if (thumbnails.has("medium")) {
                                    JSONObject medium = thumbnails.getJSONObject("medium");
                                    if (medium.has("url"))
                                        thumbM = medium.getString("url");
                                }

                                // The large thumbnail prefers maxres, then standard, then high,
                                // and falls back to the medium URL; for example, thumbnails with
                                // only medium and high give thumbH the high URL. If the chosen
                                // size has no url, thumbH stays null rather than trying the next
                                // size.
                                if (thumbnails.has("maxres")) {
                                    JSONObject maxres = thumbnails.getJSONObject("maxres");
                                    if (maxres.has("url"))
                                        thumbH = maxres.getString("url");

                                } else if (thumbnails.has("standard")) {
                                    JSONObject standard = thumbnails.getJSONObject("standard");
                                    if (standard.has("url"))
                                        thumbH = standard.getString("url");

                                } else if (thumbnails.has("high")) {
                                    JSONObject high = thumbnails.getJSONObject("high");
                                    if (high.has("url"))
                                        thumbH = high.getString("url");

                                } else
                                    thumbH = thumbM;

                                String time = null;
                                String quality = null;

                                if (element.has("contentDetails")) {
                                    JSONObject contentDetails = element.getJSONObject("contentDetails");

                                    // The duration string YouTube returns is turned into display
                                    // text by Utils.convertDuration.
                                    if (contentDetails.has("duration"))
                                        time = Utils.convertDuration(contentDetails.getString("duration"));

                                    if (contentDetails.has("definition"))
                                        quality = contentDetails.getString("definition");
                                }

                                String views = null;
                                String likes = null;
                                String dislikes = null;

                                if (element.has("statistics")) {
                                    JSONObject statistics = element.getJSONObject("statistics");

                                    // Each count is formatted with Utils.converCount only when an
                                    // activity is available.
                                    if (statistics.has("viewCount")) {
                                        views = statistics.getString("viewCount");

                                        if (mainActivity != null)
                                            views = Utils.converCount(mainActivity, views);
                                    }

                                    if (statistics.has("likeCount")) {
                                        likes = statistics.getString("likeCount");

                                        if (mainActivity != null)
                                            likes = Utils.converCount(mainActivity, likes);
                                    }

                                    if (statistics.has("dislikeCount")) {
                                        dislikes = statistics.getString("dislikeCount");

                                        if (mainActivity != null)
                                            dislikes = Utils.converCount(mainActivity, dislikes);
                                    }
                                }

                                // Every kept entry is typed "youtube#video" and carries all parsed
                                // fields, any of which may be null.
                                categoryVideos.add(new Media(id, "youtube#video", title, source, date, thumbM, thumbH, description, time, views, likes, dislikes, quality));
                            }
                        }

                        // Only entries with a duration, a definition and a view count are kept, so
                        // a video whose response has no statistics, for example, is left out.
                        List<Media> mediaList = new ArrayList<>();

                        for (Media item : categoryVideos) {
                            if (item.duration != null && item.quality != null && item.views != null)
                                mediaList.add(item);
                        }

                        // The filtered list is appended to the adapter and also published as
                        // Utils.selPlaylistVideos.
                        videosListAdapter.addItemList(mediaList);
                        Utils.selPlaylistVideos = mediaList;

                    } catch (JSONException e) {
                        // A parse error stops the remaining items and adds nothing, but the
                        // closing UI-thread step below still runs.
                        e.printStackTrace();
                    }
                }
            }

            if (mainActivity != null) {
                // The views are touched only on the UI thread, so hiding the spinner and ending
                // the refresh are posted there.
                mainActivity.runOnUiThread(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                });
            }
        }).start();
    }
}
