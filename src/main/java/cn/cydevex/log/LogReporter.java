/*
 * Sends logs and config requests to the server under baseUrl and turns its JSON reply into a
 * config list and a params map for a SendCallback. reportLogs wraps the items in a JSON body with
 * their logtype, gzips it and posts the bytes. reportConfig posts only the extra params as JSON.
 * Both replies go through handleResponse. setBaseUrl must be called before either method, or the
 * URL starts with "null".
 */
package cn.cydevex.log;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import cn.cydevex.net.NetClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReporter {
    public interface SendCallback {
        public void onError(String error);
        public void onSuccess(List<LogConfig> configs, Map<String, Object> params);
    }

    private NetClient client;
    private String baseUrl;

    public LogReporter(Context ctx) {
        client = new NetClient(ctx);
    }

    /**
     * A success body carries configs in ent.items and the address in ent.clientip. optString
     * returns "" rather than null when the key is absent, so clientip is put only when non-empty.
     */
    private void handleResponse(NetClient.Response resp, SendCallback callback) {
        if (!resp.success) {
            if (callback != null)
                callback.onError(resp.getErrorMessage());
        } else {
            JSONObject obj = resp.json.optJSONObject("ent");
            // A missing items array gives an empty config list rather than null.
            List<LogConfig> configs = LogConfig.parseList(obj.optJSONArray("items"));
            String clientIp = obj.optString("clientip");
            if (callback != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                if (clientIp != null && clientIp.length() > 0) {
                    params.put("clientip", clientIp);
                }
                callback.onSuccess(configs, params);
            }
        }
    }

    /**
     * Subclasses can override this to add fields to every request. The callers copy it through
     * toString, so the fields put on the body do not change the object returned here.
     */
    protected JSONObject getExtraParams() {
        return null;
    }

    public void reportLogs(int type, List<LogItem> items, final SendCallback callback) {
        String url = baseUrl + "/report/log/data";
        Log.d("LogReporter", "reportLogs: " + items.size());
        JSONObject obj = null;
        try {
            JSONObject extraParams = getExtraParams();
            if (extraParams != null)
                obj = new JSONObject(extraParams.toString());
            else
                obj = new JSONObject();
            obj.put("logtype", type);
            JSONArray array = new JSONArray();
            int size = items.size();
            for (int i = 0;i < size;i++) {
                // Each item goes into the array as a JSON string produced by LogItem.toJson, not
                // as a nested object.
                array.put(items.get(i).toJson());
            }
            obj.put("data", array);
        } catch (JSONException e) {
            // Every failure before the post logs and returns without calling the callback.
            Log.e("LogReporter", e.getMessage());
            return;
        }
        byte[] data = null;
        try {
            data = obj.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("LogReporter", e.getMessage());
            return;
        }
        byte[] content = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            OutputStream baos = new GZIPOutputStream(buffer);
            baos.write(data);
            // close writes the gzip trailer, so it must come before toByteArray or the stream
            // would be incomplete.
            baos.close();
            content = buffer.toByteArray();
        } catch (IOException e) {
            Log.e("LogReporter", e.getMessage());
            return;
        }
        // The reply reaches the callback only through handleResponse, which turns it into onError
        // or onSuccess.
        client.postBytes(url, content, new NetClient.Request.RequestCallback() {
            @Override
            public void onResponse(NetClient.Response response) {
                handleResponse(response, callback);
            }
        });
    }

    public void reportConfig(final SendCallback callback) {
        String url = baseUrl + "/report/log/config";
        JSONObject obj = null;
        try {
            JSONObject extraParams = getExtraParams();
            if (extraParams != null)
                obj = new JSONObject(extraParams.toString());
            else
                obj = new JSONObject();
        } catch (JSONException e) {
            Log.e("LogReporter", e.getMessage());
        }
        client.postJson(url, obj, new NetClient.Request.RequestCallback() {
            @Override
            public void onResponse(NetClient.Response response) {
                handleResponse(response, callback);
            }
        });
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
