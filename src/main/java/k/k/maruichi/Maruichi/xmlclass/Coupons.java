/*
 * Maps one "coupons" element, listed inline under Items.coupons. The four optional strings hold an
 * image URL with its update date, a title and a detail. Each is null when its element is absent.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * クーポン画面のクーポン
 */
@Root(name = "coupons", strict = false)
public class Coupons implements Serializable {

    //img_url
    @Element(required = false, name = "img_url")
    private String img_url;

    //upd_date
    @Element(required = false, name = "upd_date")
    private String upd_date;

    //title
    @Element(required = false, name = "title")
    private String title;

    //detail
    @Element(required = false, name = "detail")
    private String detail;

    public String getImg_url() {
        return img_url;
    }

    public String getUpd_date() {
        return upd_date;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
