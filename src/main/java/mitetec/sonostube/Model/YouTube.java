/*
 * Sends blocking HTTP requests to YouTube's API and the channel feed through Fast Android
 * Networking, and returns raw JSON or a few fields picked from it. Every request carrying a key
 * reads the shared static apiKey. Each method that returns a JSONObject retries a failed request
 * up to three times, each time switching apiKey to a random entry of apiKeys, so later calls of
 * any method start from the last key picked. The two methods that take a MainActivity run on a new
 * thread: they get a page of video ids, ask getVideoDetails for duration and statistics, merge
 * both into Media objects and hand the complete ones to the activity. Static flags here and
 * page-token state in Utils carry progress from one call to the next.
 */
package mitetec.sonostube.Model;

import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the key, the key pool, the busy flags and the retry counters are
 * shared by every caller and thread in the process.
 */
public class YouTube {

    /**
     * Key sent with every API request. The retry branches overwrite it, so a key that once failed
     * is left behind for all later requests until another failure swaps it again.
     */
    public static String apiKey = Utils.seedKey;
    /**
     * Pool the retry branches pick from. Random.nextInt(size) needs at least one entry, which the
     * single seed entry gives at startup.
     */
    public static List<String> apiKeys = new ArrayList<>(Collections.singletonList(Utils.seedKey));

    /**
     * True from the moment a playlist page load is accepted until its worker thread finishes.
     * fetchYouTubePlaylistVideos checks it to refuse a second load.
     */
    public static boolean fetchingYTList = false;
    /**
     * Set while fetchRelatedVideos' worker thread runs and cleared when it ends. No method here
     * reads it.
     */
    public static boolean fetchingRelated = false;
    /**
     * Retry counters, one per retrying method. Each counts the failed attempts of the current call
     * chain and goes back to 0 on success or after the last retry, so a new call starts with three
     * retries again.
     */
    private static int fetchTrendsCount = 0;
    private static int searchQueryCount = 0;
    private static int listYouTubePlaylistVideosCount = 0;
    private static int fetchVideosCount = 0;
    private static int getVideoDetailsCount = 0;
    private static int getPlaylistDetailsCount = 0;
    private static int getChannelDetailsCount = 0;


    // Loads the API key list, falling back to the backup source only if the first request fails.
    public static JSONArray getYTKeys() throws JSONException {
        // The request is synchronous: executeForJSONObject blocks until a response or an error
        // arrives, so this must not run on the UI thread.
        ANRequest request = AndroidNetworking.get(Utils.keysUrl)
                .setPriority(Priority.IMMEDIATE)
                .build();
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject option = response.getResult();
            // A successful response without a "YTKeys" entry does not trigger the backup request;
            // the method falls through and returns null.
            if (option.has("YTKeys")) {
                return option.getJSONArray("YTKeys");
            }
        } else {
            request = AndroidNetworking.get(Utils.backupKeysUrl)
                    .setPriority(Priority.IMMEDIATE)
                    .build();
            response = request.executeForJSONObject();
            if (response.isSuccess()) {
                JSONObject option = response.getResult();
                if (option.has("YTKeys")) {
                    return option.getJSONArray("YTKeys");
                }
            }
        }
        // Reached when both requests fail, or when the successful one lacks "YTKeys"; callers must
        // handle null.
        return null;
    }

    // On failure, retries up to 3 times with a randomly chosen API key.
    public static JSONObject fetchTrends(){
        // Asks for one page of up to 50 of the most popular videos in the fixed category for
        // Utils.regionCode. Utils.pageToken chooses the page, so the caller sets it before asking
        // for the next one.
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "videos")
                .addQueryParameter("part", "snippet,contentDetails,statistics")
                .addQueryParameter("chart", "mostPopular")
                .addQueryParameter("videoCategoryId", "10")
                .addQueryParameter("maxResults", "50")
                .addQueryParameter("regionCode", Utils.regionCode)
                .addQueryParameter("pageToken", Utils.pageToken)
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        ANResponse<JSONObject> response = request.executeForJSONObject();
        // A success ends the chain and resets the counter, so the next call gets its full three
        // retries.
        if (response.isSuccess()) {
            fetchTrendsCount = 0;
            return response.getResult();
        } else {
            // Trace of a run where every request fails: the counter goes 0→1, 1→2, 2→3 with a new
            // key and a recursive call each time; at 3 the test fails, the counter resets and null
            // is returned, so at most four requests are sent.
            if (fetchTrendsCount < 3) {
                fetchTrendsCount += 1;
                // The random pick can land on the key that just failed, since it draws from the
                // whole pool.
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return fetchTrends();
            } else {
                fetchTrendsCount = 0;
                return null;
            }
        }
    }
    /**
     * Builds a search request from the filter choices stored in Utils. Each sel* value is looked
     * up in its map, and the result is sent as a query parameter.
     */
    public static JSONObject searchQuery(String keyword){
        ANRequest request;
        // Duration and definition filters exist only in the video branch; for every other type the
        // type string comes from typeMap and those two filters are left out.
        if (Utils.selType.equals("Video")) {
            request = AndroidNetworking.get(Utils.youtubeApiUrl + "search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("q", keyword)
                    .addQueryParameter("type", "video")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("order", Utils.sortMap.get(Utils.selSort))
                    .addQueryParameter("publishedAfter", Utils.uploadMap.get(Utils.selUpload))
                    .addQueryParameter("videoDuration", Utils.durationMap.get(Utils.selDuration))
                    .addQueryParameter("videoDefinition", Utils.qualityMap.get(Utils.selQuality))
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", apiKey)
                    .setPriority(Priority.HIGH)
                    .build();
        } else {
            request = AndroidNetworking.get(Utils.youtubeApiUrl + "search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("q", keyword)
                    .addQueryParameter("type", Utils.typeMap.get(Utils.selType))
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("order", Utils.sortMap.get(Utils.selSort))
                    .addQueryParameter("publishedAfter", Utils.uploadMap.get(Utils.selUpload))
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", apiKey)
                    .setPriority(Priority.HIGH)
                    .build();
        }
        // Same retry chain as fetchTrends. The recursive call reuses the same keyword and rebuilds
        // the request, so it also picks up the new apiKey and any change to the Utils filters made
        // in between.
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            searchQueryCount = 0;
            return response.getResult();
        } else {
            // Up to three retries, then null. The counter is shared by every searchQuery call in
            // the process.
            if (searchQueryCount < 3) {
                searchQueryCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return searchQuery(keyword);
            } else {
                searchQueryCount = 0;
                return null;
            }
        }
    }
    /**
     * Lists up to 50 items of one playlist. Unlike fetchTrends and searchQuery, the page token and
     * the part list come from the caller, not from Utils.
     */
    public static JSONObject listYouTubePlaylistVideos(String playlistId, String part, String pageToken){
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "playlistItems")
                .addQueryParameter("part", part)
                .addQueryParameter("playlistId", playlistId)
                .addQueryParameter("maxResults", "50")
                .addQueryParameter("pageToken", pageToken)
                .addQueryParameter("key",  apiKey)
                .setPriority(Priority.HIGH)
                .build();
        // On success the caller reads "nextPageToken" and "items" from the returned object, as
        // fetchYouTubePlaylistVideos does.
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            listYouTubePlaylistVideosCount = 0;
            return response.getResult();
        } else {
            // Up to three retries, with the same arguments and a new random key each time; null
            // after that.
            if (listYouTubePlaylistVideosCount < 3) {
                listYouTubePlaylistVideosCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return listYouTubePlaylistVideos(playlistId, part, pageToken);
            } else {
                listYouTubePlaylistVideosCount = 0;
                return null;
            }
        }
    }
    /**
     * Fetches a channel's recent uploads as the raw text of its XML feed. No API key is sent, no
     * retry is made, and any failure gives null.
     */
    public static String listRecentSubsVideos(String channelId){
        ANRequest request = AndroidNetworking.get(Utils.youtubeUrl + "feeds/videos.xml")
                .addQueryParameter("channel_id", channelId)
                .addHeaders("Content-Type", "text/xml")
                .setPriority(Priority.HIGH)
                .build();
        // executeForString hands back the body unparsed; reading the XML is left to the caller.
        ANResponse<String> response = request.executeForString();
        if (response.isSuccess()) {
            return response.getResult();
        }
        return null;
    }
    /**
     * Searches for up to 50 videos related to videoId, sorted by relevance. Live items are not
     * filtered here; fetchRelatedVideos drops them while parsing.
     */
    public static JSONObject fetchVideos(String videoId){
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "search")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("relatedToVideoId", videoId)
                .addQueryParameter("type", "video")
                .addQueryParameter("maxResults", "50")
                .addQueryParameter("safeSearch", "none")
                .addQueryParameter("order", "relevance")
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        // Up to three retries with a new random key, then null, like the other JSON requests.
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            fetchVideosCount = 0;
            return response.getResult();
        } else {
            if (fetchVideosCount < 3) {
                fetchVideosCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return fetchVideos(videoId);
            } else {
                fetchVideosCount = 0;
                return null;
            }
        }
    }
    /**
     * Asks for several videos in one request. Example: ids {"a", "b", "c"} become the single
     * parameter id=a,b,c. The part string decides which sections of each item come back.
     */
    public static JSONObject getVideoDetails(Object[] videoIds, String part){
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "videos")
                .addQueryParameter("part", part)
                .addQueryParameter("id", TextUtils.join(",", videoIds))
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        // The response lists the items found, so ids that YouTube does not return are simply
        // missing from "items"; callers match items back by their "id" field.
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            getVideoDetailsCount = 0;
            return response.getResult();
        } else {
            // Up to three retries with the same ids and part, then null.
            if (getVideoDetailsCount < 3) {
                getVideoDetailsCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return getVideoDetails(videoIds, part);
            } else {
                getVideoDetailsCount = 0;
                return null;
            }
        }
    }
    // Returns 2 if the video was not found, 1 if it is a live broadcast, 0 otherwise.
    public static int getVideoInfo(String videoId){
        // Single request, no retry and no key rotation; a network failure, a null body or a
        // malformed reply all end in the final return of 0.
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "videos")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("id", videoId)
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject result = response.getResult();
            if (result != null) {
                try {
                    JSONArray items = result.getJSONArray("items");
                    // An empty "items" array means no video has this id.
                    if (items.length() == 0) return 2;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        if (object.has("snippet")) {
                            JSONObject snippet = object.getJSONObject("snippet");
                            // The first item whose liveBroadcastContent is present and not "none"
                            // decides the result; items without that field count as not live.
                            if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none")) {
                                return 1;
                            }
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
        return 0;
    }

    /**
     * Fetches several playlists in one request; ids are joined with commas as in getVideoDetails.
     */
    public static JSONObject getPlaylistDetails(Object[] playlistIds, String part){
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "playlists")
                .addQueryParameter("part", part)
                .addQueryParameter("id", TextUtils.join(",", playlistIds))
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            getPlaylistDetailsCount = 0;
            return response.getResult();
        } else {
            // Up to three retries with a new random key, then null.
            if (getPlaylistDetailsCount < 3) {
                getPlaylistDetailsCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return getPlaylistDetails(playlistIds, part);
            } else {
                getPlaylistDetailsCount = 0;
                return null;
            }
        }
    }
    // Returns {title, medium thumbnail url}.
    public static String[] getPlaylistInfo(String playlistId){
        // Single request with no retry. The returned array always has two slots, and either may
        // stay null.
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "playlists")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("id", playlistId)
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();

        // Starts as {null, null}; a failed request or a missing field leaves the slot null rather
        // than throwing.
        String[] returnVal = new String[2];
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject result = response.getResult();
            if (result != null) {
                try {
                    JSONArray items = result.getJSONArray("items");
                    // If several items come back, later ones overwrite the earlier values, so the
                    // last item with a field wins.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        if (object.has("snippet")) {
                            JSONObject snippet = object.getJSONObject("snippet");
                            if (snippet.has("title")) {
                                returnVal[0] = snippet.getString("title");
                                // Turns XML entities such as "&amp;" back into plain characters
                                // before the title is shown.
                                returnVal[0] = StringEscapeUtils.unescapeXml(returnVal[0]);
                            }
                            // Only the "medium" size is read; no other thumbnail size is used as a
                            // fallback.
                            if (snippet.has("thumbnails")) {
                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                if (thumbnails.has("medium")) {
                                    JSONObject medium = thumbnails.getJSONObject("medium");
                                    if (medium.has("url")) {
                                        returnVal[1] = medium.getString("url");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
        return returnVal;
    }
    /**
     * Fetches several channels in one request, with comma-joined ids and the same retry chain as
     * the other detail calls.
     */
    public static JSONObject getChannelDetails(Object[] channelIds, String part){
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "channels")
                .addQueryParameter("part", part)
                .addQueryParameter("id", TextUtils.join(",", channelIds))
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            getChannelDetailsCount = 0;
            return response.getResult();
        } else {
            if (getChannelDetailsCount < 3) {
                getChannelDetailsCount += 1;
                int rnd = new Random().nextInt(apiKeys.size());
                apiKey = apiKeys.get(rnd);
                return getChannelDetails(channelIds, part);
            } else {
                getChannelDetailsCount = 0;
                return null;
            }
        }
    }
    // Returns {title, medium thumbnail url}.
    public static String[] getChannelInfo(String channelId){
        // Same extraction as getPlaylistInfo, against the channels endpoint.
        ANRequest request = AndroidNetworking.get(Utils.youtubeApiUrl + "channels")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("id", channelId)
                .addQueryParameter("key", apiKey)
                .setPriority(Priority.HIGH)
                .build();

        // Both slots stay null when the request fails or the JSON lacks the fields.
        String[] returnVal = new String[2];
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject result = response.getResult();
            if (result != null) {
                try {
                    JSONArray items = result.getJSONArray("items");
                    // A JSONException stops the loop but keeps values already read, since
                    // returnVal is returned after the catch.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        if (object.has("snippet")) {
                            JSONObject snippet = object.getJSONObject("snippet");
                            if (snippet.has("title")) {
                                returnVal[0] = snippet.getString("title");
                                returnVal[0] = StringEscapeUtils.unescapeXml(returnVal[0]);
                            }
                            if (snippet.has("thumbnails")) {
                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                if (thumbnails.has("medium")) {
                                    JSONObject medium = thumbnails.getJSONObject("medium");
                                    if (medium.has("url")) {
                                        returnVal[1] = medium.getString("url");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
        return returnVal;
    }


    /**
     * Loads the next page of the playlist named by Utils.detailPlaylistId into the activity's
     * detail list. Utils.detailPageToken is the page cursor: "" means the first page and null
     * means no page is left.
     */
    public static void fetchYouTubePlaylistVideos(MainActivity context) {
        if (context != null) {
            // A null token means the previous page had no "nextPageToken", so the user is told
            // that no more videos exist and no request is made.
            if (Utils.detailPageToken == null) {
                context.showToast(R.string.no_more_videos);
                return;
            }
            // fetchingYTList blocks a second load while one is running. The token set blocks
            // loading the same page twice. The token is recorded before the thread starts, and
            // taken out again if the request fails, so the page can be asked for once more.
            if (!fetchingYTList && !Utils.detailPageTokenSet.contains(Utils.detailPageToken)) {
                fetchingYTList = true;
                Utils.detailPageTokenSet.add(Utils.detailPageToken);
                Map<String, Media> mediaMap = new HashMap<>();
                List<String> videoIds = new ArrayList<>();
                // The loading indicator is shown only for the first page; later pages are added
                // without it.
                if (Utils.detailPageToken.equals("")) {
                    context.showDetailLoading(true);
                }
                // The synchronous requests below run on a new thread. Results reach the activity
                // through addDetailList and showDetailLoading, which are called from this thread.
                new Thread(() -> {
                    JSONObject playlistItems = listYouTubePlaylistVideos(Utils.detailPlaylistId, "snippet", Utils.detailPageToken);
                    if (playlistItems != null) {
                        try {
                            // The cursor advances before the items are parsed, so a JSONException
                            // further down still leaves the token pointing at the next page.
                            if (playlistItems.has("nextPageToken")) {
                                Utils.detailPageToken = playlistItems.getString("nextPageToken");
                            } else {
                                Utils.detailPageToken = null;
                            }
                            JSONArray detailsArray = playlistItems.getJSONArray("items");
                            for (int i = 0; i < detailsArray.length(); i++) {
                                JSONObject detailsObject = detailsArray.getJSONObject(i);
                                if (detailsObject.has("snippet")) {
                                    JSONObject snippetObject = detailsObject.getJSONObject("snippet");
                                    // Items whose liveBroadcastContent is present and not "none"
                                    // are skipped; an item without the field is kept.
                                    if (!snippetObject.has("liveBroadcastContent") || snippetObject.getString("liveBroadcastContent").equals("none")) {
                                        // Playlist items carry the video id under
                                        // snippet.resourceId.videoId, not under "id".
                                        if (snippetObject.has("resourceId")) {
                                            JSONObject resourceId = snippetObject.getJSONObject("resourceId");
                                            if (resourceId.has("videoId")) {
                                                String videoId = resourceId.getString("videoId");
                                                String title = null;
                                                if (snippetObject.has("title")) {
                                                    title = StringEscapeUtils.unescapeXml(snippetObject.getString("title"));
                                                }
                                                String description = null;
                                                if (snippetObject.has("description")) {
                                                    description = snippetObject.getString("description");
                                                }
                                                String channelTitle = null;
                                                if (snippetObject.has("channelTitle")) {
                                                    channelTitle = snippetObject.getString("channelTitle");
                                                }
                                                String publishedAt = null;
                                                if (snippetObject.has("publishedAt")) {
                                                    publishedAt = snippetObject.getString("publishedAt");
                                                }
                                                String thumbnailMedium = null;
                                                String thumbnailImage = null;
                                                // An item is collected only when its snippet has a
                                                // "thumbnails" object, because the code that adds it
                                                // is inside this block.
                                                if (snippetObject.has("thumbnails")) {
                                                    JSONObject thumbnails = snippetObject.getJSONObject("thumbnails");
                                                    if (thumbnails.has("medium")) {
                                                        JSONObject medium = thumbnails.getJSONObject("medium");
                                                        if (medium.has("url")) {
                                                            thumbnailMedium = medium.getString("url");
                                                        }
                                                    }
                                                    // The large image is chosen in order maxres,
                                                    // standard, high, then medium. Only key presence
                                                    // decides the branch: if "maxres" exists without a
                                                    // "url", thumbnailImage stays null instead of trying
                                                    // "standard".
                                                    if (thumbnails.has("maxres")) {
                                                        JSONObject maxres = thumbnails.getJSONObject("maxres");
                                                        if (maxres.has("url")) {
                                                            thumbnailImage = maxres.getString("url");
                                                        }
                                                    } else if (thumbnails.has("standard")) {
                                                        JSONObject standard = thumbnails.getJSONObject("standard");
                                                        if (standard.has("url")) {
                                                            thumbnailImage = standard.getString("url");
                                                        }
                                                    } else if (thumbnails.has("high")) {
                                                        JSONObject high = thumbnails.getJSONObject("high");
                                                        if (high.has("url")) {
                                                            thumbnailImage = high.getString("url");
                                                        }
                                                    } else {
                                                        thumbnailImage = thumbnailMedium;
                                                    }
                                                    // detailVideoIdList holds every id shown for this
                                                    // playlist across pages, so a video repeated in a
                                                    // later page is not added twice. videoIds keeps this
                                                    // page's new ids in playlist order.
                                                    if (!Utils.detailVideoIdList.contains(videoId)) {
                                                        Utils.detailVideoIdList.add(videoId);
                                                        videoIds.add(videoId);
                                                        mediaMap.put(videoId, new Media(videoId, "youtube#video", title, channelTitle, publishedAt, thumbnailMedium, thumbnailImage, description));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Second request for the ids collected above, fetching contentDetails
                            // and statistics. It goes through getVideoDetails' retry chain; on
                            // null every Media keeps null details and is dropped below.
                            JSONObject videoDetails = getVideoDetails(videoIds.toArray(), "contentDetails,statistics");
                            if (videoDetails != null) {
                                JSONArray videos = videoDetails.getJSONArray("items");
                                for (int i = 0; i < videos.length(); i++) {
                                    JSONObject video = videos.getJSONObject(i);
                                    if (video.has("id")) {
                                        String videoId = video.getString("id");
                                        String duration = null;
                                        String quality = null;
                                        if (video.has("contentDetails")) {
                                            JSONObject contentDetails = video.getJSONObject("contentDetails");
                                            if (contentDetails.has("duration")) {
                                                duration = Utils.convertDuration(contentDetails.getString("duration"));
                                            }
                                            if (contentDetails.has("definition")) {
                                                quality = contentDetails.getString("definition");
                                            }
                                        }
                                        String views = null;
                                        String likes = null;
                                        String dislikes = null;
                                        if (video.has("statistics")) {
                                            JSONObject statistics = video.getJSONObject("statistics");
                                            if (statistics.has("viewCount")) {
                                                views = Utils.converCount(context, statistics.getString("viewCount"));
                                            }
                                            if (statistics.has("likeCount")) {
                                                likes = Utils.converCount(context, statistics.getString("likeCount"));
                                            }
                                            if (statistics.has("dislikeCount")) {
                                                dislikes = Utils.converCount(context, statistics.getString("dislikeCount"));
                                            }
                                        }
                                        // Matched by id, because the details response need not be
                                        // in the order the ids were sent.
                                        Media media = mediaMap.get(videoId);
                                        if (media != null) {
                                            media.duration = duration;
                                            media.quality = quality;
                                            media.views = views;
                                            media.likes = likes;
                                            media.dislikes = dislikes;
                                            mediaMap.put(videoId, media);
                                        }
                                    }
                                }
                            }
                            // The list is built from videoIds, not from mediaMap, so it keeps
                            // playlist order.
                            List<Media> playlistVideos = new ArrayList<>();
                            for (String videoId : videoIds) {
                                if (mediaMap.containsKey(videoId)) {
                                    Media media = mediaMap.get(videoId);
                                    // A video is shown only when duration, quality and views were
                                    // all found; likes and dislikes may be null. Ids missing from
                                    // the details reply fail this test.
                                    if (media != null && media.duration != null && media.quality != null && media.views != null) {
                                        playlistVideos.add(media);
                                    }
                                }
                            }
                            // Called even when the list is empty, for example when every item on
                            // the page was live or already shown.
                            context.addDetailList(playlistVideos);
                        } catch (JSONException e) { e.printStackTrace(); }
                    } else {
                        // The token is unchanged on this path, so removing it undoes the add made
                        // before the thread started and allows the same page to be asked for
                        // again.
                        Utils.detailPageTokenSet.remove(Utils.detailPageToken);
                    }
                    // Runs after both the success path and the catch, so the indicator is hidden
                    // and fetchingYTList is cleared even when parsing throws.
                    context.showDetailLoading(false);
                    fetchingYTList = false;
                }).start();
            }
        }
    }

    /**
     * Replaces the contents of the caller's relatedVideos list with complete videos related to
     * videoId, shuffles them, and makes the first one Utils.nextVideo.
     */
    public static void fetchRelatedVideos(MainActivity context, String videoId, List<Media> relatedVideos) {
        if (context != null) {
            List<String> videoIds = new ArrayList<>();
            Map<String, Media> mediaMap = new HashMap<>();
            // The indicator is shown only in fullscreen but hidden at the end in every case.
            if (context.isPlayerFullscreen()) {
                context.showDetailLoading(true);
            }
            // Set before the thread starts and cleared at its end; this method itself never
            // refuses to start while it is true.
            fetchingRelated = true;
            new Thread(() -> {
                JSONObject relatedItems = fetchVideos(videoId);
                if (relatedItems != null) {
                    try {
                        JSONArray detailsArray = relatedItems.getJSONArray("items");
                        for (int i = 0; i < detailsArray.length(); i++) {
                            JSONObject detailsObject = detailsArray.getJSONObject(i);
                            // Search results carry the video id under id.videoId, unlike playlist
                            // items.
                            if (detailsObject.has("id")) {
                                JSONObject videoObject = detailsObject.getJSONObject("id");
                                if (videoObject.has("videoId")) {
                                    String relatedId = videoObject.getString("videoId");
                                    if (detailsObject.has("snippet")) {
                                        JSONObject snippetObject = detailsObject.getJSONObject("snippet");
                                        // Live and upcoming results are dropped; an item without
                                        // liveBroadcastContent is kept.
                                        if (!snippetObject.has("liveBroadcastContent") || snippetObject.getString("liveBroadcastContent").equals("none")) {
                                            String title = null;
                                            if (snippetObject.has("title")) {
                                                title = StringEscapeUtils.unescapeXml(snippetObject.getString("title"));
                                            }
                                            String description = null;
                                            if (snippetObject.has("description")) {
                                                description = snippetObject.getString("description");
                                            }
                                            String channelTitle = null;
                                            if (snippetObject.has("channelTitle")) {
                                                channelTitle = snippetObject.getString("channelTitle");
                                            }
                                            String publishedAt = null;
                                            if (snippetObject.has("publishedAt")) {
                                                publishedAt = snippetObject.getString("publishedAt");
                                            }
                                            String thumbnailMedium = null;
                                            String thumbnailImage = null;
                                            if (snippetObject.has("thumbnails")) {
                                                JSONObject thumbnails = snippetObject.getJSONObject("thumbnails");
                                                if (thumbnails.has("medium")) {
                                                    JSONObject medium = thumbnails.getJSONObject("medium");
                                                    if (medium.has("url")) {
                                                        thumbnailMedium = medium.getString("url");
                                                    }
                                                }
                                                if (thumbnails.has("maxres")) {
                                                    JSONObject maxres = thumbnails.getJSONObject("maxres");
                                                    if (maxres.has("url")) {
                                                        thumbnailImage = maxres.getString("url");
                                                    }
                                                } else if (thumbnails.has("standard")) {
                                                    JSONObject standard = thumbnails.getJSONObject("standard");
                                                    if (standard.has("url")) {
                                                        thumbnailImage = standard.getString("url");
                                                    }
                                                } else if (thumbnails.has("high")) {
                                                    JSONObject high = thumbnails.getJSONObject("high");
                                                    if (high.has("url")) {
                                                        thumbnailImage = high.getString("url");
                                                    }
                                                } else {
                                                    thumbnailImage = thumbnailMedium;
                                                }
                                                // Duplicates are removed only within this one
                                                // response, since videoIds is local to the call.
                                                if (!videoIds.contains(relatedId)) {
                                                    videoIds.add(relatedId);
                                                    mediaMap.put(relatedId, new Media(relatedId, "youtube#video", title, channelTitle, publishedAt, thumbnailMedium, thumbnailImage, description));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Details come back in one batched request; if it fails after its retries,
                        // no Media gains a duration and the list below ends up empty.
                        JSONObject videoDetails = getVideoDetails(videoIds.toArray(), "contentDetails,statistics");
                        if (videoDetails != null) {
                            JSONArray videos = videoDetails.getJSONArray("items");
                            for (int i = 0; i < videos.length(); i++) {
                                JSONObject video = videos.getJSONObject(i);
                                if (video.has("id")) {
                                    String relatedId = video.getString("id");
                                    String duration = null;
                                    String quality = null;
                                    if (video.has("contentDetails")) {
                                        JSONObject contentDetails = video.getJSONObject("contentDetails");
                                        if (contentDetails.has("duration")) {
                                            duration = Utils.convertDuration(contentDetails.getString("duration"));
                                        }
                                        if (contentDetails.has("definition")) {
                                            quality = contentDetails.getString("definition");
                                        }
                                    }
                                    String views = null;
                                    String likes = null;
                                    String dislikes = null;
                                    if (video.has("statistics")) {
                                        JSONObject statistics = video.getJSONObject("statistics");
                                        if (statistics.has("viewCount")) {
                                            views = Utils.converCount(context, statistics.getString("viewCount"));
                                        }
                                        if (statistics.has("likeCount")) {
                                            likes = Utils.converCount(context, statistics.getString("likeCount"));
                                        }
                                        if (statistics.has("dislikeCount")) {
                                            dislikes = Utils.converCount(context, statistics.getString("dislikeCount"));
                                        }
                                    }
                                    Media media = mediaMap.get(relatedId);
                                    if (media != null) {
                                        media.duration = duration;
                                        media.quality = quality;
                                        media.views = views;
                                        media.likes = likes;
                                        media.dislikes = dislikes;
                                        mediaMap.put(relatedId, media);
                                    }
                                }
                            }
                        }
                        // The caller's list is emptied only once the related search succeeded; on
                        // a null response it keeps its old contents.
                        relatedVideos.clear();
                        for (String id : videoIds) {
                            if (mediaMap.containsKey(id)) {
                                Media media = mediaMap.get(id);
                                if (media != null && media.duration != null && media.quality != null && media.views != null) {
                                    relatedVideos.add(media);
                                }
                            }
                        }
                        // With no complete video left, the list stays empty and neither the next
                        // video nor the detail list is updated.
                        if (relatedVideos.size() > 0) {
                            // Shuffling before taking index 0 makes the next video a random pick
                            // from the complete results rather than the top search hit.
                            Utils.shuffleArray(relatedVideos);
                            Utils.nextVideo = relatedVideos.get(0);
                            context.addDetailList(relatedVideos);
                            context.showNextButton(true);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
                // Runs whether the search failed, parsing threw, or results were added, so
                // fetchingRelated is always cleared when the thread ends.
                context.showDetailLoading(false);
                fetchingRelated = false;
            }).start();
        }
    }
}
