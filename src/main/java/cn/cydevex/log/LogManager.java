/*
 * Process-wide singleton that owns one log channel per type, keeps the server's config list and
 * drives a periodic flush. init must run first: it sets the context, the logs directory and the
 * reporter and restores configs saved in logs/config. After 500 ms it requests fresh configs and
 * starts a flush of every channel every 60 seconds on the main looper. Channels are created lazily
 * with the config selected for their type. Each config response, whether from a config request or
 * an upload, replaces the list, saves it and re-applies it to existing channels, along with the
 * shared globalParams.
 */
package cn.cydevex.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    private static LogManager INSTANCE = new LogManager();
    private File logDir;
    private Map<Integer, LogCache> channels = new HashMap<Integer, LogCache>();
    private Context context;
    /**
     * volatile so that flushes and channel creation on other threads see the list that
     * onConfigReceived replaces.
     */
    private volatile List<LogConfig> configs;
    private LogReporter reporter;
    private Handler handler;
    private Map<String, Object> globalParams = new HashMap<String, Object>();

    /**
     * Wraps the caller's callback so that a successful upload also applies the configs returned
     * with it. The caller is notified first.
     */
    private LogCache.Uploader channelListener = new LogCache.Uploader() {
        @Override
        public void send(int type, List<LogItem> items, final LogReporter.SendCallback callback) {
            reporter.reportLogs(type, items, new LogReporter.SendCallback() {
                @Override
                public void onError(String error) {
                    if (callback != null)
                        callback.onError(error);
                }

                @Override
                public void onSuccess(List<LogConfig> configs, Map<String, Object> params) {
                    if (callback != null)
                        callback.onSuccess(configs, params);
                    onConfigReceived(configs, params);
                }
            });
        }
    };

    /**
     * params holds clientip only when the server sent a non-empty one; otherwise the last known
     * localip is kept. An empty config list makes select return the built-in default for every
     * channel.
     */
    private void onConfigReceived(List<LogConfig> configs, Map<String, Object> params) {
        String clientIp = (String)params.get("clientip");
        if (clientIp != null) {
            globalParams.put("localip", clientIp);
        }
        LogManager.this.configs = configs;
        saveConfig();
        applyConfigs();
    }

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            Map<Integer, LogCache> snapshot;
            synchronized (LogManager.this) {
                // Copies the map under the lock, so flushing does not hold the manager lock and a
                // concurrent getChannel cannot change the map during iteration.
                snapshot = new HashMap<Integer, LogCache>(channels);
            }
            for (Integer key : snapshot.keySet()) {
                snapshot.get(key).flush();
            }
            // Re-arming at the end of each run makes the flush repeat every 60 seconds.
            scheduleFlush();
        }
    };

    public static LogManager getInstance() {
        return INSTANCE;
    }

    private LogManager() {
        globalParams.put("localip", "unknown");
    }

    /**
     * Only types 1, 2 and 3 have a channel class here, and type 1 gets a NetLogger. configs may
     * still be null, in which case select returns the default config.
     */
    private LogCache createChannel(int type) {
        LogConfig config = LogConfig.select(configs, type);
        File logFile = getLogFile(type);
        LogCache cache = null;
        switch (type) {
            case 1: {
                cache = new NetLogger(context, type, config, logFile, channelListener);
                break;
            }
            case 2:
            case 3: {
                cache = new LogCache(context, type, config, logFile, channelListener);
                break;
            }
        }
        cache.setExtraParams(globalParams);
        return cache;
    }

    public LogCache getChannel(int type) {
        LogCache cache = null;
        // Lookup and creation happen under one lock, so concurrent callers of the same type share
        // a single channel.
        synchronized (this) {
            cache = channels.get(type);
            if (cache == null) {
                cache = createChannel(type);
                channels.put(type, cache);
            }
        }
        return cache;
    }

    public static NetLogger getPrimaryChannel() {
        // The cast holds because createChannel builds type 1 as a NetLogger.
        return (NetLogger) getInstance().getChannel(1);
    }

    public void setUser(long uid, String deviceId) {
        synchronized (globalParams) {
            globalParams.put("uid", uid);
            globalParams.put("did", deviceId);
        }
    }

    private File getLogFile(int type) {
        // One file per type inside logs, for example logs/1 and logs/2.
        return new File(logDir, String.valueOf(type));
    }

    private void scheduleFlush() {
        // Removing first keeps at most one flushTask pending. The delay is 60,000 ms.
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, 60 * 1000);
    }

    /**
     * The file holds a 4-byte big-endian length followed by that many UTF-8 bytes of
     * {"configs":[...],"clientip":...}. If a key is missing or an entry fails to parse, a
     * JSONException is logged and nothing is restored, because configs is assigned only after
     * every entry has parsed.
     */
    private void restoreConfig() {
        try {
            File file = new File(logDir, "config");
            if (file.exists()) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                int len;
                byte[] data;
                try {
                    len = raf.readInt();
                    data = new byte[len];
                    raf.readFully(data);
                } finally {
                    raf.close();
                }
                String json = new String(data, "utf-8");
                JSONObject obj = new JSONObject(json);
                String ip = obj.getString("clientip");
                JSONArray array = obj.getJSONArray("configs");
                List<LogConfig> configs = new ArrayList<LogConfig>();
                len = array.length();
                for (int i = 0;i < len;i++) {
                    configs.add(LogConfig.parse(array.getJSONObject(i)));
                }
                this.configs = configs;
                globalParams.put("localip", ip);
            }
        } catch (IOException e) {
            Log.e("LogManager", "restore io exception: " + e);
        } catch (JSONException e) {
            Log.e("LogManager", "restore json exception: " + e);
        }
    }

    /**
     * Writes the format restoreConfig reads. The old file is deleted first because opening with
     * "rw" does not truncate, so a shorter new body would otherwise leave old bytes at the end.
     */
    private void saveConfig() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray();
            int size = configs == null ? 0 : configs.size();
            for (int i = 0;i < size;i++) {
                array.put(configs.get(i).toJson());
            }
            obj.put("configs", array);
            obj.put("clientip", globalParams.get("localip"));
            File file = new File(logDir, "config");
            if (file.exists())
                file.delete();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            byte[] data = obj.toString().getBytes("utf-8");
            raf.writeInt(data.length);
            raf.write(data);
            raf.close();
        } catch (JSONException e) {
            Log.e("LogManager", "save json exception: " + e);
        } catch (IOException e) {
            Log.e("LogManager", "save io exception: " + e);
        }
    }

    /**
     * Each live channel gets the current shared params and a config selected again for its type.
     */
    private void applyConfigs() {
        Map<Integer, LogCache> snapshot;
        synchronized (this) {
            snapshot = new HashMap<Integer, LogCache>(channels);
        }
        for(Integer key : snapshot.keySet()) {
            LogCache cache = snapshot.get(key);
            cache.setExtraParams(globalParams);
            cache.setConfig(LogConfig.select(configs, key));
        }
    }

    public void init(Context appContext, LogReporter reporter) {
        // Keeps the application context rather than the one passed in.
        this.context = appContext.getApplicationContext();
        logDir = new File(appContext.getFilesDir(), "logs");
        if (!logDir.exists())
            logDir.mkdir();
        this.reporter = reporter;
        restoreConfig();
        // Delayed tasks and every flushTask run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.this.reporter.reportConfig(new LogReporter.SendCallback() {
                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onSuccess(List<LogConfig> configs, Map<String, Object> params) {
                        onConfigReceived(configs, params);
                    }
                });
                scheduleFlush();
            }
        }, 500);
    }


}
