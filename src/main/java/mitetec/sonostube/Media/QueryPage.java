/*
 * Bundles one set of query results with its paging token, the lists of page tokens and media ids,
 * and a scroll position. The constructor copies each list into its own ArrayList, so later changes
 * to the caller's lists leave the stored state unchanged.
 */
package mitetec.sonostube.Media;

import java.util.ArrayList;
import java.util.List;

public class QueryPage {
    public List<Media> mediaList;
    public String pageToken;
    public List<String> pageTokenSet;
    public List<String> mediaIdSet;
    public int scrollIndex;
    public int scrollTop;

    /**
     * Every list argument must be non-null, because addAll throws on null.
     */
    public QueryPage(List<Media> pMediaList, String pPageToken, List<String> pPageTokenSet, List<String> pMediaIdSet, int pScrollIndex, int pScrollTop) {
        mediaList = new ArrayList<>();
        pageTokenSet = new ArrayList<>();
        mediaIdSet = new ArrayList<>();

        mediaList.addAll(pMediaList);
        pageToken = pPageToken;
        pageTokenSet.addAll(pPageTokenSet);
        mediaIdSet.addAll(pMediaIdSet);
        scrollIndex = pScrollIndex;
        scrollTop = pScrollTop;
    }
}
