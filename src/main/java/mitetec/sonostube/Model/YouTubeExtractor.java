package mitetec.sonostube.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the stream URLs out of what urlparser.parse_url returns:
 * {"formats": [...], "adaptiveFormats": [...]}, each entry with itag, url, mimeType and height.
 * Streams with sound come from formats and are keyed "b" + height, picture-only streams come from
 * the video entries of adaptiveFormats and are keyed "p" + height. Only mp4 is taken.
 */
public class YouTubeExtractor {

    private static final List<String> keys = Arrays.asList(
            "b720", "b360", "b180", "b144", "p1080", "p720", "p480", "p360", "p240", "p144");

    /**
     * Returns null when no stream of a known height is found. The first entry of each key wins.
     */
    public static Map<String, String> extract(JSONObject response) throws JSONException {
        Map<String, String> urls = new HashMap<>();
        addStreams(urls, response.optJSONArray("formats"), "b");
        addStreams(urls, response.optJSONArray("adaptiveFormats"), "p");
        return urls.isEmpty() ? null : urls;
    }

    /**
     * Sound-only entries of adaptiveFormats are audio/mp4 and have no height, so "video/mp4" keeps
     * them out.
     */
    private static void addStreams(Map<String, String> urls, JSONArray streams, String prefix) throws JSONException {
        if (streams == null)
            return;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String key = prefix + stream.optInt("height");
            String url = stream.optString("url");
            if (stream.optString("mimeType").startsWith("video/mp4") && !url.isEmpty()
                    && keys.contains(key) && !urls.containsKey(key))
                urls.put(key, url);
        }
    }
}
