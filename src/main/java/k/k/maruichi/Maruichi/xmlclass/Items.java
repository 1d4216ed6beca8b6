/*
 * Maps both the root items element and each item inside its sections, so one class carries every
 * field any item type may use. Every element is optional and the root is non-strict, so absent or
 * unknown elements leave fields null instead of failing the parse. Being Serializable lets screens
 * pass an item as the "items" intent extra. Nested types tie it to Sections, TopList, MapDetail,
 * ItemMapSub, CouponList, Coupons, Galleries and Youtube. Only some fields have setters, for code
 * that builds an item by hand.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * <items> のルート (メニュー種別、トップ画像、セクション) と、セクション内の各項目。
 * 項目の種類 (type 1〜18) ごとに使う要素が違い、ない要素は null のまま。
 */
@Root(name = "items", strict = false)
public class Items implements Serializable {

    //cd
    @Element(required = false, name = "cd")
    private String cd;

    //type
    @Element(required = false, name = "type")
    private String type;

    //name
    @Element(required = false, name = "name")
    private String name;

    //contents_type
    @Element(required = false, name = "contents_type")
    private String contents_type;

    //external_system
    @Element(required = false, name = "external_system")
    private String external_system;

    //bg_color
    @Element(required = false, name = "bg_color")
    private String bg_color;

    //color
    @Element(required = false, name = "color")
    private String color;

    //title_bg_color
    @Element(required = false, name = "title_bg_color")
    private String title_bg_color;

    //title_color
    @Element(required = false, name = "title_color")
    private String title_color;

    //item_bg_color
    @Element(required = false, name = "item_bg_color")
    private String item_bg_color;

    //item_color
    @Element(required = false, name = "item_color")
    private String item_color;

    //item_icon_url
    @Element(required = false, name = "item_icon_url")
    private String item_icon_url;

    //item_icon_bg_color
    @Element(required = false, name = "item_icon_bg_color")
    private String item_icon_bg_color;

    //item_icon_color
    @Element(required = false, name = "item_icon_color")
    private String item_icon_color;

    //item_icon_border_color
    @Element(required = false, name = "item_icon_border_color")
    private String item_icon_border_color;

    //menu_type
    @Element(required = false, name = "menu_type")
    private String menu_type;

    //img_top_url
    @Element(required = false, name = "img_top_url")
    private String img_top_url;

    //top_index
    @Element(required = false, name = "top_index")
    private String top_index;

    //change_second
    @Element(required = false, name = "change_second")
    private String change_second;

    //top_list
    @Element(required = false, name = "top_list")
    private TopList top_list;

    //sections
    @ElementList(inline = true, required = false, name = "sections")
    private List<Sections> sections;

    //unlock_segment
    @Element(required = false, name = "unlock_segment")
    private String unlock_segment;

    //point
    @Element(required = false, name = "point")
    private String point;

    //img_url
    @Element(required = false, name = "img_url")
    private String img_url;

    //upd_date
    @Element(required = false, name = "upd_date")
    private String upd_date;

    //detail
    @Element(required = false, name = "detail")
    private String detail;

    //detail_rich
    @Element(required = false, name = "detail_rich")
    private String detail_rich;

    //web_url
    @Element(required = false, name = "web_url")
    private String web_url;

    //is_lightup
    @Element(required = false, name = "is_lightup")
    private String is_lightup;

    //tel
    @Element(required = false, name = "tel")
    private String tel;

    //mail
    @Element(required = false, name = "mail")
    private String mail;

    //subject
    @Element(required = false, name = "subject")
    private String subject;

    //message
    @Element(required = false, name = "message")
    private String message;

    //check_msg
    @Element(required = false, name = "check_msg")
    private String check_msg;

    //privacy_title
    @Element(required = false, name = "privacy_title")
    private String privacy_title;

    //privacy_detail
    @Element(required = false, name = "privacy_detail")
    private String privacy_detail;

    //is_use
    @Element(required = false, name = "is_use")
    private String is_use;

    //manager_id
    @Element(required = false, name = "manager_id")
    private String manager_id;

    //pdf_url
    @Element(required = false, name = "pdf_url")
    private String pdf_url;

    //latitude
    @Element(required = false, name = "latitude")
    private String latitude;

    //longitude
    @Element(required = false, name = "longitude")
    private String longitude;

    //display_txt
    @Element(required = false, name = "display_txt")
    private String display_txt;

    //map_detail
    @Element(required = false, name = "map_detail")
    private MapDetail map_detail;

    //item_map_sub
    @Element(required = false, name = "item_map_sub")
    private ItemMapSub item_map_sub;

    //coupons
    @ElementList(inline = true, required = false, name = "coupons")
    private List<Coupons> coupons;

    //coupon_list
    @Element(required = false, name = "coupon_list")
    private CouponList coupon_list;

    //galleries
    @ElementList(inline = true, required = false, name = "galleries")
    private List<Galleries> galleries;

    //youtube
    @ElementList(inline = true, required = false, name = "youtube")
    private List<Youtube> youtube;

    //event_no
    @Element(required = false, name = "event_no")
    private String event_no;

    //event_title
    @Element(required = false, name = "event_title")
    private String event_title;

    //event_date_from
    @Element(required = false, name = "event_date_from")
    private String event_date_from;

    //event_date_to
    @Element(required = false, name = "event_date_to")
    private String event_date_to;

    //place
    @Element(required = false, name = "place")
    private String place;

    //android_url
    @Element(required = false, name = "android_url")
    private String android_url;

    //iphone_url
    @Element(required = false, name = "iphone_url")
    private String iphone_url;

    //strong_color
    @Element(required = false, name = "strong_color")
    private String strong_color;

    //shop_no
    @Element(required = false, name = "shop_no")
    private String shop_no;

    //shop_name
    @Element(required = false, name = "shop_name")
    private String shop_name;

    /**
     * PointActivity posts this as "d", and ReserveMapActivity matches it against map shop codes.
     */
    public String getCd() {
        return cd;
    }

    /**
     * Kept as a string and compared with String.equals: "9" enables the point button, while "09"
     * would not.
     */
    public String getType() {
        return type;
    }

    /**
     * Shown as the screen title and as the header row of ListViewActivity.
     */
    public String getName() {
        return name;
    }

    public String getContents_type() {
        return contents_type;
    }

    public String getExternal_system() {
        return external_system;
    }

    /**
     * ListViewActivity passes this, with getColor, into each child row.
     */
    public String getBg_color() {
        return bg_color;
    }

    public String getColor() {
        return color;
    }

    /**
     * Several screens pass this to Color.parseColor, which needs a color string such as "#3366CC"
     * and throws on anything it cannot read.
     */
    public String getTitle_bg_color() {
        return title_bg_color;
    }

    /**
     * Passed to Color.parseColor like the title background color, so the same rule applies.
     */
    public String getTitle_color() {
        return title_color;
    }

    public String getItem_bg_color() {
        return item_bg_color;
    }

    public String getItem_color() {
        return item_color;
    }

    public String getItem_icon_url() {
        return item_icon_url;
    }

    public String getItem_icon_bg_color() {
        return item_icon_bg_color;
    }

    public String getItem_icon_color() {
        return item_icon_color;
    }

    public String getItem_icon_border_color() {
        return item_icon_border_color;
    }

    public String getMenu_type() {
        return menu_type;
    }

    public String getImg_top_url() {
        return img_top_url;
    }

    public String getTop_index() {
        return top_index;
    }

    public String getChange_second() {
        return change_second;
    }

    public TopList getTop_list() {
        return top_list;
    }

    /**
     * ListViewActivity skips a null list, null sections and sections without items, so a folder
     * with none shows only its header.
     */
    public List<Sections> getSections() {
        return sections;
    }

    public String getUnlock_segment() {
        return unlock_segment;
    }

    public String getPoint() {
        return point;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getUpd_date() {
        return upd_date;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetail_rich() {
        return detail_rich;
    }

    public String getWeb_url() {
        return web_url;
    }

    public String getIs_lightup() {
        return is_lightup;
    }

    public String getTel() {
        return tel;
    }

    public String getMail() {
        return mail;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getCheck_msg() {
        return check_msg;
    }

    public String getPrivacy_title() {
        return privacy_title;
    }

    public String getPrivacy_detail() {
        return privacy_detail;
    }

    public String getIs_use() {
        return is_use;
    }

    public String getManager_id() {
        return manager_id;
    }

    public String getPdf_url() {
        return pdf_url;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDisplay_txt() {
        return display_txt;
    }

    /**
     * ReserveMapActivity returns this when no sub point matches the code.
     */
    public MapDetail getMap_detail() {
        return map_detail;
    }

    /**
     * Null when there are no sub points; findShop checks for that before looping.
     */
    public ItemMapSub getItem_map_sub() {
        return item_map_sub;
    }

    public List<Coupons> getCoupons() {
        return coupons;
    }

    /**
     * LotteryCouponActivity reads coupons from it only when it is non-null.
     */
    public CouponList getCoupon_list() {
        return coupon_list;
    }

    public List<Galleries> getGalleries() {
        return galleries;
    }

    public List<Youtube> getYoutube() {
        return youtube;
    }

    /**
     * Posted as "d" in the lottery request.
     */
    public String getEvent_no() {
        return event_no;
    }

    public String getEvent_title() {
        return event_title;
    }

    public String getEvent_date_from() {
        return event_date_from;
    }

    public String getEvent_date_to() {
        return event_date_to;
    }

    public String getPlace() {
        return place;
    }

    public String getAndroid_url() {
        return android_url;
    }

    public String getIphone_url() {
        return iphone_url;
    }

    /**
     * ReserveMapActivity copies the shop's value into the reservation item through
     * setStrong_color.
     */
    public String getStrong_color() {
        return strong_color;
    }

    /**
     * Copied from the matching MapDetail into the reservation item.
     */
    public String getShop_no() {
        return shop_no;
    }

    public String getShop_name() {
        return shop_name;
    }

    /**
     * ReserveMapActivity builds its reservation item through these setters, starting with the
     * shop's cd.
     */
    public void setCd(String cd) {
        this.cd = cd;
    }

    /**
     * ReserveMapActivity sets "17" here before handing the item to the top screen's routing.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setContents_type(String contents_type) {
        this.contents_type = contents_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBg_color(String bg_color) {
        this.bg_color = bg_color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Values set here later go through Color.parseColor on the opened screen, so they must be
     * color strings.
     */
    public void setTitle_bg_color(String title_bg_color) {
        this.title_bg_color = title_bg_color;
    }

    public void setTitle_color(String title_color) {
        this.title_color = title_color;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setUpd_date(String upd_date) {
        this.upd_date = upd_date;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDetail_rich(String detail_rich) {
        this.detail_rich = detail_rich;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setStrong_color(String strong_color) {
        this.strong_color = strong_color;
    }

    public void setShop_no(String shop_no) {
        this.shop_no = shop_no;
    }

    /**
     * The last of the setters ReserveMapActivity uses; shop number and name come straight from the
     * MapDetail.
     */
    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }
}
