/*
 * Requests the coupons that apply to one trade. The constructor fixes the trade type, amount and
 * payee, and putOffset adds them to the request JSON after the base class's fields. parseItem
 * turns each returned item into a Coupon.
 */
package cn.obvalia.talk.model.coupon;

import cn.obvalia.talk.net.JsonCache;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CouponForTradeRequest extends JsonCache {
    private int tradeType;
    private int amount;
    private int gType;
    private long payee;

    public CouponForTradeRequest(int tradeType, int amount, long payee) {
        this.tradeType = tradeType;
        this.amount = amount;
        // gType starts at 0; to send another value, call setGType before putOffset runs.
        this.gType = 0;
        this.payee = payee;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseCoupon(jsonObject);
    }

    public void setGType(int gType) {
        this.gType = gType;
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject j) {
        super.putOffset(j);

        j.put("tradetp", tradeType);
        j.put("payee", payee);
        j.put("amount", amount);
        j.put("gtype", gType);
    }

    protected Coupon parseCoupon(JSONObject jsonObject) {
        return new Coupon().parse(jsonObject);
    }

    public long getPayee() {
        return payee;
    }

    @Override
    protected String getKey() {
        return "/trade/wallet/coupon/fortrade";
    }

    public int getTradeType() {
        return tradeType;
    }
}
