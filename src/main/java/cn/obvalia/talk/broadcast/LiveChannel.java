/*
 * Describes a live streaming channel parsed from JSON: a platform party, a version string and a
 * nested data object holding push and pull URLs. The static parse picks NetEasyChannel for
 * kNetEasy and the base class otherwise, then calls parseFrom. parseFrom decodes the data field,
 * which arrives as a JSON string, into a JSONObject that the URL getters read.
 */
package cn.obvalia.talk.broadcast;

import cn.cydevex.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道基类
 */
public class LiveChannel implements Serializable {
    private Party party;
    protected JSONObject data;
    private String version;

    protected LiveChannel() {

    }

    public String getLivePull() {
        return data == null ? null : data.optString("live_pull");
    }

    /**
     * Null input gives null. For the base class an unknown party also gives null, because
     * parseFrom returns null for kUnKnown.
     */
    public static LiveChannel parse(JSONObject channelJson) {
        if (null != channelJson) {
            Party party = Party.fromValue(channelJson.optInt("party"));
            LiveChannel channel;
            if (party == Party.kNetEasy) {
                channel = new NetEasyChannel().parseFrom(channelJson);
            } else {
                channel = new LiveChannel().parseFrom(channelJson);
            }
            return channel;
        } else {
            return null;
        }
    }

    public LiveChannel parseFrom(JSONObject channelJson) {
        party =Party.fromValue(channelJson.optInt("party"));
        version =  channelJson.optString("ver");

        // data is only decoded while still null, so calling parseFrom again on the same object
        // keeps the first data. A decode failure is logged and leaves data null, and the URL
        // getters then return null.
        if (data == null) {
            String dataString = channelJson.optString("data");
            if (dataString != null) {
                try {
                    data =  new JSONObject(dataString);
                } catch (JSONException e) {
                    Logger.error("error parse channel");
                }
            }
        }

        // Any party value other than 1 makes the base parse return null instead of the channel.
        return party == Party.kUnKnown ? null : this;
    }

    /**
     * 直播频道平台
     */
    public enum Party {
        kUnKnown(0),
        /**
         * 网易云信
         */
        kNetEasy(1);

        int value;
        Party(int value) {
            this.value = value;
        }

        /**
         * Only 1 maps to kNetEasy; every other value, including the 0 that optInt gives for a
         * missing key, maps to kUnKnown.
         */
        public static Party fromValue(int value) {
            switch (value) {
                case 1: {
                    return kNetEasy;
                }
                default:
                    return kUnKnown;
            }
        }
    }

    public String getLivePush() {
        return data == null ? null : data.optString("live_push");
    }
}
