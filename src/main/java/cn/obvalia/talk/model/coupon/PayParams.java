/*
 * Reads a payment parameter string and an order id from a JSON object; missing keys give "" and 0.
 */
package cn.obvalia.talk.model.coupon;

import cn.cydevex.util.Logger;

import org.json.JSONObject;

public class PayParams {
    private String paraStr;
    private long orderId;

    public PayParams parse(JSONObject jsonObject) {
        paraStr = jsonObject.optString("para_str");
        orderId = jsonObject.optLong("order_id");
        return this;
    }

    public String getParaStr() {
        return paraStr;
    }

    public long getOrderId() {
        // Logs the id on every call.
        Logger.info("order_id = " + orderId);
        return orderId;
    }
}
