/*
 * Maps a members element to member data: fourteen optional strings plus a list of UseCoupon
 * entries, all filled by Simple XML and read or replaced through getters and setters. MyMakeApp
 * holds one instance under the element member and can replace it through setMembers. Every value
 * stays the text that was sent; nothing is parsed or validated here.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Although the root is named members, when nested in MyMakeApp the element is read as member, the
 * name on that field.
 */
@Root(name = "members", strict = false)
public class Members implements Serializable {

    //cd
    @Element(required = false, name = "cd")
    private String cd;

    //id
    @Element(required = false, name = "id")
    private String id;

    //name
    @Element(required = false, name = "name")
    private String name;

    //birthday
    @Element(required = false, name = "birthday")
    private String birthday;

    //gender
    @Element(required = false, name = "gender")
    private String gender;

    //point
    @Element(required = false, name = "point")
    private String point;

    //use_coupon
    @ElementList(inline = true, required = false, name = "use_coupon")
    private List<UseCoupon> use_coupon;

    //introduction_cd
    @Element(required = false, name = "introduction_cd")
    private String introduction_cd;

    //address
    @Element(required = false, name = "address")
    private String address;

    //tel
    @Element(required = false, name = "tel")
    private String tel;

    //zipcode
    @Element(required = false, name = "zipcode")
    private String zipcode;

    //address_sub
    @Element(required = false, name = "address_sub")
    private String address_sub;

    //card_number
    @Element(required = false, name = "card_number")
    private String card_number;

    //is_temp
    @Element(required = false, name = "is_temp")
    private String is_temp;

    //is_admin
    @Element(required = false, name = "is_admin")
    private String is_admin;

    public String getCd() {
        return cd;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The birthday is kept as the raw string; its date format is whatever the sender used and is
     * not checked here.
     */
    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The point value is text; any arithmetic on it requires the caller to parse it and to handle
     * null or non-numeric values.
     */
    public String getPoint() {
        return point;
    }

    /**
     * The coupon list is inline, so use_coupon entries sit directly inside members with no wrapper
     * element. It is null when none were sent, and the returned list is the field itself, so
     * changes made to it change this object.
     */
    public List<UseCoupon> getUse_coupon() {
        return use_coupon;
    }

    public String getIntroduction_cd() {
        return introduction_cd;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getAddress_sub() {
        return address_sub;
    }

    public String getCard_number() {
        return card_number;
    }

    /**
     * Flags such as is_temp and is_admin are strings; their meaning depends on the values that
     * callers compare them with.
     */
    public String getIs_temp() {
        return is_temp;
    }

    public String getIs_admin() {
        return is_admin;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    /**
     * Stores the given list reference directly, so later changes to that list also show through
     * getUse_coupon.
     */
    public void setUse_coupon(List<UseCoupon> use_coupon) {
        this.use_coupon = use_coupon;
    }

    public void setIntroduction_cd(String introduction_cd) {
        this.introduction_cd = introduction_cd;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setAddress_sub(String address_sub) {
        this.address_sub = address_sub;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public void setIs_temp(String is_temp) {
        this.is_temp = is_temp;
    }

    public void setIs_admin(String is_admin) {
        this.is_admin = is_admin;
    }
}
