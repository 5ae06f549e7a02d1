/*
 * Sends an analytics event through AnalyticsAgent; a non-empty tag is also logged and attached as
 * the single "tag" parameter, while a null or empty tag sends the bare event id.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.analytics.agent.AnalyticsAgent;

import java.util.HashMap;

public class EventReporter {
    /**
     * Reused by every tagged call: it is cleared and refilled each time, so it only ever carries
     * the current tag.
     */
    private static HashMap<String, String> extraParams = new HashMap<>();

    public EventReporter() {
    }

    public static void reportEvent(Context context, String eventId, String tag) {
        if(TextUtils.isEmpty(tag)) {
            AnalyticsAgent.onEvent(context, eventId);
        } else {
            Log.i("um_report", tag);
            extraParams.clear();
            extraParams.put("tag", tag);
            AnalyticsAgent.onEvent(context, eventId, extraParams);
        }

    }
}
