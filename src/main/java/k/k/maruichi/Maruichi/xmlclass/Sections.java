/*
 * Binds a sections element whose items children sit inline, with no wrapping element, and offers
 * first-match lookups by code or by type.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 項目のまとまり。項目 (items) が並ぶ。
 */
@Root(name = "sections", strict = false)
public class Sections implements Serializable {

    //items
    @ElementList(inline = true, required = false, name = "items")
    private List<Items> items;

    public List<Items> getItems() {
        return items;
    }

    /**
     * コードの一致する最初の項目、なければ null
     */
    public Items getItemsByCode(String code) {
        return find(code, false);
    }

    /**
     * 種類の一致する最初の項目、なければ null
     */
    public Items getItemsByType(String type) {
        return find(type, true);
    }

    /**
     * Scans in list order and returns the first match, so later duplicates are never reached. A
     * null list or value returns null, and a null item is skipped rather than throwing.
     */
    private Items find(String value, boolean byType) {
        if (items == null || value == null) {
            return null;
        }
        for (Items item : items) {
            if (item != null && value.equals(byType ? item.getType() : item.getCd())) {
                return item;
            }
        }
        return null;
    }
}
