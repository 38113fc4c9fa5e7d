/*
 * Plain data record for one listed item, with every field public and set directly. The longer
 * constructor also fills duration, the counts and quality, while the shorter one leaves them null.
 * No constructor sets items, subscribers or position, so they start at 0, null and -1.
 */
package mitetec.sonostube.Media;

//--------------------------------------------------------------------------------------------------

public class Media {

    //------------

    public String mediaId = null;
    public String kind = null;
    public String title = null;
    public String source = null;
    public String time = null;
    public String thumbnailURL = null;
    public String imgURL = null;
    public String description = null;

    /**
     * The counts are stored as the strings passed in, not as parsed numbers.
     */
    public String duration = null;
    public String views = null;
    public String likes = null;
    public String dislikes = null;

    public String quality = null;
    public int items = 0;
    public String subscribers = null;

    /**
     * A value of -1 means the item has no place in a list. DetailListAdapter highlights the
     * current video only when this is 0 or more, on adapter row position + 1.
     */
    public int position  = -1;

    //------------

    public Media(String mediaId, String kind, String title, String source, String time, String thumbnailURL, String imgURL, String description, String duration, String views, String likes, String dislikes, String quality) {

        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.description = description;

        this.duration = duration;
        this.views = views;
        this.likes = likes;
        this.dislikes = dislikes;

        this.quality = quality;
    }

    //------------

    public Media(String mediaId, String kind, String title, String source, String time, String thumbnailURL, String imgURL, String description) {

        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.description = description;
    }

    //------------

}

//----------------------------------------------------------------------------------------------------------------------------------------------
