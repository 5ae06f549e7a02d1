/*
 * Holds a wallet amount and its reward, stored in hundredths, and reports both as whole yuan.
 */
package cn.obvalia.talk.model.coupon;

import java.io.Serializable;

import org.json.JSONObject;

public class WalletAmount implements Serializable {

    private int amount;
    private int reward;

    public WalletAmount(int amount, int reward) {
        this.amount = amount;
        this.reward = reward;
    }

    public int getAmountYuan() {
        // Divides by 100 and drops the fraction; for example, 1999 gives 19 and 99 gives 0.
        return (int) (amount / 100.0);
    }

    public WalletAmount parse(JSONObject object) {
        amount = object.optInt("amount");
        reward = object.optInt("reward");

        return this;
    }

    public int getRewardYuan() {
        return (int) (reward / 100.0);
    }

}
