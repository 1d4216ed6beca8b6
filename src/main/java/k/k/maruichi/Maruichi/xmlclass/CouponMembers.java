package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * 会員向けクーポン (読む要素はまだない)
 */
@Root(name = "coupon_members", strict = false)
public class CouponMembers implements Serializable {
}
