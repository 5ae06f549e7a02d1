// Stand-in for the analytics SDK (com.analytics.agent), which is not served: events are written
// to the log and sent nowhere.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsAgent {
    public static void onEvent(Context context, String eventId) {
        Log.i("AnalyticsAgent", eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i("AnalyticsAgent", eventId + " " + params);
    }
}
