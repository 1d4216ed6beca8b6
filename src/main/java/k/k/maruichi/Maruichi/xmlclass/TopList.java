/*
 * Binds a top_list element whose top_data children appear inline and are collected into a list.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * トップ画像の一覧
 */
@Root(name = "top_list", strict = false)
public class TopList implements Serializable {

    //top_data
    @ElementList(inline = true, required = false, name = "top_data")
    private List<TopData> top_data;

    public List<TopData> getTop_data() {
        return top_data;
    }

    /**
     * Returns 0 rather than failing when no top_data was read and the list is therefore null.
     */
    public int size() {
        return top_data == null ? 0 : top_data.size();
    }
}
