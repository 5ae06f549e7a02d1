/*
 * Reads the user's phone number and remark from JSON. Missing keys give empty strings, and a null
 * object leaves both fields null.
 */
package cn.obvalia.talk.order;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 订单用户
 */
public class OrderUser implements Serializable {
    private String tel;
    private String remark;

    public OrderUser parse(JSONObject jsonObj) {
        if (null != jsonObj) {
            tel = jsonObj.optString("UserTel");
            remark = jsonObj.optString("UserRemark");
        }
        return this;
    }

    public String getTel() {
        return tel;
    }
}
