/*
 * Maps one "coupon" element. strict = false skips unknown elements, and each field is null when
 * its element is absent. LotteryCouponActivity matches coupon_cd against a lottery reply and saves
 * that coupon's image using img_url and upd_date.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 抽選クーポン (coupon_cd は数字)。is_use が "1" なら使用済み。
 */
@Root(name = "coupon", strict = false)
public class Coupon implements Serializable {

    //coupon_cd
    @Element(required = false, name = "coupon_cd")
    private String coupon_cd;

    //possession_cd
    @Element(required = false, name = "possession_cd")
    private String possession_cd;

    //is_use
    @Element(required = false, name = "is_use")
    private String is_use;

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

    /**
     * Compared with String.equals to the reply's coupon_cd, so "012" and "12" do not match.
     */
    public String getCoupon_cd() {
        return coupon_cd;
    }

    public String getPossession_cd() {
        return possession_cd;
    }

    public String getIs_use() {
        return is_use;
    }

    /**
     * FileManager.getImageFileName also derives the local file name from this URL.
     */
    public String getImg_url() {
        return img_url;
    }

    /**
     * Passed to UpdateImages together with the URL and file name.
     */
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
