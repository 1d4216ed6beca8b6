/*
 * Binds one youtube XML element into four optional strings: an id, a title, a detail text and an
 * update date. Absent elements stay null, and unknown ones are ignored.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 動画 1 本
 */
@Root(name = "youtube", strict = false)
public class Youtube implements Serializable {

    //youtube_id
    @Element(required = false, name = "youtube_id")
    private String youtube_id;

    //youtube_title
    @Element(required = false, name = "youtube_title")
    private String youtube_title;

    //youtube_detail
    @Element(required = false, name = "youtube_detail")
    private String youtube_detail;

    //upd_date
    @Element(required = false, name = "upd_date")
    private String upd_date;

    public String getYoutube_id() {
        return youtube_id;
    }

    public String getYoutube_title() {
        return youtube_title;
    }

    public String getYoutube_detail() {
        return youtube_detail;
    }

    /**
     * The update date is returned as raw text, and no format is checked or parsed here.
     */
    public String getUpd_date() {
        return upd_date;
    }
}
