/*
 * Records network diagnostics as JSON text through the inherited addLog, which applies the
 * sampling rate and queueing. DNS lookups use subtype 1001, while connection failures, HTTP
 * exceptions and application errors all use subtype 1003. Each method catches every exception and
 * writes it to the Android log, so a malformed request or response drops that one entry and never
 * reaches the caller.
 */
package cn.cydevex.log;

import android.content.Context;
import android.util.Log;

import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetLogger extends LogCache {
    public NetLogger(Context context, int logType, LogConfig config, File cacheDir,
                     Uploader uploader) {
        super(context, logType, config, cacheDir, uploader);
    }

    /**
     * The IP list is added only when it is non-null and not empty, and null entries are skipped.
     * err is added only when it is non-empty.
     */
    public void logDnsInfo(String domain, List<InetAddress> ips,
                           int elapsed, String err, String service) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("domain", domain);

            if (ips != null) {
                if (ips.size() > 0) {
                    JSONArray array = new JSONArray();
                    int numIp = ips.size();
                    for (int i = 0; i < numIp; ++i) {
                        InetAddress ip = ips.get(i);
                        if (ip == null)
                            continue;

                        array.put(ip.getHostAddress());
                    }

                    jsonObject.put("ip", array);
                }
            }

            jsonObject.put("elapsed", elapsed);
            jsonObject.put("service", service);

            if (err != null && err.length() > 0) {
                jsonObject.put("err", err);
            }

            addLog(1001, jsonObject.toString());
        } catch (Exception e) {
            Log.e("Logger", "logDnsInfo, exception:" + e.getMessage());
        }
    }

    /**
     * Peer address and port come from the connection's socket. The error text is the IOException's
     * message, which can be null.
     */
    public void logConnectionError(Request request, Connection http,
                                   int elapsed, IOException e) {
        try {
            String url = request.url().toString();

            InetAddress peer = http.socket().getInetAddress();
            String peerIp = peer == null ? "unknown" : peer.getHostAddress();
            int port = http.socket().getPort();

            String s = request.header("Content-Length");
            // -1 means no usable Content-Length header. A non-numeric value throws
            // NumberFormatException, which the general catch logs, and the entry is dropped.
            int requestSize = (s == null || s.length() <= 0) ? -1 : Integer.parseInt(s);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("ip", peerIp);
            jsonObject.put("port", port);
            jsonObject.put("requestsize", requestSize);
            jsonObject.put("elapsed", elapsed);
            jsonObject.put("err", e.getMessage());

            addLog(1003, jsonObject.toString());
        } catch (org.json.JSONException e1) {
            Log.e("Logger", "logConnectionError, JSONException:" + e1.getMessage());
        } catch (Exception e2) {
            Log.e("Logger", "logConnectionError, exception:" + e2.getMessage());
        }
    }

	/**
	 * Adds the peer address, port and HTTP status to the sizes and timing.
	 */
	public void logHttpException(Response response, Connection http,
                                 int totalReadBytes) {
		try {
			String url = response.request().url().toString();

			InetAddress peer = http.socket().getInetAddress();
            String peerIp = peer == null ? "unknown" : peer.getHostAddress();
            int port = http.socket().getPort();

			String s = response.request().header("Content-Length");
			int requestSize = (s == null || s.length() <= 0) ? -1 : Integer.parseInt(s);

			s = response.header("Content-Length");
			int outResponseSize = (s == null || s.length() <= 0) ? -1 : Integer.parseInt(s);

			// The byte count actually read takes the place of the header value. Example: a header
			// of 500 with 1200 bytes read records 1200. Zero or less keeps the header value, or
			// -1.
			if (totalReadBytes > 0)
				outResponseSize = totalReadBytes;

			int status = response.code();

			long start = response.sentRequestAtMillis();
			long end = response.receivedResponseAtMillis();
			// The time from sending the request to receiving the response headers, in
			// milliseconds, narrowed to int.
			int elaped = (int) (end - start);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", url);
			jsonObject.put("ip", peerIp);
			jsonObject.put("port", port);
			jsonObject.put("requestsize", requestSize);
			jsonObject.put("responsesize", outResponseSize);
			jsonObject.put("status", status);
			jsonObject.put("elapsed", elaped);
			
			addLog(1003, jsonObject.toString());
		} catch (org.json.JSONException e1) {
			Log.e("Logger", "logHttpException: " + e1.getMessage());
		} catch (Exception e2) {
			Log.e("Logger", "logHttpException: " + e2.getMessage());
		}
	}

	/**
	 * Unlike logHttpException, this omits the peer address and port and needs no Connection. It
	 * adds the application error text as apperr.
	 */
	public void logAppError(Response response, int totalReadBytes, String err) {
		try {
			// A null error is recorded as "unknown", so the apperr field is always present.
			if (err == null)
				err = "unknown";

			String url = response.request().url().toString();
            int requestSize = -1;
            String s = response.request().header("Content-Length");
            if (s != null && s.length() > 0) {
                requestSize = Integer.parseInt(s);
            }

			s = response.header("Content-Length");
            int responseSize = (s == null || s.length() <= 0) ? -1 : Integer.parseInt(s);
			if (totalReadBytes > 0)
				responseSize = totalReadBytes;

			int status = response.code();

			long start = response.sentRequestAtMillis();
			long end = response.receivedResponseAtMillis();
			int elaped = (int) (end - start);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", url);
			jsonObject.put("requestsize", requestSize);
			jsonObject.put("responsesize", responseSize);
			jsonObject.put("status", status);
			jsonObject.put("elapsed", elaped);
			jsonObject.put("apperr", err);
			
			addLog(1003, jsonObject.toString());
		} catch (org.json.JSONException e1) {
			Log.e("Logger", "logAppError JSONException: " + e1.getMessage());
		} catch (Exception e2) {
			Log.e("Logger", "logAppError Exception: " + e2.getMessage());
		}
	}
}
