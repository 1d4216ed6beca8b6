/*
 * Collects the segment_list entries of a member_parse_segment element into a list of
 * MemberParseSegmentList objects, which are written inline with no wrapper element.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "member_parse_segment", strict = false)
public class MemberParseSegment implements Serializable {
    //segment_list
    @ElementList(inline = true, required = false, name = "segment_list")
    private List<MemberParseSegmentList> segment_list;

    /**
     * The getter name differs from the field, but it returns the same list, which is null when no
     * entries were parsed.
     */
    public List<MemberParseSegmentList> getParse_segment() {
        return segment_list;
    }

    public void setSegment_list(List<MemberParseSegmentList> segment_list) {
        this.segment_list = segment_list;
    }
}
