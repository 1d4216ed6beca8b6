/*
 * Binds one top_data element: an image address and a top_index string, each null when its element
 * is absent and both left as unparsed text.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * トップ画像 1 枚と、タップで開く項目 (top_index)
 */
@Root(name = "top_data", strict = false)
public class TopData implements Serializable {

    //img_top_url
    @Element(required = false, name = "img_top_url")
    private String img_top_url;

    //top_index
    @Element(required = false, name = "top_index")
    private String top_index;

    public String getImg_top_url() {
        return img_top_url;
    }

    public String getTop_index() {
        return top_index;
    }
}
