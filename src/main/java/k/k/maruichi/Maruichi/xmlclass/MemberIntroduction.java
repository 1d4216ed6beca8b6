/*
 * Holds the settings of a member_introduction element as eight optional strings that Simple XML
 * fills by element name. Getters and setters only read and write these fields, so no value is
 * parsed, converted or checked here. A missing element leaves its field null, and strict = false
 * lets extra elements pass without failing the parse.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root name matches the element name member_introduction, the same name MyMakeApp uses for its
 * field of this type.
 */
@Root(name = "member_introduction", strict = false)
public class MemberIntroduction implements Serializable {

    //cd
    @Element(required = false, name = "cd")
    private String cd;

    //title_bg_color
    @Element(required = false, name = "title_bg_color")
    private String title_bg_color;

    //title_color
    @Element(required = false, name = "title_color")
    private String title_color;

    //use_introduction
    @Element(required = false, name = "use_introduction")
    private String use_introduction;

    //introducer_point
    @Element(required = false, name = "introducer_point")
    private String introducer_point;

    //guest_point
    @Element(required = false, name = "guest_point")
    private String guest_point;

    //introduction_title
    @Element(required = false, name = "introduction_title")
    private String introduction_title;

    //introduction_detail
    @Element(required = false, name = "introduction_detail")
    private String introduction_detail;


    public String getCd() {
        return cd;
    }

    public String getTitle_bg_color() {
        return title_bg_color;
    }

    public String getTitle_color() {
        return title_color;
    }

    /**
     * The flag is kept as text, not a boolean, so its meaning depends on the string that callers
     * compare it with.
     */
    public String getUse_introduction() {
        return use_introduction;
    }

    /**
     * Point values arrive as raw text; callers must parse them and handle null or non-numeric
     * input themselves.
     */
    public String getIntroducer_point() {
        return introducer_point;
    }

    public String getGuest_point() {
        return guest_point;
    }

    public String getIntroduction_title() {
        return introduction_title;
    }

    public String getIntroduction_detail() {
        return introduction_detail;
    }

    /**
     * Setters let code build or change an instance without XML, and they store whatever they are
     * given without validation.
     */
    public void setCd(String cd) {
        this.cd = cd;
    }

    public void setTitle_bg_color(String title_bg_color) {
        this.title_bg_color = title_bg_color;
    }

    public void setTitle_color(String title_color) {
        this.title_color = title_color;
    }

    public void setUse_introduction(String use_introduction) {
        this.use_introduction = use_introduction;
    }

    public void setIntroducer_point(String introducer_point) {
        this.introducer_point = introducer_point;
    }

    public void setGuest_point(String guest_point) {
        this.guest_point = guest_point;
    }

    public void setIntroduction_title(String introduction_title) {
        this.introduction_title = introduction_title;
    }

    public void setIntroduction_detail(String introduction_detail) {
        this.introduction_detail = introduction_detail;
    }
}
