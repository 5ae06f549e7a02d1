/*
 * Requests the wallet's coupon list for one coupon type. putOffset adds the type as "ctype" after
 * the base class's fields, and parseItem turns each returned item into a Coupon.
 */
package cn.obvalia.talk.model.coupon;

import cn.obvalia.talk.net.JsonCache;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CouponListRequest extends JsonCache {
    private int couponType;

    public CouponListRequest(int couponType) {
        this.couponType = couponType;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseCoupon(jsonObject);
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject j) {
        // The base fields are written first, so a base field also named "ctype" would be replaced
        // by the value put below.
        super.putOffset(j);

        j.put("ctype", couponType);
    }

    protected Coupon parseCoupon(JSONObject jsonObject) {
        return new Coupon().parse(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/trade/wallet/coupon";
    }
}
