/*
 * Groups three optional coupon children of a new_coupons element, coupon_changes, coupon_members
 * and coupon_list, each parsed by Simple XML into its own type and exposed by a getter and setter
 * pair.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the element carry other children without failing the parse, and any of the
 * three fields may be null.
 */
@Root(name = "new_coupons", strict = false)
public class NewCoupons implements Serializable
{
    //coupon_changes
    @Element(required = false, name = "coupon_changes")
    private CouponChanges coupon_changes;

    //coupon_members
    @Element(required = false, name = "coupon_members")
    private CouponMembers coupon_members;

    //coupon_list
    @Element(required = false, name = "coupon_list")
    private CouponList coupon_list;

    /***************** Getter *****************/

    public CouponChanges getCoupon_changes()
    {
        return coupon_changes;
    }

    public void setCoupon_changes(CouponChanges coupon_changes)
    {
        this.coupon_changes = coupon_changes;
    }

    public CouponMembers getCoupon_members()
    {
        return coupon_members;
    }

    public void setCoupon_members(CouponMembers coupon_members)
    {
        this.coupon_members = coupon_members;
    }

    public CouponList getCoupon_list()
    {
        return coupon_list;
    }

    /**
     * Setters store references directly, so an instance can be built or changed without parsing
     * XML.
     */
    public void setCoupon_list(CouponList coupon_list) {
        this.coupon_list = coupon_list;
    }
}
