/*
 * Hosts web pages in a WebView with JavaScript on and links them to the app through two channels:
 * a WebBridge that dispatches "navigator" and "social" calls to registered handlers, and a Java
 * object that page scripts reach as "palfish". After each page load the view asks the page for
 * document.shareObject through palfish.configShareData, which records in mHasJsSetShare whether
 * the page offers share data. doShare later asks the page to hand that object back through
 * palfish.sharePalFish. Share requests from either channel go through shareWithConfig, which fills
 * missing fields from the page and passes them to the OnJsShareListener.
 */
package cn.obvalia.talk.ui.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PalFishWebView extends WebView {

    /**
     * Name under which page scripts reach PalFishJavaScriptInterface. The scripts run by doShare
     * and onPageFinished also call this object.
     */
    private static final String JS_INTERFACE_NAME = "palfish";
    private WebBridge mBridge;

    /**
     * Set to true once the page has offered share data, by the social share handler or by
     * configShareData. doShare runs only while it is true.
     */
    private boolean mHasJsSetShare = false;

    /**
     * Implemented by the host screen. The callback passed to onShare is the only way a share
     * result gets back to the page.
     */
    public interface OnJsShareListener {
        void onJsShareConfigured();
        void onShare(String title, String desc,
                     int type, String msgTitle, String msgDesc, String msgUrl,
                     Bitmap thumbBmp, String thumbUrl, ShareHelper.ShareCallback callback);
    }

    private OnJsShareListener mOnJsShare;
    private OnNavCloseListener mOnNavClose;
    private OnWebPageLoadListener mWebpageLoading;

    public interface OnWebPageLoadListener {
        void onProgressChanged(int newProgress);

        void onReceivedTitle(String title);
    }

    public interface OnNavCloseListener {
        void onNavClose();
    }

    public PalFishWebView(Context context) {
        this(context, null);
    }

    public PalFishWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * configWebView must run first, because it creates mBridge, which both register methods use.
     */
    public PalFishWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configWebView();
        registerNavigationHandlers();
        registerSocialHandlers();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PalFishWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configWebView();
        registerNavigationHandlers();
        registerSocialHandlers();
    }

    private void configWebView() {
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setDomStorageEnabled(true); // Enable local storage
        webSettings.setDatabaseEnabled(true); // Enable local database
        // Versions below KitKat get an explicit path for the web database, in the app-private
        // "database" directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // Pages are always loaded from the network rather than from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBlockNetworkImage(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTPS pages load some HTTP content, following the WebView's compatibility
            // rules.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mBridge = new WebBridge(this);

        setWebViewClient(new MyWebViewClient(getContext()));
        setDownloadListener(new MyWebViewDownLoadListener(getContext()));
        setWebChromeClient(new MyWebChromeClient());
        // The interface object gets this view, so its methods can reach the share flag and the
        // listeners.
        addJavascriptInterface(new PalFishJavaScriptInterface(getContext(), this), JS_INTERFACE_NAME);
    }

    private void registerNavigationHandlers() {
        // Opens url through the Router, and if that fails and a fallback is given, opens the
        // fallback instead. Returns false when the view's context is not an Activity, because the
        // Router needs one.
        mBridge.registerHandler("navigator", "open", new WebBridge.Handler() {
            @Override
            public boolean handle(final ParamMap parameters, final WebBridge.Callback callback) {
                if (getContext() instanceof Activity) {
                    final Activity activity = (Activity) getContext();
                    String url = parameters.getString("url");
                    final String fallbackURL = parameters.getString("fallback");
                    boolean result = Router.getInstance().open(activity, url);
                    if (!result && fallbackURL != null) {
                        String openLink = fallbackURL;
                        // An absolute fallback URL is opened through the /web route
                        if (openLink.startsWith("http:") || openLink.startsWith("https:")) {
                            try {
                                openLink = "/web?" + "url=" + URLEncoder.encode(openLink, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is always supported, so this only turns the checked
                                // exception into an unchecked one.
                                throw new RuntimeException(e);
                            }
                        }
                        result = Router.getInstance().open(activity, openLink);
                    }

                    return result;
                }

                return false;
            }
        });

        mBridge.registerHandler("navigator", "close", new WebBridge.Handler() {
            @Override
            public boolean handle(final ParamMap parameters, final WebBridge.Callback callback) {
                // Replies to the page before notifying the host, so the reply goes out before the
                // listener acts.
                callback.success(null);
                if (mOnNavClose != null) {
                    mOnNavClose.onNavClose();
                }
                return true;
            }
        });
    }

    private void registerSocialHandlers() {
        mBridge.registerHandler("social", "share", new WebBridge.Handler() {
            @Override
            public boolean handle(final ParamMap parameters, final WebBridge.Callback callback) {
                // Marks share data as available whether or not the page asks to share now.
                mHasJsSetShare = true;
                // With prompt true, the share runs at once and its result goes back to the page,
                // with a failure sent as a "social" error with code 1. Otherwise the host is only
                // told that sharing is configured.
                if (parameters.getBoolean("prompt")) {
                    shareWithConfig(parameters, new ShareHelper.ShareCallback() {
                        @Override
                        public void onShareReturn(boolean success) {
                            if (success) {
                                callback.success(null);
                            } else {
                                callback.failure(new WebBridge.Error("social", "share failure", 1));
                            }
                        }
                    });
                } else {
                    if (mOnJsShare != null) {
                        mOnJsShare.onJsShareConfigured();
                    }
                    callback.success(null);
                }
                return true;
            }
        });
    }

    @Override
    public void destroy() {
        // The bridge is released after the WebView itself.
        super.destroy();
        if (mBridge != null) {
            mBridge.destroy();
        }
    }

    public boolean doShare() {
        if (hasJsSetShare()) {
            // Asks the page to pass document.shareObject, as JSON text, to sharePalFish on the
            // exposed palfish object, which parses it and calls shareWithConfig.
            mBridge.executeJsOnWebView("palfish.sharePalFish(JSON.stringify(document.shareObject))");
            return true;
        } else {
            return false;
        }
    }

    public boolean hasJsSetShare() {
        return mHasJsSetShare;
    }

    public void setJsShare(boolean hasJsSetShare) {
        mHasJsSetShare = hasJsSetShare;
    }

    public void setOnJsShare(OnJsShareListener onJsShare) {
        mOnJsShare = onJsShare;
    }

    public void setOnNavCloseListener(OnNavCloseListener listener) {
        mOnNavClose = listener;
    }

    public void setWebPageLoadingListener(OnWebPageLoadListener listener) {
        mWebpageLoading = listener;
    }

    /**
     * Fills each missing field from a fallback, then hands everything to the share listener.
     * Example: with title "" on a page titled "Rank", both title and description become "Rank";
     * with image_url "" and avatar "a.png", both images become "a.png". Without a listener nothing
     * happens and shareCallback is never called.
     */
    public void shareWithConfig(final ParamMap shareInfoData, final ShareHelper.ShareCallback shareCallback) {
        String title = shareInfoData.getString("title", "");
        if (title.length() == 0) {
            title = getTitle();
        }

        String link = shareInfoData.getString("url", "");
        if (link.length() == 0) {
            link = getUrl();
        }

        String shareDescription = shareInfoData.getString("description", "");
        if (shareDescription.length() == 0) {
            shareDescription = title;
        }

        String imageUrl = shareInfoData.getString("image_url", "");
        String userAvatarUrl = shareInfoData.getString("avatar", "");
        if ((userAvatarUrl.length() == 0) && (imageUrl.length() > 0)) {
            userAvatarUrl = imageUrl;
        }
        if ((imageUrl.length() == 0) && (userAvatarUrl.length() > 0)) {
            imageUrl = userAvatarUrl;
        }

        String actionUrl = shareInfoData.getString("action");

        // Falls back to the large-card type when the page gives no show_type.
        int showType = shareInfoData.getInt("show_type", ShareCard.CardType.kLargeCard.getValue());

        if (mOnJsShare != null) {
            mOnJsShare.onShare(actionUrl, imageUrl, showType, title, shareDescription, link, null, userAvatarUrl, shareCallback);
        }
    }

    class MyWebViewClient extends WebViewClient {

        private Context mContext;

        public MyWebViewClient(Context context) {
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL itself, and only the two app
            // schemes are taken over this way.
            boolean rst = true;
            if (url.startsWith("exampleapp-link://?json=")) {
                try {
                    JSONObject jsonObject = new JSONObject(URLDecoder.decode(url.substring(url.indexOf("json=") + 5), "utf-8"));
                    ShareAction action = new ShareAction().fromJson(jsonObject);
                    ShareAction.openShare(mContext, action);
                } catch (JSONException e) {
                    // A malformed payload is only logged. The URL is still consumed and nothing
                    // loads.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("exampleapp://app.example/applinks?")) {
                ShareAction.handleUri(mContext, Uri.parse(url));
            } else {
                rst = false;
            }
            return rst;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after every finished page, so each new page's share object refreshes
            // mHasJsSetShare through configShareData.
            mBridge.executeJsOnWebView("palfish.configShareData(JSON.stringify(document.shareObject))");
        }
    }

    static class MyWebViewDownLoadListener implements DownloadListener {
        private Context mContext;

        public MyWebViewDownLoadListener(Context context) {
            this.mContext = context;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // The WebView does not save downloads itself; the URL goes to whatever app handles a
            // view intent for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress is forwarded only when the view is a PalFishWebView and a listener is set.
            if ((view instanceof PalFishWebView) && mWebpageLoading != null) {
                mWebpageLoading.onProgressChanged(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (mWebpageLoading != null) {
                mWebpageLoading.onReceivedTitle(title);
            }
        }
    }

    class PalFishJavaScriptInterface {
        public static final String Tag = "PalFishJavaScriptInterface";

        private PalFishWebView mWebView;
        private Context mContext;

        public PalFishJavaScriptInterface(Context context, PalFishWebView webView) {
            mContext = context;
            mWebView = webView;
        }

        @JavascriptInterface
        public void configShareData(final String shareData) {
            // Methods called from page script run off the UI thread, so the flag change and the
            // listener call are posted to the view's thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Null, an empty string or the text "undefined" all mean the page has no share
                    // object.
                    if ((shareData != null) && (shareData.length() > 0) &&
                            !shareData.equals("undefined")) {

                        mWebView.setJsShare(true);
                    } else {
                        mWebView.setJsShare(false);
                    }

                    if (null != mWebView.mOnJsShare) {
                        mWebView.mOnJsShare.onJsShareConfigured();
                    }
                }
            });
        }

        @JavascriptInterface
        public void sharePalFish(final String shareData) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if ((shareData != null) && (shareData.length() > 0) &&
                            !shareData.equals("undefined")) {
                        try {
                            // Records a click event whose label depends on which app build is
                            // running.
                            if (BaseApplication.isServicerApp()) {
                                EventReporter.reportEvent(mContext, "ranking_list_teacher", "分享按钮点击");
                            } else {
                                EventReporter.reportEvent(mContext, "ranking_list_teacher", "ranking_list_student");
                            }

                            JSONObject shareObject =  new JSONObject(shareData);
                            final ParamMap map = ParamMap.fromJson(shareObject);
                            // optString gives "" when callback is absent, and then no script runs
                            // after the share.
                            final String callBack = shareObject.optString("callback");
                            mWebView.shareWithConfig(map, new ShareHelper.ShareCallback() {
                                @Override
                                public void onShareReturn(boolean success) {
                                    if (!TextUtils.isEmpty(callBack)) {
                                        // Example: callback "onShared" and a successful share give
                                        // the script "onShared(true)".
                                        String script = callBack + "(" + success + ")";
                                        mBridge.executeJsOnWebView(script);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // Invalid JSON is only logged, so no share starts and no callback
                            // runs.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
