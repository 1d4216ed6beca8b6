package k.k.maruichi.Maruichi.xmlclass;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * 会員が使用したクーポン (読む要素はまだない)
 */
@Root(name = "use_coupon", strict = false)
public class UseCoupon implements Serializable {
}
