/*
 * Channel for the kNetEasy party. At parse time it copies live_push and live_pull out of the
 * decoded data object into fields, and the getters serve the URLs from those fields.
 */
package cn.obvalia.talk.broadcast;

import org.json.JSONObject;

/**
 * 网易云信频道
 */
public class NetEasyChannel extends LiveChannel {
    private String pullUrl;
    private String pushUrl;
    private void parseUrls(JSONObject dataJson) {
        pushUrl = dataJson.optString("live_push");
        pullUrl = dataJson.optString("live_pull");
    }

    @Override
    public String getLivePull() {
        return pullUrl;
    }

    @Override
    public LiveChannel parseFrom(JSONObject channelJson) {
        super.parseFrom(channelJson);
        // When data is null or empty the URL fields stay null, so both getters return null.
        if (data != null && data.length() > 0) {
            parseUrls(data);
        }
        return this;
    }

    @Override
    public String getLivePush() {
        return pushUrl;
    }
}
