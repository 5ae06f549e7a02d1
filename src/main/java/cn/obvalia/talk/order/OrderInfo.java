/*
 * Holds one order parsed from a server JSON object, with its user and expert parts parsed into
 * OrderUser and ChatTarget. It exposes the order id, submit time, user and remaining time.
 */
package cn.obvalia.talk.order;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 订单信息
 */
public class OrderInfo implements Serializable {
    private String orderId;

    private long goodsId;
    private long goodsNum;
    private long totalFee;
    private int orderState;
    private int platform;
    private int scoreTeacher;
    private int duration;
    private int totalTime;
    private long submitTime;
    private long payTime;
    private long stateChangeTime;

    private OrderUser user;
    private ChatTarget expert;
    private String refundReason;
    private String comment;

    public OrderInfo parse(JSONObject jsonObj) {
        if (null != jsonObj) {
            // Missing string keys become empty strings and missing numeric keys become 0, because
            // the opt getters are used without defaults.
            orderId = jsonObj.optString("OrderId");
            refundReason = jsonObj.optString("RefundReason");
            comment = jsonObj.optString("Comment");

            goodsId = jsonObj.optLong("GoodsId");
            goodsNum = jsonObj.optLong("GoodsNum");
            totalFee = jsonObj.optLong("TotalFee");

            orderState = jsonObj.optInt("OrderState");
            platform = jsonObj.optInt("Platform");
            scoreTeacher = jsonObj.optInt("ScoreTeacher");
            duration = jsonObj.optInt("Duration");
            totalTime = jsonObj.optInt("TotalTime");

            submitTime = jsonObj.optLong("SubmitTime");
            payTime = jsonObj.optLong("PayTime");
            stateChangeTime = jsonObj.optLong("StateChangeTime");

            // Both parts are created whenever the order object is non-null; a missing sub-object
            // yields an instance with null fields.
            user = new OrderUser().parse(jsonObj.optJSONObject("UserInfo"));
            expert = new ChatTarget().parse(jsonObj.optJSONObject("ExpertInfo"));
        }
        return this;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    @SuppressWarnings("unused")
    public int getRemainingTime() {
        // The difference of the two parsed values; for example, TotalTime 600 and Duration 150
        // give 450. Both default to 0 when absent.
        return totalTime - duration;
    }

    public OrderUser getUser() {
        return user;
    }
}
