/*
 * Stand-in for YouTube and the app's files on outside hosts, none of which can be reached here: the YouTube Data
 * API v3 (www.googleapis.com/youtube/v3/...), the search suggestions (suggestqueries.google.com/complete/search),
 * the watch pages (www.youtube.com/watch) with the thumbnails and streams they point to, the channel feed
 * (www.youtube.com/feeds/videos.xml), the API key file and its backup (dl.files.example, drive.example), the
 * notice (notice.example) and the fallback album art (cdn.example/SonosTube.png). One NanoHTTPD server on
 * 127.0.0.1 answers all their paths, computed from catalogue.json, as ../shared/notes/servers.md (b) and (c) say.
 *
 * stream.mp4 (2 s, 160x90, H.264 baseline + AAC), served for every stream URL, was made once with Debian's ffmpeg:
 *   ffmpeg -f lavfi -i smptebars=size=160x90:rate=15 -f lavfi -i sine=frequency=440:sample_rate=22050 -t 2
 *     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -c:a aac -b:a 16k -ac 1 -movflags +faststart
 *     -map_metadata -1 -fflags +bitexact -flags:v +bitexact -flags:a +bitexact stream.mp4
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every answer is built on request from the channel, video and playlist maps that the constructor
 * fills from catalogue.json, so ids, counts and dates are the catalogue's and not YouTube's; the
 * public sets and maps let a test break keys or paths, slow them down and read back what was
 * asked, and nothing here keeps quota or ranks results as YouTube does.
 */
public class YouTubeStandIn extends NanoHTTPD {

    /** Largest page any list answers: a page holds min(maxResults, pageSize) items. Tests lower it to page. */
    public volatile int pageSize = 50;
    /** Text of the notice file; empty by default, as when there is nothing to tell. */
    public volatile String notice = "";
    /** Keys listed by the key file and by its backup. */
    public volatile List<String> keys = Arrays.asList("k1", "k2");
    /** API keys answered 400 keyInvalid (any other non-empty key is accepted). */
    public final Set<String> badKeys = ConcurrentHashMap.newKeySet();
    /** Paths answered 503, e.g. the key file, so that the backup is asked. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** Paths answered only after this many ms, as over a slow network. */
    public final Map<String, Integer> slow = new ConcurrentHashMap<>();
    /** The parameters of the last request to each path. */
    public final Map<String, Map<String, String>> asked = new ConcurrentHashMap<>();

    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Set<String> queries = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final byte[] media;

    /** Loads stubs/standin/catalogue.json from the working directory (the project root). */
    public YouTubeStandIn(int port) throws IOException, JSONException {
        this(port, new File("stubs/standin/catalogue.json"));
    }

    /** Port 0 takes a free port (see baseUrl() once started). stream.mp4 is read from the catalogue's folder. */
    public YouTubeStandIn(int port, File catalogue) throws IOException, JSONException {
        super("127.0.0.1", port);
        JSONObject c = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        load(c.getJSONArray("channels"), channels);
        load(c.getJSONArray("videos"), videos);
        load(c.getJSONArray("playlists"), playlists);
        media = Files.readAllBytes(new File(catalogue.getAbsoluteFile().getParentFile(), "stream.mp4").toPath());
    }

    private static void load(JSONArray array, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            into.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Requests so far to a path such as "/youtube/v3/search". */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public static void main(String[] args) throws Exception {
        YouTubeStandIn server = args.length > 1 ? new YouTubeStandIn(Integer.parseInt(args[0]), new File(args[1]))
                : new YouTubeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("YouTube stand-in at " + server.baseUrl());
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Map<String, String> q = new HashMap<>();
        session.getParameters().forEach((k, v) -> q.put(k, v.isEmpty() ? "" : v.get(0)));
        asked.put(path, q);
        try {
            Thread.sleep(slow.getOrDefault(path, 0));
            if (down.contains(path))
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Service Unavailable");
            if (path.startsWith("/youtube/v3/"))
                return api(path.substring(12), q);
            if (path.startsWith("/vi/"))
                return thumbnail(path);
            switch (path) {
                // The client parameter is ignored and the answer is always the JSON array form,
                // whereas the real suggestion endpoint picks its format by client; the pool also
                // holds queries sent earlier to this server's search, so suggestions depend on
                // what tests searched before.
                case "/complete/search": return json(Response.Status.OK, suggest(q.getOrDefault("q", "")));
                case "/s/keys/SonosTube_Android.json":
                case "/download": return json(Response.Status.OK, new JSONObject().put("YTKeys", new JSONArray(keys)));
                case "/SonosTubeNotice.json": return json(Response.Status.OK, new JSONObject().put("Notice", notice));
                case "/SonosTube.png": return image(0x808080, 320, 180);
                case "/watch": return watch(q.get("v"));
                case "/videoplayback": return stream(session, q);
                case "/feeds/videos.xml": return feed(q.get("channel_id"));
                default: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        } catch (JSONException | InterruptedException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    // ---- Data API ----

    private Response api(String resource, Map<String, String> q) throws JSONException {
        String key = q.get("key");
        if (key == null || key.isEmpty() || badKeys.contains(key))
            return error(Response.Status.BAD_REQUEST, "keyInvalid", "API key not valid. Please pass a valid API key.");
        if (!q.containsKey("part"))
            return error(Response.Status.BAD_REQUEST, "required", "Required parameter: part");
        Set<String> part = new LinkedHashSet<>(Arrays.asList(q.get("part").split(",")));
        List<String> ids = new ArrayList<>();
        for (String id : q.getOrDefault("id", "").split(","))
            if (!id.isEmpty()) ids.add(id);
        List<JSONObject> items = new ArrayList<>();
        switch (resource) {
            case "search":
                return search(q);
            case "videos":
                if ("mostPopular".equals(q.get("chart"))) {
                    for (JSONObject v : videos.values())
                        if (!q.containsKey("videoCategoryId") || v.getString("categoryId").equals(q.get("videoCategoryId")))
                            items.add(video(v, part));
                    // The chart is every catalogue video, filtered only by videoCategoryId and
                    // kept in catalogue order; regionCode is ignored here, while YouTube's chart
                    // depends on region and on actual popularity.
                    return page("video", items, q);
                }
                if (!q.containsKey("id"))
                    return error(Response.Status.BAD_REQUEST, "missingRequiredParameter", "No filter selected. Expected one of: chart, id");
                for (String id : ids)
                    if (videos.containsKey(id)) items.add(video(videos.get(id), part));
                break;
            case "playlists":
                for (String id : ids)
                    if (playlists.containsKey(id)) items.add(playlist(playlists.get(id), part));
                break;
            case "channels":
                for (String id : ids)
                    if (channels.containsKey(id)) items.add(channel(channels.get(id), part));
                break;
            case "playlistItems":
                JSONObject p = playlists.get(q.getOrDefault("playlistId", ""));
                if (p == null)
                    return error(Response.Status.NOT_FOUND, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
                JSONArray list = p.getJSONArray("videos");
                for (int i = 0; i < list.length(); i++)
                    items.add(playlistItem(p, i, videos.get(list.getString(i)), part));
                return page("playlistItem", items, q);
            default:
                return error(Response.Status.NOT_FOUND, "notFound", "Not Found");
        }
        return json(Response.Status.OK, listResponse(resource.substring(0, resource.length() - 1), items, items.size(), null));
    }

    private Response search(Map<String, String> q) throws JSONException {
        Instant after = Instant.EPOCH;
        if (q.containsKey("publishedAfter")) {
            try {
                after = OffsetDateTime.parse(q.get("publishedAfter")).toInstant();
            } catch (DateTimeParseException e) {
                return error(Response.Status.BAD_REQUEST, "badRequest", "Invalid value at 'published_after' (type.googleapis.com/google.protobuf.Timestamp), \"" + q.get("publishedAfter") + "\"");
            }
        }
        Set<String> types = new LinkedHashSet<>(Arrays.asList(q.getOrDefault("type", "video,channel,playlist").split(",")));
        String duration = q.getOrDefault("videoDuration", "any");
        boolean high = "high".equals(q.get("videoDefinition"));
        if ((q.containsKey("videoDuration") || q.containsKey("videoDefinition")) && !types.equals(Collections.singleton("video")))
            return error(Response.Status.BAD_REQUEST, "invalidSearchFilter", "The request contains an invalid combination of search filters and/or restrictions. Note that you must set the type parameter to 'video' if you set a value for the videoDefinition or videoDuration parameters.");
        String text = q.getOrDefault("q", "").trim();
        if (!text.isEmpty())
            queries.add(text);

        List<JSONObject> found = new ArrayList<>();
        String related = q.get("relatedToVideoId");
        if (related != null) {
            // Other videos, those of the same channel first.
            String channel = videos.containsKey(related) ? videos.get(related).getString("channelId") : "";
            for (JSONObject v : videos.values())
                if (v.getString("channelId").equals(channel) && !v.getString("id").equals(related)) found.add(v);
            for (JSONObject v : videos.values())
                if (!v.getString("channelId").equals(channel)) found.add(v);
        } else {
            if (types.contains("video")) found.addAll(videos.values());
            if (types.contains("playlist")) found.addAll(playlists.values());
            if (types.contains("channel")) found.addAll(channels.values());
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject e : found) {
            int seconds = e.optInt("seconds", -1);
            boolean video = seconds >= 0;
            if (!matches(e, text) || Instant.parse(e.getString("publishedAt")).isBefore(after)
                    || video && high && !e.optBoolean("hd")
                    || video && duration.equals("short") && seconds >= 240
                    || video && duration.equals("medium") && (seconds < 240 || seconds > 1200)
                    || video && duration.equals("long") && seconds <= 1200)
                continue;
            kept.add(e);
        }
        // "relevance", the default, and any order not handled here, such as "title", keep
        // catalogue order (videos, then playlists, then channels), where YouTube ranks by its own
        // scoring; "rating" sorts by likeCount, and entries without that field sort as 0.
        String order = q.getOrDefault("order", "relevance");
        if (order.equals("date"))
            kept.sort(Comparator.comparing((JSONObject e) -> e.optString("publishedAt")).reversed());
        else if (order.equals("viewCount") || order.equals("rating")) {
            String field = order.equals("rating") ? "likeCount" : "viewCount";
            kept.sort(Comparator.comparingLong((JSONObject e) -> e.optLong(field)).reversed());
        }

        List<JSONObject> items = new ArrayList<>();
        for (JSONObject e : kept) {
            String kind = videos.containsKey(e.getString("id")) ? "video" : playlists.containsKey(e.getString("id")) ? "playlist" : "channel";
            JSONObject snippet = snippet(e);
            snippet.put("title", escape(snippet.getString("title")));   // search titles come HTML-escaped
            items.add(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#" + kind).put(kind + "Id", e.getString("id")))
                    .put("snippet", snippet));
        }
        return page("search", items, q);
    }

    /**
     * Every word of the query must occur as a substring of the lower-cased title or description,
     * so "cat" matches "Category", and YouTube's search is not limited to such literal matches;
     * empty text splits to one empty word, which every entry contains, so all entries match.
     */
    private static boolean matches(JSONObject e, String text) throws JSONException {
        String where = (e.getString("title") + " " + e.optString("description")).toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!where.contains(word)) return false;
        return true;
    }

    /** One page of items after pageToken ("p" + offset), with nextPageToken unless it is the last. */
    private Response page(String kind, List<JSONObject> items, Map<String, String> q) throws JSONException {
        int max, from = 0;
        try {
            max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException e) {
            max = -1;
        }
        if (max < 0 || max > 50)
            return error(Response.Status.BAD_REQUEST, "invalidParameter", "Invalid value for parameter maxResults");
        String token = q.getOrDefault("pageToken", "");
        if (!token.isEmpty()) {
            // Page tokens here are "p" plus the offset, e.g. "p5" after a first page of 5, so a
            // client can build one itself; YouTube's tokens are opaque and only usable as given in
            // nextPageToken.
            if (!token.matches("p\\d{1,6}") || (from = Integer.parseInt(token.substring(1))) >= items.size())
                return error(Response.Status.BAD_REQUEST, "invalidPageToken", "The request specifies an invalid page token.");
        }
        int to = Math.min(items.size(), from + Math.min(max, pageSize));
        String next = to < items.size() && to > from ? "p" + to : null;
        return json(Response.Status.OK, listResponse(kind, items.subList(from, to), items.size(), next));
    }

    private static JSONObject listResponse(String kind, List<JSONObject> items, int total, String next) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "youtube#" + kind + "ListResponse");
        if (next != null)
            o.put("nextPageToken", next);
        return o.put("pageInfo", new JSONObject().put("totalResults", total).put("resultsPerPage", items.size()))
                .put("items", new JSONArray(items));
    }

    /** Snippet of a catalogue video, playlist or channel, as the search and list answers give it. */
    private JSONObject snippet(JSONObject e) throws JSONException {
        JSONObject owner = channels.get(e.optString("channelId", e.getString("id")));
        return new JSONObject().put("publishedAt", e.getString("publishedAt"))
                .put("channelId", owner.getString("id"))
                .put("title", e.getString("title"))
                .put("description", e.optString("description"))
                .put("thumbnails", thumbnails(e.getString("id")))
                .put("channelTitle", owner.getString("title"))
                .put("liveBroadcastContent", e.optString("live", "none"));
    }

    private JSONObject thumbnails(String id) throws JSONException {
        return new JSONObject()
                .put("default", new JSONObject().put("url", baseUrl() + "/vi/" + id + "/default.png").put("width", 120).put("height", 90))
                .put("medium", new JSONObject().put("url", baseUrl() + "/vi/" + id + "/mqdefault.png").put("width", 320).put("height", 180))
                .put("high", new JSONObject().put("url", baseUrl() + "/vi/" + id + "/hqdefault.png").put("width", 480).put("height", 360));
    }

    private JSONObject video(JSONObject v, Set<String> part) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"));
        if (part.contains("snippet"))
            o.put("snippet", snippet(v).put("categoryId", v.getString("categoryId")));
        if (part.contains("contentDetails"))
            o.put("contentDetails", new JSONObject().put("duration", isoDuration(v.getInt("seconds")))
                    .put("dimension", "2d").put("definition", v.optBoolean("hd") ? "hd" : "sd").put("caption", "false"));
        if (part.contains("statistics"))
            o.put("statistics", new JSONObject().put("viewCount", v.getString("viewCount"))
                    .put("likeCount", v.getString("likeCount")).put("dislikeCount", v.getString("dislikeCount"))
                    .put("favoriteCount", "0").put("commentCount", "0"));
        return o;
    }

    /** PT#H#M#S without the zero parts, P0D for none (a live video), as the API writes durations. */
    private static String isoDuration(int s) {
        if (s == 0) return "P0D";
        return "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s % 3600 >= 60 ? s % 3600 / 60 + "M" : "") + (s % 60 > 0 ? s % 60 + "S" : "");
    }

    private JSONObject playlist(JSONObject p, Set<String> part) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "youtube#playlist").put("id", p.getString("id"));
        if (part.contains("snippet"))
            o.put("snippet", snippet(p));
        if (part.contains("contentDetails"))
            o.put("contentDetails", new JSONObject().put("itemCount", p.getJSONArray("videos").length()));
        return o;
    }

    private JSONObject channel(JSONObject c, Set<String> part) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "youtube#channel").put("id", c.getString("id"));
        if (part.contains("snippet"))
            o.put("snippet", new JSONObject().put("title", c.getString("title")).put("description", c.getString("description"))
                    .put("publishedAt", c.getString("publishedAt")).put("thumbnails", thumbnails(c.getString("id"))));
        int count = 0;
        for (JSONObject v : videos.values())
            if (v.getString("channelId").equals(c.getString("id"))) count++;
        if (part.contains("statistics"))
            o.put("statistics", new JSONObject().put("viewCount", c.getString("viewCount"))
                    .put("subscriberCount", c.getString("subscriberCount")).put("hiddenSubscriberCount", false)
                    .put("videoCount", String.valueOf(count)));
        return o;
    }

    /** An item of playlist p at position i, holding video v; the snippet's channel is the playlist's owner. */
    private JSONObject playlistItem(JSONObject p, int i, JSONObject v, Set<String> part) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "youtube#playlistItem").put("id", p.getString("id") + "_" + i);
        if (part.contains("snippet")) {
            JSONObject owner = channels.get(p.getString("channelId"));
            JSONObject snippet = snippet(v).put("channelId", owner.getString("id")).put("channelTitle", owner.getString("title"))
                    .put("playlistId", p.getString("id")).put("position", i)
                    .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))
                    .put("videoOwnerChannelTitle", channels.get(v.getString("channelId")).getString("title"))
                    .put("videoOwnerChannelId", v.getString("channelId"));
            snippet.remove("liveBroadcastContent");
            o.put("snippet", snippet);
        }
        if (part.contains("contentDetails"))
            o.put("contentDetails", new JSONObject().put("videoId", v.getString("id")).put("videoPublishedAt", v.getString("publishedAt")));
        return o;
    }

    private static Response error(Response.Status status, String reason, String message) throws JSONException {
        JSONObject e = new JSONObject().put("code", status.getRequestStatus()).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("domain", "global").put("reason", reason)));
        return json(status, new JSONObject().put("error", e));
    }

    private static Response json(Response.Status status, Object body) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", text(body));
    }

    /** JSON text with "/" written plainly, as YouTube writes it, where org.json writes \/ (an escaped backslash stays). */
    private static String text(Object json) {
        return json.toString().replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- Suggestions and feed ----

    /** ["text", [up to 10 earlier queries and catalogue titles, lower-cased: those starting with text first]]. */
    private JSONArray suggest(String text) throws JSONException {
        String t = text.trim().toLowerCase(Locale.ROOT);
        List<String> pool = new ArrayList<>();
        synchronized (queries) {
            pool.addAll(queries);
        }
        for (Map<String, JSONObject> m : Arrays.asList(videos, playlists, channels))
            for (JSONObject e : m.values()) pool.add(e.getString("title"));
        Set<String> starting = new LinkedHashSet<>(), containing = new LinkedHashSet<>();
        for (String s : pool) {
            String l = s.toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && l.startsWith(t)) starting.add(l);
            else if (!t.isEmpty() && l.contains(t)) containing.add(l);
        }
        containing.removeAll(starting);
        List<String> all = new ArrayList<>(starting);
        all.addAll(containing);
        return new JSONArray().put(text).put(new JSONArray(all.subList(0, Math.min(10, all.size()))));
    }

    private Response feed(String channelId) throws JSONException {
        JSONObject c = channels.get(channelId);
        if (c == null)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "Not Found");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + " <id>yt:channel:" + channelId + "</id>\n <yt:channelId>" + channelId + "</yt:channelId>\n"
                + " <title>" + escape(c.getString("title")) + "</title>\n");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : videos.values())
            if (v.getString("channelId").equals(channelId)) list.add(v);
        // Every catalogue video of the channel is listed, newest first, while YouTube's channel
        // feed holds only the 15 latest.
        list.sort(Comparator.comparing((JSONObject v) -> v.optString("publishedAt")).reversed());
        for (JSONObject v : list) {
            String id = v.getString("id");
            x.append(" <entry>\n  <id>yt:video:").append(id).append("</id>\n  <yt:videoId>").append(id)
                    .append("</yt:videoId>\n  <yt:channelId>").append(channelId).append("</yt:channelId>\n  <title>")
                    .append(escape(v.getString("title"))).append("</title>\n  <link rel=\"alternate\" href=\"")
                    .append(baseUrl()).append("/watch?v=").append(id).append("\"/>\n  <author><name>")
                    .append(escape(c.getString("title"))).append("</name></author>\n  <published>")
                    .append(v.getString("publishedAt")).append("</published>\n  <media:group><media:thumbnail url=\"")
                    .append(baseUrl()).append("/vi/").append(id).append("/hqdefault.png\" width=\"480\" height=\"360\"/><media:description>")
                    .append(escape(v.optString("description"))).append("</media:description></media:group>\n </entry>\n");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", x.append("</feed>\n").toString());
    }

    // ---- Watch pages, streams, images ----

    /** The page the urlparser module reads: ytInitialPlayerResponse with streamingData.formats / adaptiveFormats. */
    private Response watch(String id) throws JSONException {
        JSONObject v = videos.get(id);
        JSONObject player = new JSONObject();
        if (v == null) {
            player.put("playabilityStatus", new JSONObject().put("status", "ERROR").put("reason", "Video unavailable"));
        } else {
            boolean hd = v.optBoolean("hd");
            JSONArray formats = new JSONArray().put(format(id, 18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", 360));
            if (hd)
                formats.put(format(id, 22, "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", 720));
            JSONArray adaptive = new JSONArray();
            int[][] pictures = {{137, 1080}, {136, 720}, {135, 480}, {134, 360}, {133, 240}, {160, 144}};
            for (int[] p : pictures)
                if (hd || p[1] <= 480) adaptive.put(format(id, p[0], "video/mp4; codecs=\"avc1.4d401f\"", p[1]));
            adaptive.put(format(id, 140, "audio/mp4; codecs=\"mp4a.40.2\"", 0));
            player.put("playabilityStatus", new JSONObject().put("status", "OK"))
                    .put("streamingData", new JSONObject().put("expiresInSeconds", "21540").put("formats", formats).put("adaptiveFormats", adaptive))
                    .put("videoDetails", new JSONObject().put("videoId", id).put("title", v.getString("title"))
                            .put("lengthSeconds", v.getString("seconds")).put("channelId", v.getString("channelId"))
                            .put("author", channels.get(v.getString("channelId")).getString("title"))
                            .put("isLiveContent", v.has("live")));
        }
        String title = v == null ? "YouTube" : escape(v.getString("title")) + " - YouTube";
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><div id=\"player\"></div><script>var ytInitialPlayerResponse = " + text(player) + ";</script></body></html>");
    }

    private JSONObject format(String id, int itag, String mimeType, int height) throws JSONException {
        // Each format here carries a plain url; YouTube often gives signatureCipher in its place,
        // which a player must decipher before the stream can be fetched, so this server never
        // exercises that path.
        JSONObject f = new JSONObject().put("itag", itag).put("url", baseUrl() + "/videoplayback?id=" + id + "&itag=" + itag)
                .put("mimeType", mimeType).put("bitrate", height == 0 ? 130000 : height * 2000).put("contentLength", String.valueOf(media.length));
        if (height == 0)
            return f.put("audioQuality", "AUDIO_QUALITY_MEDIUM").put("audioSampleRate", "22050").put("audioChannels", 1);
        return f.put("width", height * 16 / 9).put("height", height).put("qualityLabel", height + "p");
    }

    /** stream.mp4 for every stream URL, with byte ranges; 404 for unknown videos and their brokenItags. */
    private Response stream(IHTTPSession session, Map<String, String> q) throws JSONException {
        JSONObject v = videos.get(q.getOrDefault("id", ""));
        JSONArray broken = v == null ? null : v.optJSONArray("brokenItags");
        boolean isBroken = v == null;
        for (int i = 0; broken != null && i < broken.length(); i++)
            isBroken |= broken.getString(i).equals(q.get("itag"));
        if (isBroken)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        // Every known id and itag gets the same bytes of stream.mp4, so the height, mimeType and
        // bitrate that the watch page lists for an itag do not describe the file actually sent (it
        // is 160x90 whatever is asked); only contentLength matches.
        int length = media.length, from = 0, to = length - 1;
        Matcher m = Pattern.compile("bytes=(\\d{0,9})-(\\d{0,9})").matcher(session.getHeaders().getOrDefault("range", ""));
        boolean partial = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial && m.group(1).isEmpty()) {
            from = Math.max(0, length - Integer.parseInt(m.group(2)));
        } else if (partial) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
        }
        if (from > to) {
            Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            r.addHeader("Content-Range", "bytes */" + length);
            return r;
        }
        Response.Status status = partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK;
        Response r = session.getMethod() != Method.HEAD ? newFixedLengthResponse(status, "video/mp4", new ByteArrayInputStream(media, from, to - from + 1), to - from + 1)
                : new Response(status, "video/mp4", new ByteArrayInputStream(media, from, to - from + 1), to - from + 1) {
                    @Override
                    protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long size) {
                        // NanoHTTPD would send the body to HEAD too: the length a GET gets, and no body.
                        super.sendContentLengthHeaderIfNotAlreadyPresent(pw, size);
                        return 0;
                    }
                };
        if (partial)
            r.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + length);
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    /** /vi/<id>/<name>.png: one colour per id, sized like YouTube's default, mq, hq, sd and maxres images. */
    private Response thumbnail(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !(videos.containsKey(parts[2]) || playlists.containsKey(parts[2]) || channels.containsKey(parts[2])))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        String name = parts[3];
        int w = name.startsWith("mq") ? 320 : name.startsWith("hq") ? 480 : name.startsWith("sd") ? 640 : name.startsWith("maxres") ? 1280 : 120;
        int h = name.startsWith("mq") ? 180 : name.startsWith("hq") ? 360 : name.startsWith("sd") ? 480 : name.startsWith("maxres") ? 720 : 90;
        // Thumbnails are PNGs of one flat colour derived from the id, whatever file name is asked
        // (even .jpg), where YouTube serves JPEG pictures; playlist and channel ids also get
        // images here, though YouTube's /vi/ path serves video images only.
        return image(parts[2].hashCode() & 0x7f7f7f | 0x404040, w, h);
    }

    private static Response image(int rgb, int w, int h) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 3 * w) + 1 + 3 * x;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] z = new byte[raw.length + 1024];
        z = Arrays.copyOf(z, deflater.deflate(z));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", z);
        chunk(png, "IEND", new byte[0]);
        byte[] bytes = png.toByteArray();
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(t);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
