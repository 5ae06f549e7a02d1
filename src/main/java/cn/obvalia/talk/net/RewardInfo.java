/*
 * Reads a reward record's uid, counts and display text from JSON. Only cn and accCn can be read
 * from outside.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;

import org.json.JSONObject;

public class RewardInfo implements Serializable {
    private long uid;
    private int cn;
    private int reward;
    private String rewardShow;

    public RewardInfo fromJson(JSONObject object) {
        if (object == null) {
            // Returns null, not this, so chained calls must check the result.
            return null;
        }

        uid = object.optLong("uid");
        cn = object.optInt("cn");
        reward = object.optInt("reward");
        rewardShow = object.optString("reward_show");
        accCn = object.optInt("acccn");

        return this;
    }

    public int getCn() {
        return this.cn;
    }

    public int getAccCn() {
        return this.accCn;
    }

    private int accCn;
}
