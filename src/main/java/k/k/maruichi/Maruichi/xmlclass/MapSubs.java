/*
 * Binds one map_sub XML element: the sub point's codes, display text and coordinates, plus an
 * optional nested map_detail that is parsed into a MapDetail. Missing elements leave their fields
 * null, and unknown ones are skipped.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 地図のサブ地点。詳細がある地点は map_detail を持つ。
 */
@Root(name = "map_sub", strict = false)
public class MapSubs implements Serializable {

    //sub_cd
    @Element(required = false, name = "sub_cd")
    private String sub_cd;

    //cd
    @Element(required = false, name = "cd")
    private String cd;

    //display_txt
    @Element(required = false, name = "display_txt")
    private String display_txt;

    //latitude
    @Element(required = false, name = "latitude")
    private String latitude;

    //longitude
    @Element(required = false, name = "longitude")
    private String longitude;

    //map_detail
    @Element(required = false, name = "map_detail")
    private MapDetail map_detail;

    public String getSub_cd() {
        return sub_cd;
    }

    public String getCd() {
        return cd;
    }

    public String getDisplay_txt() {
        return display_txt;
    }

    /**
     * Latitude and longitude are kept as strings, so converting them to numbers is the caller's
     * job.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Null when the element has no map_detail child.
     */
    public MapDetail getMap_detail() {
        return map_detail;
    }
}
