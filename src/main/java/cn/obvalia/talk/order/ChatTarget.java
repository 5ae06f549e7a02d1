/*
 * Reads the target account from JSON; a null object leaves the field unchanged and still returns
 * this.
 */
package cn.obvalia.talk.order;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 聊天目标
 */
public class ChatTarget implements Serializable {
    private String toAccount;

    public ChatTarget parse(JSONObject jsonObj) {
        if (null != jsonObj) {
            toAccount = jsonObj.optString("To_Account");
        }
        return this;
    }
}
