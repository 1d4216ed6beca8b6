package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * ポイント交換クーポン (読む要素はまだない)
 */
@Root(name = "coupon_changes", strict = false)
public class CouponChanges implements Serializable {
}
