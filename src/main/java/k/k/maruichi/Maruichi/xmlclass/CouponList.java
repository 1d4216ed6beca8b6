package k.k.maruichi.Maruichi.xmlclass;

import org.simpleframework.xml.Root;

/**
 * 抽選クーポンの一覧。中身は PossessionList と同じ。
 */
@Root(name = "coupon_list", strict = false)
public class CouponList extends PossessionList {
}
