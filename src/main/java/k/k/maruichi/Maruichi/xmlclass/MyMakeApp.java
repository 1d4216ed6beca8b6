/*
 * Models the root mymakeapp XML response. Simple XML fills dozens of optional string fields and
 * nested objects such as Members, MemberOption, Items, MemberType, PossessionList and Messages,
 * leaves each missing element null, and skips unknown elements because strict is false. Most
 * members are plain getters; setMembers and setMemberOption are the only setters, and they let
 * callers swap member data after parsing. getSpecifiedItems walks the parsed Items tree two
 * section levels deep and returns the first Items that a Sections object gives back for a code.
 * Every field is null on a new instance, so lookups only find something after parsing.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root name must match the response's top element, and strict = false keeps elements added by
 * the server from breaking the parse.
 */
@Root(name = "mymakeapp", strict = false)
public class MyMakeApp implements Serializable {

    //result
    @Element(required = false, name = "result")
    private String result;

    //url
    @Element(required = false, name = "url")
    private String url;

    //shop_no
    @Element(required = false, name = "shop_no")
    private String shop_no;

    //shop_name
    @Element(required = false, name = "shop_name")
    private String shop_name;

    //member
    @Element(required = false, name = "member")
    private Members member;

    //member_option
    @Element(required = false, name = "member_option")
    private MemberOption member_option;

    //items
    @Element(required = false, name = "items")
    private Items items;

    //geofencing_list
    @Element(required = false, name = "geofencing_list")
    private GeofencingList geofencing_list;

    //bluetus
    @Element(required = false, name = "bluetus")
    private BluetusParams bluetus_params;

    //is_bluetus
    @Element(required = false, name = "is_bluetus")
    private String is_bluetus;

    //no_reception_bluetus_msg
    @Element(required = false, name = "no_reception_bluetus_msg")
    private String no_reception_bluetus_msg;

    //wait_status
    @Element(required = false, name = "wait_status")
    private String wait_status;

    //msg_none
    @Element(required = false, name = "msg_none")
    private String msg_none;

    //msg_wait
    @Element(required = false, name = "msg_wait")
    private String msg_wait;

    //msg_guide
    @Element(required = false, name = "msg_guide")
    private String msg_guide;

    //msg_after
    @Element(required = false, name = "msg_after")
    private String msg_after;

    //msg_notice
    @Element(required = false, name = "msg_notice")
    private String msg_notice;

    //is_24
    @Element(required = false, name = "is_24")
    private String is_24;

    //opening
    @Element(required = false, name = "opening")
    private String opening;

    /**
     * closing pairs with opening, and both are kept as raw text, so their time format is set by
     * the sender and read by the caller.
     */
    @Element(required = false, name = "closing")
    private String closing;

    //possible_count
    @Element(required = false, name = "possible_count")
    private String possible_count;

    //wait_group_count
    @Element(required = false, name = "wait_group_count")
    private String wait_group_count;

    //wait_time
    @Element(required = false, name = "wait_time")
    private String wait_time;

    //my_turn
    @Element(required = false, name = "my_turn")
    private String my_turn;

    //my_wait_time
    @Element(required = false, name = "my_wait_time")
    private String my_wait_time;

    //location_device_type
    @Element(required = false, name = "location_device_type")
    private String location_device_type;

    //coupon_change_type
    @Element(required = false, name = "coupon_change_type")
    private String coupon_change_type;

    //coupon_used_type
    @Element(required = false, name = "coupon_used_type")
    private String coupon_used_type;

    //member_type
    @Element(required = false, name = "member_type")
    private MemberType member_type;

    //member_parse_segment
    @Element(required = false, name = "member_parse_segment")
    private MemberParseSegment member_parse_segment;

    //page_index
    @Element(required = false, name = "page_index")
    private String page_index;

    //android_url
    @Element(required = false, name = "android_url")
    private String android_url;

    //iphone_url
    @Element(required = false, name = "iphone_url")
    private String iphone_url;

    //member_introduction
    @Element(required = false, name = "member_introduction")
    private MemberIntroduction member_introduction;

    //use_flg
    @Element(required = false, name = "use_flg")
    private String use_flg;

    //lot_possible
    @Element(required = false, name = "lot_possible")
    private String lot_possible;

    //possession_list
    @Element(required = false, name = "possession_list")
    private PossessionList possession_list;

    //coupon_cd
    @Element(required = false, name = "coupon_cd")
    private String coupon_cd;

    //possession_cd
    @Element(required = false, name = "possession_cd")
    private String possession_cd;

    //introduction_cd
    @Element(required = false, name = "introduction_cd")
    private String introduction_cd;

    //nouse_member_mail
    @Element(required = false, name = "nouse_member_mail")
    private String nouse_member_mail;

    //acquire_multiple_points_for_bluetooth
    @Element(required = false, name = "acquire_multiple_points_for_bluetooth")
    private String acquire_multiple_points_for_bluetooth;

    //map_navi
    @Element(required = false, name = "map_navi")
    private String map_navi;

    //googlemap_api_key
    @Element(required = false, name = "googlemap_api_key")
    private String googlemap_api_key;

    //use_csdelight
    @Element(required = false, name = "use_csdelight")
    private String use_csdelight;

    //use_lot_point
    @Element(required = false, name = "use_lot_point")
    private String use_lot_point;

    //use_member_auth
    @Element(required = false, name = "use_member_auth")
    private String use_member_auth;

    //use_top_member_card
    @Element(required = false, name = "use_top_member_card")
    private String use_top_member_card;

    //メンテナンス状態
    @Element(required = false, name = "maintenance")
    private String maintenance;

    //メンテナンス表示メッセージ
    @Element(required = false, name = "maintenance_msg")
    private String maintenance_msg;

    //latitude
    @Element(required = false, name = "latitude")
    private String latitude;

    //longitude
    @Element(required = false, name = "longitude")
    private String longitude;

    //region
    @Element(required = false, name = "region")
    private String region;

    //messages
    @Element(required = false, name = "messages")
    private Messages messages;

    /**
     * The maintenance state is returned as text; callers decide which values mean maintenance, and
     * null means the element was absent.
     */
    public String getMaintenance() {
        return maintenance;
    }

    public String getMaintenance_msg() {
        return maintenance_msg;
    }

    /**
     * Latitude and longitude arrive as strings; converting them to numbers is left to the caller,
     * which must also handle null.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getRegion() {
        return region;
    }

    /**
     * This is the top of the Items tree that getSpecifiedItems searches; it is null when the
     * response had no items element.
     */
    public Items getItems() {
        return items;
    }

    public Members getMember() {
        return member;
    }

    /**
     * Read from the element member_option; the root name memberoption on that class is not used
     * for this nested field.
     */
    public MemberOption getMember_option() {
        return member_option;
    }

    public MemberType getMember_type() {
        return member_type;
    }

    /**
     * Device and coupon type settings are strings, and callers choose behaviour by comparing their
     * text.
     */
    public String getCoupon_change_type() {
        return coupon_change_type;
    }

    public String getCoupon_used_type() {
        return coupon_used_type;
    }

    public String getLocation_device_type() {
        return location_device_type;
    }

    /**
     * Read from the element named bluetus; the field name bluetus_params differs from the XML
     * name.
     */
    public BluetusParams getBluetus_params() {
        return bluetus_params;
    }

    public MemberParseSegment getMember_parse_segment() {
        return member_parse_segment;
    }

    public String getPage_index() {
        return page_index;
    }

    /**
     * android_url and iphone_url are both returned as given; nothing here picks one of them by
     * platform.
     */
    public String getAndroid_url() {
        return android_url;
    }

    public String getIphone_url() {
        return iphone_url;
    }

    public GeofencingList getGeofencing_list() {
        return geofencing_list;
    }

    public String getUrl() {
        return url;
    }

    public String getResult() {
        return result;
    }

    public String getShop_no() {
        return shop_no;
    }

    public String getShop_name() {
        return shop_name;
    }

    /**
     * is_bluetus and similar flags are text, not booleans, and null means the element was absent.
     */
    public String getIs_bluetus() {
        return is_bluetus;
    }

    public String getNo_reception_bluetus_msg() {
        return no_reception_bluetus_msg;
    }

    public String getWait_status() {
        return wait_status;
    }

    public String getMsg_wait() {
        return msg_wait;
    }

    public String getMsg_none() {
        return msg_none;
    }

    public String getMsg_guide() {
        return msg_guide;
    }

    public String getMsg_after() {
        return msg_after;
    }

    public String getMsg_notice() {
        return msg_notice;
    }

    public String getIs_24() {
        return is_24;
    }

    public String getOpening() {
        return opening;
    }

    public String getClosing() {
        return closing;
    }

    /**
     * Counts and wait figures such as wait_group_count and my_turn are strings, so numeric use
     * requires parsing and a null check.
     */
    public String getPossible_count() {
        return possible_count;
    }

    public String getWait_group_count() {
        return wait_group_count;
    }

    public String getWait_time() {
        return wait_time;
    }

    public String getMy_turn() {
        return my_turn;
    }

    public String getMy_wait_time() {
        return my_wait_time;
    }

    /**
     * Null when the response lacks member_introduction; the point fields inside it are text as
     * well.
     */
    public MemberIntroduction getMember_introduction() {
        return member_introduction;
    }

    public String getUse_flg() {
        return use_flg;
    }

    public String getLot_possible() {
        return lot_possible;
    }

    /**
     * The owned coupons; PossessionList provides lookup by code and a count that skips null
     * entries.
     */
    public PossessionList getPossession_list() {
        return possession_list;
    }

    public String getCoupon_cd() {
        return coupon_cd;
    }

    public String getPossession_cd() {
        return possession_cd;
    }

    public String getIntroduction_cd() {
        return introduction_cd;
    }

    public String getNouse_member_mail() {
        return nouse_member_mail;
    }

    /**
     * Like the use_ flags, this value is returned as the raw string.
     */
    public String getAcquire_multiple_points_for_bluetooth() {
        return acquire_multiple_points_for_bluetooth;
    }

    public String getMap_navi() {
        return map_navi;
    }

    public String getGooglemap_api_key() {
        return googlemap_api_key;
    }

    public String getUse_csdelight() {
        return use_csdelight;
    }

    public String getUse_lot_point() {
        return use_lot_point;
    }

    public String getUse_member_auth() {
        return use_member_auth;
    }

    public String getUse_top_member_card() {
        return use_top_member_card;
    }

    /**
     * Leads to the member_delete messages through Messages and MemberDelete, and any link in that
     * chain may be null.
     */
    public Messages getMessages() {
        return messages;
    }

    /**
     * メンバーをセット
     */
    public void setMembers(Members member)
    {
        // Replaces the parsed member object by storing the reference directly, so passing null
        // clears it.
        this.member = member;
    }

    /**
     * メンバー情報をセット
     */
    public void setMemberOption(MemberOption memberoption)
    {
        // Works the same way for member_option; the stored reference is shared with the caller.
        this.member_option = memberoption;
    }

    /**
     * 条件値の入っているアイテムリストを取得
     */
    public Items getSpecifiedItems(String code)
    {
        //もし選択肢が入っていたら ==========================================================
        if (this.getItems() == null || this.getItems().getSections() == null) {
            // There is nothing to search when the items element is missing or has no sections, so
            // the lookup returns null without asking any section.
            return null;
        }

        // First level: each top-level section is asked for the code, and the order of the list
        // decides which match wins when several sections could match.
        for (Sections sections : this.getItems().getSections()) {
            if (sections == null) {
                // Null entries in the parsed list are skipped instead of being dereferenced.
                continue;
            }

            //選択値が含まれるItemsを取得
            Items tmp_items = sections.getItemsByCode(code);

            if (tmp_items != null) {
                // The first non-null answer ends the search, so a match at this level takes
                // precedence over anything in that section's sub-items.
                return tmp_items;
            }

            //サブがある場合はそのセクションに対しても ============================================
            if (sections.getItems() == null || sections.getItems().size() <= 0) {
                // A section with a null or empty item list has no nested sections to search, so
                // the next top-level section is tried.
                continue;
            }

            // Second level: the sections of each item in this section are searched the same way;
            // deeper levels are not visited, so a code present only three levels down yields null.
            for (Items items : sections.getItems()) {
                if (items == null) {
                    continue;
                }

                if (items.getSections() == null) {
                    // Items without sections are skipped, because only their sections can hold a
                    // match.
                    continue;
                }

                for (Sections sub_sections : items.getSections()) {
                    if (sub_sections == null) {
                        continue;
                    }

                    //選択値が含まれるItemsを取得
                    tmp_items = sub_sections.getItemsByCode(code);

                    if (tmp_items != null) {
                        // Returns at the first nested match, so the remaining items and later
                        // top-level sections are not checked.
                        return tmp_items;
                    }
                }
            }
        }


        // Example: with top sections A and B, where A has no match but an item of A holds
        // sub-section C that matches, C's result is returned before B is asked; if nothing
        // matches, the result is null.
        return null;
    }
}
