/*
 * Holds the coupons of a possession_list element and supports finding one by coupon code and
 * counting the entries. Both methods skip null coupons and coupons with a null code, so they agree
 * on which entries exist.
 */
package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "possession_list", strict = false)
public class PossessionList implements Serializable
{
    //クーポンリスト
    @ElementList(inline = true, required = false, name = "coupon")
    private List<Coupon> coupon;

    public List<Coupon> getCoupon()
    {
        return coupon;
    }


    /**
     * クーポンコードからクーポンを取得する
     * @param coupon_cd クーポンコード
     * @return　クーポンオブジェクト
     */
    public Coupon getCouponByCode(String coupon_cd)
    {
        // The null check on the list sits in the loop condition, so a missing list returns null at
        // once; the first equal code wins, and a null argument never matches.
        for (int i = 0; coupon != null && i < coupon.size(); i++) {
            if (coupon.get(i) == null || coupon.get(i).getCoupon_cd() == null) {
                continue;
            }

            if (coupon.get(i).getCoupon_cd().equals(coupon_cd)) {

                return coupon.get(i);
            }
        }

        return null;
    }

    public Integer getCouponSize()
    {
        // Counts only entries that have a code: for the list [A, null, B with a null code] the
        // result is 1.
        int size = 0;

        for (int i = 0; coupon != null && i < coupon.size(); i++) {
            if (coupon.get(i) == null || coupon.get(i).getCoupon_cd() == null) {
                continue;
            } else {
                size++;
            }
        }

        return size;
    }
}
