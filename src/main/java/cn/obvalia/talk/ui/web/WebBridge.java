/*
 * Injects a JavaScript interface into a WebView so page script can send JSON calls, which are
 * dispatched to handlers keyed "module.method" and answered by evaluating a response function on a
 * page-side object. Each incoming call is posted to the main looper, checked against the host of
 * the page's current URL, and parsed into callId, module, method and param before lookup. Each
 * call gets a callback bound to its callId, and success, failure and unsupport all end in
 * executeJsOnWebView with a JSON payload carrying that id. The WebView is held weakly, so replies
 * are dropped once it is gone, and destroy() stops further script evaluation.
 */
package cn.obvalia.talk.ui.web;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.model.ParamMap;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于和浏览器通信，注入到Javscript
 */

public class WebBridge {

    /**
     * Name under which the interface object is exposed to page script.
     */
    private static final String BRIDGE_NAME = "PalfishBridgeAndroid";
    /**
     * Page-side object whose response(...) function receives every reply, for success and failure
     * alike.
     */
    private static final String BRIDGE_NAME_WEB = "PalfishBridgeWeb";
    private static final String TAG = "WebBridge";

    private static final String MODULE_CORE = "core";

    /**
     * Weak so the bridge does not keep the WebView alive; every use must cope with get() returning
     * null.
     */
    private WeakReference<WebView> mWebViewRef;
    /**
     * JavascriptInterface methods run on a WebView background thread; posting through this handler
     * keeps handler lookup and view access on the main thread.
     */
    private android.os.Handler mMainThreadHandler = new android.os.Handler(Looper.getMainLooper());
    private DebugPanel mDebugPanel;

    /**
     * Keys are "module.method"; registering the same key again replaces the earlier handler.
     */
    private Map<String, Handler> mHandlers = new HashMap<>();

    /**
     * Reply channel handed to a Handler; each method becomes one response message that carries the
     * call's callId.
     */
    public interface Callback {
        void success(ParamMap data);
        void failure(Error err);
        void unsupport();
    }

    /**
     * When handle returns false the dispatcher answers with the unsupported error, so a handler
     * that returns false should not already have used the callback, or the page receives two
     * responses.
     */
    public interface Handler {
        /**
         * get call
         * @param params params
         * @return indicates whether the call has been processed
         */
        boolean handle(ParamMap params, Callback cb);
    }

    private static class CallbackImpl implements Callback {

        private String mCallId;
        private WebBridge mBridge;

        public CallbackImpl(WebBridge bridge,String callId) {
            mBridge = bridge;
            mCallId = callId;
        }

        @Override
        public void success(ParamMap data) {
            mBridge.notifySuccess(mCallId,data);
        }

        @Override
        public void failure(Error err) {
            mBridge.notifyFailure(mCallId,err);
        }

        /**
         * Unsupported is reported as an ordinary failure with domain "core" and code 1.
         */
        @Override
        public void unsupport() {
            failure(Error.unsupportError());
        }
    }

    /**
     * Set by destroy(); only executeJsOnWebView reads it, so it suppresses replies, including ones
     * already posted, but does not block incoming calls.
     */
    private boolean mIsWebViewDestroy = false;

    public WebBridge(WebView webView) {
        mWebViewRef = new WeakReference<WebView>(webView);
        // The interface object holds the bridge strongly, so the bridge lives as long as the
        // WebView keeps the interface registered.
        webView.addJavascriptInterface(new JavascriptInterfaceImpl(this), BRIDGE_NAME);
        registerCoreHandlers();
    }

    public void destroy(){
        mIsWebViewDestroy = true;
    }

    private static class JavascriptInterfaceImpl {

        private WebBridge mBridge;

        public JavascriptInterfaceImpl(WebBridge bridge) {
            mBridge = bridge;
        }

        /**
         * Allows a call only when the current page host is bridge-host.example or one of its
         * subdomains; for example "a.bridge-host.example" passes, while "xbridge-host.example" and
         * "bridge-host.example.org" fail the suffix checks.
         */
        private boolean allowCall() {
            boolean allow = false;
            WebView webView = mBridge.mWebViewRef.get();

            if (webView != null) {
                String url = webView.getUrl();
                Uri uri = Uri.parse(url);

                if (uri != null) {
                    String host = uri.getHost();
                    if (host != null) {
                        allow = host.endsWith(".bridge-host.example") || host.equals("bridge-host.example");
                    }
                }
            }

            return allow;
        }

        @JavascriptInterface
        public void call(final String json) {
            // Host check, parsing and dispatch all happen later on the main thread, where
            // WebView.getUrl must be called.
            mBridge.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rejected calls get no response at all, so the page's pending callId is never
                    // answered.
                    if (!allowCall())
                        return;

                    try {
                        JSONObject obj = new JSONObject(json);
                        Call call = Call.fromJson(obj);
                        if (call == null) {
                            Log.w(TAG, "invalid call: " + json);
                            return;
                        }

                        // Created before the handler lookup so an unknown method can still be
                        // answered against the caller's callId.
                        CallbackImpl cb = new CallbackImpl(mBridge,call.mCallId);

                        // For example {"module":"core","method":"info",...} looks up the key
                        // "core.info".
                        String callName = call.mModule + "." + call.mMethod;
                        Handler handler = mBridge.mHandlers.get(callName);
                        if (handler == null) {
                            cb.unsupport();
                            return;
                        }

                        if (!handler.handle(call.mParams, cb)) {
                            cb.unsupport();
                        }

                    } catch (JSONException e) {
                        // Invalid JSON is logged and dropped; there is no callId to reply to.
                        Log.w(TAG, "invalid call json", e);
                    }
                }
            });
        }
    }

    private static class Call {
        private String mCallId;
        private String mModule;
        private String mMethod;
        private ParamMap mParams;

        /**
         * "callId", "module", "method" and the object "param" are all required; a missing one
         * gives null.
         */
        public static Call fromJson(JSONObject obj) {
            try {
                Call call = new Call();
                call.mCallId = obj.getString("callId");
                call.mModule = obj.getString("module");
                call.mMethod = obj.getString("method");
                call.mParams = ParamMap.fromJson(obj.getJSONObject("param"));

                return call;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Sends PalfishBridgeWeb.response({"callId":..., "error":{"domain","code","msg"}}); the JSON
     * text is also a valid JavaScript object literal.
     */
    private void notifyFailure(String callId, Error err) {
        ParamMap obj = new ParamMap();
        obj.put("callId", callId);
        obj.put("error", err.toJson());

        String call = BRIDGE_NAME_WEB + ".response(" + obj.toJson().toString() + ")";
        if (mWebViewRef.get() != null) {
            executeJsOnWebView(call);
        }
    }

    /**
     * "data" is left out when null, so handlers that call success(null) reply with only the
     * callId.
     */
    private void notifySuccess(String callId, ParamMap data) {
        ParamMap res = new ParamMap();
        res.put("callId", callId);
        if (data != null) {
            res.put("data", data);
        }

        String call = BRIDGE_NAME_WEB + ".response(" + res.toJson().toString() + ")";
        if (mWebViewRef.get() != null) {
            executeJsOnWebView(call);
        }
    }

    private void registerCoreHandlers() {
        // Replies with ApiClient's common parameters plus "methods", the list of handler keys
        // registered at the moment of the call.
        registerHandler(MODULE_CORE, "info", new Handler() {
            @Override
            public boolean handle(ParamMap params, Callback cb) {
                JSONObject js = new JSONObject();
                ApiClient.fillCommonParams(js);
                try {
                    js.put("methods", Arrays.asList(mHandlers.keySet().toArray()));
                } catch (JSONException e) {
                    throw new RuntimeException();
                }

                cb.success(ParamMap.fromJson(js));

                return true;
            }
        });

        // Reads a boolean "show" and creates the full-screen debug panel lazily on first use;
        // returns false, making the reply unsupported, if the WebView is already gone.
        registerHandler(MODULE_CORE, "showDebugPanel", new Handler() {
            @Override
            public boolean handle(ParamMap params, Callback cb) {
                // A missing "show" hides the panel.
                boolean show = Boolean.TRUE.equals(params.get("show"));
                if (mDebugPanel == null) {
                    WebView webView = mWebViewRef.get();
                    if (webView == null) {
                        return false;
                    }

                    mDebugPanel = DebugPanel.installFullScreen(webView.getContext());
                }
                mDebugPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                cb.success(null);

                return true;
            }
        });
        
        // Always writes msg to logcat, with String.valueOf turning a null msg into the text
        // "null", but reports success only when a debug panel exists; otherwise the page gets the
        // unsupported error.
        registerHandler(MODULE_CORE, "log", new Handler() {
            @Override
            public boolean handle(ParamMap params, Callback cb) {
                String msg = (String) params.get("msg");
                Log.d(TAG, String.valueOf(msg));
                if (mDebugPanel != null) {
                    mDebugPanel.appendLog(msg);
                    cb.success(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 执行Javascript函数
     */
    public void executeJsOnWebView(final String js) {
        // Replies are dropped silently when the WebView has been collected.
        final WebView webView = mWebViewRef == null ? null : mWebViewRef.get();
        if (webView == null) {
            return;
        }

        // On the main thread the script runs at once; from any other thread it is posted to the
        // view, and the destroy flag is checked again when the post runs. From API 22
        // (LOLLIPOP_MR1) evaluateJavascript is used, below that a javascript: URL is loaded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!mIsWebViewDestroy) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            }
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && !mIsWebViewDestroy) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            webView.evaluateJavascript(js, null);
                        } else {
                            webView.loadUrl("javascript:" + js);
                        }
                    }
                }
            });
        }
    }

    /**
     * Other modules can add entries through this; a handler registered under "core" with a core
     * name replaces the built-in one.
     */
    public void registerHandler(String module, String method, Handler handler) {
        String key = module + "." + method;
        mHandlers.put(key, handler);
    }

    public void unregisterHandler(String module, String method) {
        String key = module + "." + method;
        mHandlers.remove(key);
    }

    /**
     * Error sent to the page, serialized as {"domain","code","msg"}.
     */
    public static class Error {
        private static final int ERROR_CODE_UNSUPPORT = 1;

        private String mDomain;
        private String mMsg;
        private int mCode;

        public Error(String domain, String msg, int errCode) {
            mDomain = domain;
            mMsg = msg;
            mCode = errCode;
        }

        static Error unsupportError() {
            return new Error(MODULE_CORE, "not support", ERROR_CODE_UNSUPPORT);
        }

        JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("domain", mDomain);
                obj.put("code", mCode);
                obj.put("msg", mMsg);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return obj;
        }
    }
}
