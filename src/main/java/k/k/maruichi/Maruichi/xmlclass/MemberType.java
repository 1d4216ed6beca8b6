/*
 * Maps a member_type element to five optional strings using Simple XML, each with a plain getter
 * and setter. Values stay raw text, so neither threshold nor upd_date is parsed as a number or a
 * date here.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "member_type", strict = false)
public class MemberType implements Serializable {
    //sub_cd
    @Element(required = false, name = "sub_cd")
    private String sub_cd;

    //type_name
    @Element(required = false, name = "type_name")
    private String type_name;

    //threshold
    @Element(required = false, name = "threshold")
    private String threshold;

    //member_img_url
    @Element(required = false, name = "member_img_url")
    private String member_img_url;

    //upd_date
    @Element(required = false, name = "upd_date")
    private String upd_date;

    public String getUpd_date() {
        return upd_date;
    }

    public void setUpd_date(String upd_date) {
        this.upd_date = upd_date;
    }

    public String getSub_cd() {
        return sub_cd;
    }

    public void setSub_cd(String sub_cd) {
        this.sub_cd = sub_cd;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    /**
     * The threshold is returned as text; a caller that compares it numerically must parse it and
     * handle null.
     */
    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    /**
     * Returned as given in the XML; its URL form is not checked.
     */
    public String getMember_img_url() {
        return member_img_url;
    }

    public void setMember_img_url(String member_img_url) {
        this.member_img_url = member_img_url;
    }
}
