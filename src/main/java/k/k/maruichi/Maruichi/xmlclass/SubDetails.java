/*
 * Maps a sub_details element to five optional strings, sub_cd, detail, img_url, upd_date and
 * detail_rich, with getters only; Simple XML fills them and leaves absent ones null.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "sub_details", strict = false)
public class SubDetails implements Serializable {

    //コード
    @Element(required = false, name = "sub_cd")
    private String sub_cd;

    //生値
    @Element(required = false, name = "detail")
    private String detail;

    //画像URL
    @Element(required = false, name = "img_url")
    private String img_url;

    //更新日時
    @Element(required = false, name = "upd_date")
    private String upd_date;

    //HTML構文入りコンテンツ
    @Element(required = false, name = "detail_rich")
    private String detail_rich;

    public String getSub_cd() {
        return sub_cd;
    }

    public String getDetail() {
        return detail;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getUpd_date() {
        return upd_date;
    }

    /**
     * Returned exactly as received; any markup inside is not escaped or checked here.
     */
    public String getDetail_rich() {
        return detail_rich;
    }
}
