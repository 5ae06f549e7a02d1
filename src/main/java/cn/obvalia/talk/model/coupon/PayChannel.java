/*
 * A payment-channel marker with a single constant.
 */
package cn.obvalia.talk.model.coupon;

public enum PayChannel {
    kWeiXinPayReturn,
}
