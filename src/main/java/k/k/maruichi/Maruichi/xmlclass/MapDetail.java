/*
 * Holds one map point's detail as read from a map_detail XML element by the Simple XML framework.
 * Each field binds to the child element of the same name. Because strict is false, any other
 * children are ignored. Every element is optional, so a field whose element is absent stays null.
 * Only deserialization, or Java serialization through the Serializable marker, fills the fields,
 * since the class has no setters or constructor logic. All values, including colours, the image
 * address and the issue date, stay text, and parsing them is left to callers.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 地図の地点の詳細 (詳細画面、予約画面の店舗)
 */
@Root(name = "map_detail", strict = false)
public class MapDetail implements Serializable {

    //cd
    @Element(required = false, name = "cd")
    private String cd;

    //name
    @Element(required = false, name = "name")
    private String name;

    //title_bg_color
    @Element(required = false, name = "title_bg_color")
    private String title_bg_color;

    //title_color
    @Element(required = false, name = "title_color")
    private String title_color;

    //bg_color
    @Element(required = false, name = "bg_color")
    private String bg_color;

    //color
    @Element(required = false, name = "color")
    private String color;

    //strong_color
    @Element(required = false, name = "strong_color")
    private String strong_color;

    //img_url
    @Element(required = false, name = "img_url")
    private String img_url;

    //detail
    @Element(required = false, name = "detail")
    private String detail;

    //detail_rich
    @Element(required = false, name = "detail_rich")
    private String detail_rich;

    //tel
    @Element(required = false, name = "tel")
    private String tel;

    //mail
    @Element(required = false, name = "mail")
    private String mail;

    //issue_date
    @Element(required = false, name = "issue_date")
    private String issue_date;

    //shop_no
    @Element(required = false, name = "shop_no")
    private String shop_no;

    //shop_name
    @Element(required = false, name = "shop_name")
    private String shop_name;

    /**
     * Each getter hands back the stored string unchanged, null included, so callers must check
     * before parsing it.
     */
    public String getCd() {
        return cd;
    }

    public String getName() {
        return name;
    }

    public String getTitle_bg_color() {
        return title_bg_color;
    }

    public String getTitle_color() {
        return title_color;
    }

    public String getBg_color() {
        return bg_color;
    }

    public String getColor() {
        return color;
    }

    public String getStrong_color() {
        return strong_color;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * detail_rich is a separate element from detail, and neither falls back to the other when one
     * is missing.
     */
    public String getDetail_rich() {
        return detail_rich;
    }

    public String getTel() {
        return tel;
    }

    public String getMail() {
        return mail;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public String getShop_no() {
        return shop_no;
    }

    public String getShop_name() {
        return shop_name;
    }
}
