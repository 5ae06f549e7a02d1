/*
 * Holds the settings for one log type (strategy, net control, rate, save and report sizes, report
 * delay) and picks the right one for a given type. parse and toJson use the same seven JSON keys,
 * so a config written by toJson can be read back by parse. select looks for an entry with a
 * matching logType. If none matches, it falls back to a logType 0 entry or the built-in DEFAULT
 * and works on a copy, so the fallback object is never changed.
 */
package cn.cydevex.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogConfig {
    private int logType = 0;
    private int strategy = 0;
    private int netControl = 2;
    private int rate = 100;
    /**
     * saveSize is 5,242,880 bytes and reportSize is 307,200 bytes. reportDelay is 86,400, which is
     * one day if counted in seconds.
     */
    private int saveSize = 5 * 1024 * 1024;
    private int reportSize = 300 * 1024;
    private int reportDelay = 24 * 3600;

    /**
     * Returned as-is when the list is null or empty, so in that case the type overrides in select
     * do not apply (type 1 keeps rate 100).
     */
    private static LogConfig DEFAULT = new LogConfig();

    public static LogConfig select(List<LogConfig> configs, int type) {
        if (configs == null || configs.size() == 0)
            return DEFAULT;
        LogConfig config = DEFAULT;
        LogConfig out = null;
        // The first exact match wins. A logType 0 entry seen before that match becomes the
        // fallback, and a later logType 0 entry replaces an earlier one.
        for(LogConfig item : configs) {
            if (type == item.logType) {
                out = item;
                break;
            }
            if (item.logType == 0) // default
                config = item;
        }
        if (out != null)
            return out;
        // Types 1, 2 and 3 have fields overwritten on a copy of the chosen fallback object.
        config = copyOf(config);
        // Example: list [{logType 0, rate 50, strategy 0}] and type 2 give a copy with rate 50 and
        // strategy 2. Any type other than 1 to 3 gets an unchanged copy.
        switch (type) {
            case 1:
                config.rate = 10;
                return config;
            case 2:
                config.strategy = 2;
                return config;
            case 3:
                config.rate = 100;
                config.strategy = 1;
                return config;
        }
        return config;
    }

    private static LogConfig copyOf(LogConfig src) {
        LogConfig c = new LogConfig();
        c.logType = src.logType;
        c.strategy = src.strategy;
        c.netControl = src.netControl;
        c.rate = src.rate;
        c.saveSize = src.saveSize;
        c.reportSize = src.reportSize;
        c.reportDelay = src.reportDelay;
        return c;
    }

    /**
     * logtype, strategy, netcontrol and rate are required, and getInt throws JSONException if one
     * is missing. The three size and delay keys are optional and keep the field initializers when
     * absent.
     */
    public static LogConfig parse(JSONObject json) throws JSONException {
        LogConfig config = new LogConfig();
        config.logType = json.getInt("logtype");
        config.strategy = json.getInt("strategy");
        config.netControl = json.getInt("netcontrol");
        config.rate = json.getInt("rate");
        config.saveSize = json.optInt("savesize", config.saveSize);
        config.reportSize = json.optInt("reportsize", config.reportSize);
        config.reportDelay = json.optInt("reportdelay", config.reportDelay);

        return config;
    }

    public static List<LogConfig> parseList(JSONArray array) {
        List<LogConfig> out = new ArrayList<LogConfig>();
        if (array != null) {
            int len = array.length();
            try {
                // One bad entry stops the loop. Entries parsed before it are kept, and it and
                // every later entry are dropped.
                for (int i = 0;i < len;i++) {
                    out.add(parse(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("LogConfig", e.getMessage());
            }
        }
        return out;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("logtype", logType);
            json.put("strategy", strategy);
            json.put("netcontrol", netControl);
            json.put("rate", rate);
            json.put("savesize", saveSize);
            json.put("reportsize", reportSize);
            json.put("reportdelay", reportDelay);
        } catch (JSONException e) {
            Log.e("LogConfig", e.getMessage());
        }
        return json;
    }

    public int getStrategy() {
        return strategy;
    }

    public int getNetControl() {
        return netControl;
    }

    public int getRate() {
        return rate;
    }

    public int getSaveSize() {
        return saveSize;
    }

    public int getReportSize() {
        return reportSize;
    }

    public int getReportDelay() {
        return reportDelay;
    }

    public String toString() {
        return toJson().toString();
    }
}
