/*
 * The top of the segment tree: a parse_segments element whose segment_section entries sit inline
 * and are each parsed into a ParseSection, returned as one list that is null when none are
 * present.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "parse_segments", strict = false)
public class ParseSegments implements Serializable {

    //segment_section：パースセクション
    @ElementList(inline = true, required = false, name = "segment_section")
    private List<ParseSection> segment_section;

    //=============================== Getter ===================================

    public List<ParseSection> getSegment_section() {
        return segment_section;
    }
}
