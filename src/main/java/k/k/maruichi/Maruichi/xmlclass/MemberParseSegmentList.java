/*
 * Holds the single optional segment_key text of one segment_list entry, read by Simple XML into a
 * string field with a plain getter and setter.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "segment_list", strict = false)
public class MemberParseSegmentList implements Serializable {
    //segment_key
    @Element(required = false, name = "segment_key")
    private String segment_key;

    public String getSegment_key() {
        return segment_key;
    }

    public void setSegment_key(String segment_key) {
        this.segment_key = segment_key;
    }
}
