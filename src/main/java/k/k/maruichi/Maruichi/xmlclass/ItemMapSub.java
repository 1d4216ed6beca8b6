/*
 * Holds the inline map_sub elements of item_map_sub; the list is null when there are none.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 地図のサブ地点の一覧
 */
@Root(name = "item_map_sub", strict = false)
public class ItemMapSub implements Serializable {

    //map_sub
    @ElementList(inline = true, required = false, name = "map_sub")
    private List<MapSubs> map_sub;

    public List<MapSubs> getMap_sub() {
        return map_sub;
    }

    /**
     * Returns the same list as getMap_sub; ReserveMapActivity loops over it to find a shop by cd.
     */
    public List<MapSubs> getMapSubs() {
        return map_sub;
    }
}
