/*
 * Compared against EnumHolder values in AvailableCouponFragment, which reloads its coupons on
 * kCouponExchangeSuccess.
 */
package cn.obvalia.talk.ui.my.coupon;

public enum CouponEvent {
    kCouponExchangeSuccess
}
