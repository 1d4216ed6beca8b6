/*
 * Wraps the inline geofencing_data elements. The list stays null until parsing or
 * setGeofencing_data fills it.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * ジオフェンスの一覧
 */
@Root(name = "geofencing_list", strict = false)
public class GeofencingList implements Serializable {

    //geofencing_data
    @ElementList(inline = true, required = false, name = "geofencing_data")
    private List<GeofencingData> geofencing_data;

    /**
     * May return null; size() is the null-tolerant way to count.
     */
    public List<GeofencingData> getGeofencing_data() {
        return geofencing_data;
    }

    /**
     * 1 件追加する
     */
    public void setGeofencing_data(GeofencingData data) {
        // Creates the list on first add, so adding works even when parsing found no entries.
        if (geofencing_data == null) {
            geofencing_data = new ArrayList<>();
        }
        geofencing_data.add(data);
    }

    /**
     * A null list counts as empty and gives 0.
     */
    public int size() {
        return geofencing_data == null ? 0 : geofencing_data.size();
    }
}
