/*
 * Holds one segment inside a segment_section: its cd, segment_name and segment_key, all optional
 * strings filled by Simple XML and read through getters only.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Shares the root name segment_list with MemberParseSegmentList; which class is used depends on
 * the type of the list field that holds it, not on this name.
 */
@Root(name = "segment_list", strict = false)
public class ParseSegmentList implements Serializable {

    //セグメントコード
    @Element(required = false, name = "cd")
    private String cd;

    //ユーザが選択するメッセージ名
    @Element(required = false, name = "segment_name")
    private String segment_name;

    //各セグメント値
    @Element(required = false, name = "segment_key")
    private String segment_key;

    //=============================== Getter ===================================

    public String getCd() {
        return cd;
    }

    public String getSegment_key() {
        return segment_key;
    }

    public String getSegment_name() {
        return segment_name;
    }
}
