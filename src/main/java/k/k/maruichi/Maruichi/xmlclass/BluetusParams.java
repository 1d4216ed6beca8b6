/*
 * Holds beacon settings from a non-strict "bluetus" element. Each value stays a string and is null
 * when its element is absent.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 店舗のビーコン (BluetUS) の確認条件。timeout は秒。
 */
@Root(name = "bluetus", strict = false)
public class BluetusParams implements Serializable {

    //bluetus_device_id
    @Element(required = false, name = "bluetus_device_id")
    private String bluetus_device_id;

    //bluetus_strength
    @Element(required = false, name = "bluetus_strength")
    private String bluetus_strength;

    //bluetus_timeout
    @Element(required = false, name = "bluetus_timeout")
    private String bluetus_timeout;

    //bluetus_check_count
    @Element(required = false, name = "bluetus_check_count")
    private String bluetus_check_count;

    /**
     * PointActivity compares this with data[0] of each beacon reading.
     */
    public String getBluetus_device_id() {
        return bluetus_device_id;
    }

    public String getBluetus_strength() {
        return bluetus_strength;
    }

    /**
     * PointActivity parses this with Long.parseLong and multiplies it by 1000, so it must be a
     * whole number of seconds.
     */
    public String getBluetus_timeout() {
        return bluetus_timeout;
    }

    public String getBluetus_check_count() {
        return bluetus_check_count;
    }
}
