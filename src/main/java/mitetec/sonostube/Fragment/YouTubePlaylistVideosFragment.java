/*
 * Shows one playlist's videos in a full-screen dialog and loads them page by page on a background
 * thread into a VideosListAdapter. onViewCreated and onRefresh reset the paging state shared
 * through Utils (fpVideoIdList, fpPageTokenSet, fpPageToken) and start a fetch, and the scroll
 * listener asks for the next page as the list nears its end. Each fetch reads one page of playlist
 * items, then requests duration and statistics for the new ids, and keeps only videos that have
 * duration, quality and views. The fetching flag blocks a new fetch while one is pending. The
 * generation counter lets a refresh discard whatever an older fetch produces.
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

public class YouTubePlaylistVideosFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, so the saved first visible position and its pixel offset outlive this instance and
	 * are shared by every instance; -1 means nothing was saved, and onResume then leaves the list
	 * where it is.
	 */
	private static int index = -1;
	private static int top = -1;
	private VideosListAdapter videosListAdapter = null;
	private LinearLayoutManager itemListLayoutManager = null;
	private ProgressBar loadingIndicator = null;
	private SwipeRefreshLayout swipe = null;
	/**
	 * Set before a fetch thread starts and cleared by that thread, so scroll events cannot start
	 * overlapping page requests.
	 */
	private boolean fetching = false;
	/**
	 * Counts the refreshes: a page fetch started before the latest refresh adds nothing.
	 */
	private volatile int fetchGeneration = 0;
	/**
	 * Must be set before the view is created, or restored from saved state; while it is null no
	 * fetch starts and a toast reports that the playlist does not exist.
	 */
	public String playlistId = null;
	public String playlistTitle = "";

	// newInstance constructor for creating fragment
	public static YouTubePlaylistVideosFragment newInstance() {
		return new YouTubePlaylistVideosFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Material full-screen theme needs API 21 (Lollipop), so older devices get the
		// device-default light theme without an action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		// The id and title restored here let a recreated dialog reload the same playlist, and the
		// adapter below is built with the restored id.
		if (savedInstanceState != null) {
			playlistId = savedInstanceState.getString("playlistId");
			playlistTitle = savedInstanceState.getString("playlistTitle");
		}
		itemListLayoutManager = new LinearLayoutManager(getContext());
		videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), playlistId);
	}

	@Nullable
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_youtube_playlist_videos, container, false);

		ImageButton ytPlaylistVideoClose = v.findViewById(R.id.youtube_playlist_videos_close_button);
		swipe = v.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setColorSchemeResources(R.color.red);

		TextView titleText = v.findViewById(R.id.youtube_playlist_videos_title);
		titleText.setTypeface(Utils.boldPanton);
		titleText.setText(playlistTitle);

		ytPlaylistVideoClose.setOnClickListener(cl -> getDialog().dismiss());

		loadingIndicator = v.findViewById(R.id.youtube_playlist_videos_load);
		RecyclerView ytPlaylistVideosList = v.findViewById(R.id.youtube_playlist_videos_list);
		ytPlaylistVideosList.setHasFixedSize(true);
		ytPlaylistVideosList.setLayoutManager(itemListLayoutManager);
		ytPlaylistVideosList.setAdapter(videosListAdapter);

		// Save current position in videos list
		ytPlaylistVideosList.clearOnScrollListeners();
		ytPlaylistVideosList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The position and offset stored here are restored in onResume; the offset is the
				// first child's top minus the list's top padding, or 0 when no child is laid out.
				index = itemListLayoutManager.findFirstVisibleItemPosition();
				View v = recyclerView.getChildAt(0);
				top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

				if (dy > 0) {
					// Get visible items
					int visibleItemCount = itemListLayoutManager.getChildCount();
					// Get total items
					int totalItemCount = itemListLayoutManager.getItemCount();
					// For example, with 10 visible rows, the first visible at position 30 and 50
					// loaded, 40 >= 40 starts a fetch; this check runs only on downward scrolls
					// and only while no fetch is pending.
					if ((visibleItemCount + itemListLayoutManager.findFirstVisibleItemPosition()) >= (totalItemCount * 0.80) && !fetching) {
						fetchYouTubePlaylistVideos();
					}
				}
			}
		});

		ytPlaylistVideosList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
				// Set this view as ListMode
				if (Utils.selListMode != Utils.ListMode.YouTube) {
					Utils.selListMode = Utils.ListMode.YouTube;
				}
				return false;
			}

			@Override
			public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) { }

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean b) { }
		});

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An empty token stands for the first page, and clearing the seen ids and used tokens lets
		// this list start again from the top.
		if (playlistId != null) {
			Utils.fpVideoIdList.clear();
			Utils.fpPageTokenSet.clear();
			Utils.fpPageToken = "";
			fetchYouTubePlaylistVideos();
		} else {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.showToast(R.string.playlist_not_exist);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the static index and top recorded by the scroll listener, so the position can carry
		// over from an earlier instance.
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
		if (playlistId != null) {
			// A page fetch still running belongs to the list before this refresh.
			fetchGeneration++;
			// Clearing the flag lets the fetch below start at once; the older thread sees that the
			// generation has changed, so it keeps its results and this flag to itself.
			fetching = false;
			Utils.fpVideoIdList.clear();
			Utils.fpPageTokenSet.clear();
			Utils.fpPageToken = "";
			// The adapter is emptied before the new first page arrives, so pages from before the
			// refresh are not mixed with it.
			videosListAdapter.clear();
			fetchYouTubePlaylistVideos();
		} else {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.showToast(R.string.playlist_not_exist);
			}
			swipe.setRefreshing(false);
		}
	}

	private void fetchYouTubePlaylistVideos() {
		final MainActivity activity = (MainActivity) getActivity();

		// A null token means the last response had no nextPageToken, so the end of the playlist
		// has been reached and the user is told there are no more videos.
		if (Utils.fpPageToken == null) {
			if (activity != null) {
				activity.showToast(R.string.no_more_videos);
				activity.runOnUiThread(() -> swipe.setRefreshing(false));
			}
			return;
		} else if (fetching || Utils.fpPageTokenSet.contains(Utils.fpPageToken)) {
			if (activity != null) {
				activity.runOnUiThread(() -> swipe.setRefreshing(false));
			}
			return;
		}
		fetching = true;
		// The token is recorded before the request starts, and taken out again if the request
		// fails, so the page can be asked for once more.
		Utils.fpPageTokenSet.add(Utils.fpPageToken);
		final Map<String, Media> ytItem = new HashMap<>();
		final List<String> ytVideoIds = new ArrayList<>();

		// Only the first page shows the loading indicator; later pages are added beneath the
		// videos already shown.
		if (Utils.fpPageToken.equals("")) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}

		// Captured on the calling thread so the worker can compare it with the field and tell
		// whether a refresh has started since.
		final int generation = fetchGeneration;
		new Thread(() -> {
			JSONObject response = YouTube.listYouTubePlaylistVideos(playlistId,"snippet", Utils.fpPageToken);
			if (response != null && generation == fetchGeneration) {
				try {
					// A response without nextPageToken sets the token to null, and the next call
					// then reports the end of the list instead of fetching.
					if (response.has("nextPageToken")) {
						Utils.fpPageToken = response.getString("nextPageToken");
					} else {
						Utils.fpPageToken = null;
					}
					JSONArray items = response.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject vItem = items.getJSONObject(i);
						if (vItem.has("snippet")) {
							JSONObject videoSnippet = vItem.getJSONObject("snippet");

							// Ignore videos that are airing or will air live
							if (videoSnippet.has("liveBroadcastContent") && !videoSnippet.getString("liveBroadcastContent").equals("none")) {
								continue;
							}

							if (videoSnippet.has("resourceId")) {
								JSONObject resourceId = videoSnippet.getJSONObject("resourceId");
								if (resourceId.has("videoId")) {
									String vId = resourceId.getString("videoId");

									// Video Title and Description
									String videoTitle = videoSnippet.has("title") ? StringEscapeUtils.unescapeXml(videoSnippet.getString("title")) : null;
									String videoDescr = videoSnippet.has("description") ? videoSnippet.getString("description") : null;

									String videoChannel = videoSnippet.has("channelTitle") ? videoSnippet.getString("channelTitle") : null;
									String videoDate = videoSnippet.has("publishedAt") ? videoSnippet.getString("publishedAt") : null;
									String videoThumb = null;
									String videoThumbBig = null;

									if (videoSnippet.has("thumbnails")) {
										JSONObject videoThumbs = videoSnippet.getJSONObject("thumbnails");
										if (videoThumbs.has("medium")) {
											JSONObject videoThumbInfo = videoThumbs.getJSONObject("medium");
											if (videoThumbInfo.has("url")) {
												videoThumb = videoThumbInfo.getString("url");
											}
										}
										// The large thumbnail prefers maxres, then standard, then
										// high, then the medium one; for example, thumbnails with
										// only medium and high give the high URL.
										if (videoThumbs.has("maxres")) {
											JSONObject videoThumbInfo = videoThumbs.getJSONObject("maxres");
											if (videoThumbInfo.has("url")) {
												videoThumbBig = videoThumbInfo.getString("url");
											}
										} else if (videoThumbs.has("standard")) {
											JSONObject videoThumbInfo = videoThumbs.getJSONObject("standard");
											if (videoThumbInfo.has("url")) {
												videoThumbBig = videoThumbInfo.getString("url");
											}
										} else if (videoThumbs.has("high")) {
											JSONObject videoThumbInfo = videoThumbs.getJSONObject("high");
											if (videoThumbInfo.has("url")) {
												videoThumbBig = videoThumbInfo.getString("url");
											}
										} else {
											// Fall back to the medium thumbnail
											videoThumbBig = videoThumb;
										}

										// Only items that carry a thumbnails object reach this
										// point; an id already seen on an earlier page of this
										// list is skipped, and ytVideoIds keeps the playlist
										// order.
										if (!Utils.fpVideoIdList.contains(vId)) {
											Utils.fpVideoIdList.add(vId); // store a list of all video ids
											ytVideoIds.add(vId); // store list of ids intended for retrieving video (duration, views, etc.) information
											ytItem.put(vId, new Media(vId, "youtube#video", videoTitle, videoChannel, videoDate, videoThumb, videoThumbBig, videoDescr));
										}
									}
								}
							}
						}
					}
					// One details request covers all new ids of this page; if it returns null,
					// every item keeps a null duration and is dropped by the filter below.
					JSONObject videos = YouTube.getVideoDetails(ytVideoIds.toArray(), "contentDetails,statistics");
					if (videos != null) {
						JSONArray itemVideoDetails = videos.getJSONArray("items");
						for (int p = 0; p < itemVideoDetails.length(); p++) {
							JSONObject vItem = itemVideoDetails.getJSONObject(p);
							if (vItem.has("id")) {
								String vId = vItem.getString("id");

								// Content Details: Video Duration
								String videoDuration = null;
								String resQuality = null;
								if (vItem.has("contentDetails")) {
									JSONObject cDetails = vItem.getJSONObject("contentDetails");
									// The duration string is converted by Utils.convertDuration,
									// while the definition value is kept as returned.
									videoDuration = cDetails.has("duration") ? Utils.convertDuration(cDetails.getString("duration")) : null;
									// Content Details: Video Resolution Quality
									resQuality = cDetails.has("definition") ? cDetails.getString("definition") : null;
								}

								String videoViews = null;
								String videoLikes = null;
								String videoDislikes = null;
								if (vItem.has("statistics")) {
									JSONObject vStats = vItem.getJSONObject("statistics");
									// Counts are formatted by Utils.converCount only while the
									// activity is still attached; otherwise the raw count string
									// is kept.
									if (vStats.has("viewCount")) {
										videoViews = vStats.getString("viewCount");
										if (activity != null) {
											videoViews = Utils.converCount(activity, videoViews);
										}
									}

									if (vStats.has("likeCount")) {
										videoLikes = vStats.getString("likeCount");
										if (activity != null) {
											videoLikes = Utils.converCount(activity, videoLikes);
										}
									}

									if (vStats.has("dislikeCount")) {
										videoDislikes = vStats.getString("dislikeCount");
										if (activity != null) {
											videoDislikes = Utils.converCount(activity, videoDislikes);
										}
									}
								}

								// Details for an id that is not in this page's map are ignored.
								Media vp = ytItem.get(vId);
								if (vp != null) {
									vp.duration = videoDuration;
									vp.quality = resQuality;
									vp.views = videoViews;
									vp.likes = videoLikes;
									vp.dislikes = videoDislikes;
									ytItem.put(vId, vp);
								}
							}
						}
					}

					// Iterating ytVideoIds rather than the map keeps the results in playlist
					// order.
					List<Media> result = new ArrayList<>();
					// Ignore videos that have missing duration, quality and views information.
					for (String id : ytVideoIds) {
						Media vp = ytItem.get(id);
						if (vp != null && vp.duration != null && vp.quality != null && vp.views != null) {
							result.add(vp);
						}
					}
					// Checked again because a refresh may have started during the details request;
					// this stops a page that belongs to the cleared list from being appended.
					if (generation == fetchGeneration)
						videosListAdapter.addItemList(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (response == null && generation == fetchGeneration) {
				// After a failed request the token still names the page that failed, so removing
				// it from the set lets a later scroll ask for that page again.
				Utils.fpPageTokenSet.remove(Utils.fpPageToken);
			}
			// The indicator and the refresh spinner are views, so they are updated on the UI
			// thread, and this happens whatever the outcome of the request.
			if (activity != null) {
				activity.runOnUiThread(() -> {
					loadingIndicator.setVisibility(View.GONE);
					swipe.setRefreshing(false);
				});
			}
			// Cleared on every outcome, so a failed request never permanently blocks fetching,
			// unless a refresh has started a newer fetch.
			if (generation == fetchGeneration)
				fetching = false;
		}).start();
	}
}
