/*
 * Reads a memberoption element into three optional strings with Simple XML. is_special and is_info
 * can be read and written, while honor_point has only a getter and changes only through parsing.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * When nested in MyMakeApp, this element is read under that field's name, member_option; this root
 * name applies only when the type is the document root.
 */
@Root(name = "memberoption", strict = false)
public class MemberOption implements Serializable {

    //is_special
    @Element(required = false, name = "is_special")
    private String is_special;

    //is_info
    @Element(required = false, name = "is_info")
    private String is_info;

    //honor_point
    @Element(required = false, name = "honor_point")
    private String honor_point;


    public String getIs_special() {
        return is_special;
    }

    public void setIs_special(String is_special) {
        this.is_special = is_special;
    }

    public String getIs_info() {
        return is_info;
    }

    public void setIs_info(String is_info) {
        this.is_info = is_info;
    }

    public String getHonor_point() {
        return honor_point;
    }
}
