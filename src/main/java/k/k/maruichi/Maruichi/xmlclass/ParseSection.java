/*
 * Models one segment_section element: its cd, its section_name, its required and is_once_seg flags
 * as text, and the inline list of ParseSegmentList entries that sit directly inside it. All fields
 * have only getters and are filled by Simple XML, and ParseSegments holds a list of these
 * sections.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "segment_section", strict = false)
public class ParseSection implements Serializable {
    //セグメントセクションコード
    @Element(required = false, name = "cd")
    private String cd;

    //セグメントセクション名
    @Element(required = false, name = "section_name")
    private String section_name;

    //セグメントリスト
    @ElementList(inline = true, required = false, name = "segment_list")
    private List<ParseSegmentList> segment_list;

    //必須フラグ
    @Element(required = false, name = "required")
    private String required;

    //is_once_seg
    @Element(required = false, name = "is_once_seg")
    private String is_once_seg;


    //=============================== Getter ===================================

    public String getCd() {
        return cd;
    }


    public String getSection_name() {
        return section_name;
    }


    public List<ParseSegmentList> getSegment_list() {
        return segment_list;
    }


    /**
     * required is a string, not a boolean; callers interpret its value, and null means the element
     * was absent.
     */
    public String getRequired() {
        return required;
    }

    public String getIs_once_seg() {
        return is_once_seg;
    }

}
