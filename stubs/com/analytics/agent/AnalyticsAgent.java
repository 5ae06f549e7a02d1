// Stand-in for the analytics SDK (com.analytics.agent), which is not served: events are written
// to the log and sent nowhere. The app's obfuscated com.f.a.b_2 (session start and pause, the
// scenario type) is this same SDK, so its callers point here too.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsAgent {
    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.i("AnalyticsAgent", "scenario " + type);
    }

    public static void onResume(Context context) {
        Log.i("AnalyticsAgent", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("AnalyticsAgent", "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i("AnalyticsAgent", eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i("AnalyticsAgent", eventId + " " + params);
    }
}
