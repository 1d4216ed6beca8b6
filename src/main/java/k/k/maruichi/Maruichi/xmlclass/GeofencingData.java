/*
 * Holds one geofence as four strings: key, latitude, longitude and radius. Each is null when
 * missing from the non-strict element. Setters let code build an entry by hand, and callers parse
 * the numbers themselves.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * ジオフェンス 1 つ (キー、緯度、経度、半径 m)
 */
@Root(name = "geofencing_data", strict = false)
public class GeofencingData implements Serializable {

    //geo_key
    @Element(required = false, name = "geo_key")
    private String geo_key;

    //geo_latitude
    @Element(required = false, name = "geo_latitude")
    private String geo_latitude;

    //geo_longitude
    @Element(required = false, name = "geo_longitude")
    private String geo_longitude;

    //geo_radius
    @Element(required = false, name = "geo_radius")
    private String geo_radius;

    public String getGeo_key() {
        return geo_key;
    }

    /**
     * A string, so users parse it themselves, e.g. Double.parseDouble on "35.0".
     */
    public String getGeo_latitude() {
        return geo_latitude;
    }

    public String getGeo_longitude() {
        return geo_longitude;
    }

    public String getGeo_radius() {
        return geo_radius;
    }

    /**
     * The setters store values as given, without checking that they parse as numbers.
     */
    public void setGeo_key(String geo_key) {
        this.geo_key = geo_key;
    }

    public void setGeo_latitude(String geo_latitude) {
        this.geo_latitude = geo_latitude;
    }

    public void setGeo_longitude(String geo_longitude) {
        this.geo_longitude = geo_longitude;
    }

    public void setGeo_radius(String geo_radius) {
        this.geo_radius = geo_radius;
    }
}
