/*
 * Holds one wallet coupon as the server sends it and converts it both ways: parse fills the fields
 * from a JSON object under short keys, and toJson writes the same keys back, so a coupon saved
 * with toJson reads back with the same values through parse. The getters expose these values, and
 * isUsable and isNeverExpire are derived from the type and expiry fields.
 */
package cn.obvalia.talk.model.coupon;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable {
    private long couponId;//优惠券id
    private long uid;//用户id
    private long createTime;//优惠券的创建时间
    private long expireTime;//优惠券过期时间
    private int repeat;
    private int useType;//优惠券类型
    private String quota;//使用限制
    private String remains;//优惠额度
    private String title;//优惠券标题
    private String brief;//优惠券摘要介绍
    private int balance;//优惠券优惠的钱数

    /**
     * Missing keys fall back to the org.json defaults, 0 for numbers and "" for strings. A null
     * object leaves the fields as they are and still returns this, so new Coupon().parse(obj) can
     * be used in one expression.
     */
    public Coupon parse(JSONObject object) {
        if (object == null) {
            return this;
        }

        couponId = object.optLong("coupon");
        uid = object.optLong("uid");
        createTime = object.optLong("ct");
        expireTime = object.optLong("expire");
        repeat = object.optInt("repeat");
        useType = object.optInt("usetp");
        quota = object.optString("quota");
        remains = object.optString("remains");
        title = object.optString("title");
        brief = object.optString("brief");
        balance = object.optInt("balance");

        return this;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("coupon", couponId);
            object.put("uid", uid);
            object.put("ct", createTime);
            object.put("expire", expireTime);
            object.put("repeat", repeat);
            object.put("usetp", useType);
            object.put("quota", quota);
            object.put("remains", remains);
            object.put("title", title);
            object.put("brief", brief);
            object.put("balance", balance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public long getCouponId() {
        return couponId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getQuota() {
        return quota;
    }

    public String getRemains() {
        return remains;
    }

    public String getBrief() {
        return brief;
    }

    /**
     * True only for useType 0 or 1; any other value counts as not usable.
     */
    public boolean isUsable() {
        return useType == 1 || useType == 0;
    }

    /**
     * An expiry of 0 means the coupon never expires, and parse also stores 0 when "expire" is
     * missing.
     */
    public boolean isNeverExpire() {
        return expireTime == 0;
    }

    public int getBalance() {
        return balance;
    }
}
