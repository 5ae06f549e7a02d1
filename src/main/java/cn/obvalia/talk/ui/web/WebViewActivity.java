/*
 * Shows a web page in a PalFishWebView inside a screen whose navigation bar offers sharing, a
 * custom top-right link or opening in a browser. The static open overloads pack title, URL and
 * optional banner, card or top-right data into the Intent; initData reads them back, takes
 * full-screen and orientation flags from the URL query and appends an in-app marker parameter.
 * initViews wires the web view's listeners, loads the page and runs setupNavigationBar, which runs
 * again when page script configures sharing. Sharing draws on the banner, the card or data passed
 * in from the page, and the lifecycle methods pause, resume and finally destroy the web view.
 */
package cn.obvalia.talk.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.cydevex.net.FileTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity
        implements PalFishWebView.OnJsShareListener,
            PalFishWebView.OnNavCloseListener,
            PalFishWebView.OnWebPageLoadListener {

    /**
     * Intent extra that controls whether the in-app marker is appended to the URL; initData treats
     * a missing extra as true.
     */
    private static final String kMarkInPalfhs = "in_palfish";
    /**
     * Query parameter appended to the URL for in-app loading; doOpenInBrowser replaces it with
     * kPalfishLinkTagOut.
     */
    private static final String kPalfishLinkTagIn = "inpalfish=1";
    private static final String kPalfishLinkTagOut = "inpalfish=0";
    /**
     * Query parameters read from the page URL: "palfish_fullscreen=1" hides the navigation bar and
     * "palfish_orientation=h" requests landscape.
     */
    private static final String kPalFishFullScreen = "palfish_fullscreen";
    private static final String kPalFishOrientation = "palfish_orientation";
    private static final String kObjectTitle = "title";
    private static final String kObjectUrl = "url";
    private static final String kObjectBanner = "banner";
    private static final String kObjectRightData = "right_data";
    private static final String kObjectCard = "card";

    /**
     * Serializable so it can travel as an Intent extra: an icon resource id for the top-right
     * corner and the URL opened in a new WebViewActivity when that icon is tapped.
     */
    public static class RightTopCornerClickData implements Serializable {
        private int resId;
        private String url;

        public RightTopCornerClickData(int resId, String url) {
            this.resId = resId;
            this.url = url;
        }

        public int getResId() {
            return resId;
        }

        public String getUrl() {
            return url;
        }
    }

    private String mUrl;
    private PalFishWebView wvWebPage;

    private String mTitle;
    private ProgressBar pBar;
    private Button btnSystemUser;
    private ImageView imvClose;
    private LinearLayout vgWebViewContainer;

    private boolean bMarkInpalfish;
    private boolean bIsFullScreen = false;
    private boolean bIsOrientationLandspace = false;

    private ShareSheet mViewShare;
    private ShareBanner mBanner;
    private ShareCard mCard;
    private RightTopCornerClickData mData;

    private FileTask mDownloadTask;

    /**
     * Opens with an empty title, the in-app marker on and no banner or card.
     */
    public static void open(Context context, String url, RightTopCornerClickData data) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(kObjectTitle, "");
        intent.putExtra(kObjectUrl, url);
        intent.putExtra(kObjectRightData, data);
        intent.putExtra(kMarkInPalfhs, true);
        context.startActivity(intent);
    }

    public static void open(Context context, String title, String url, ShareBanner banner) {
        open(context, title, url, banner, -1);
    }

    public static void open(Context context, String title, String url, ShareBanner banner,int requsetCode) {
        open(context, title, url, banner, requsetCode, true);
    }

    /**
     * A negative requestCode, or a context that is not an Activity, starts the screen without
     * waiting for a result.
     */
    public static void open(Context context, String title, String url, ShareBanner banner, int requsetCode, boolean markInPalfish) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(kObjectTitle, title);
        intent.putExtra(kObjectUrl, url);
        intent.putExtra(kObjectBanner, banner);
        intent.putExtra(kMarkInPalfhs, markInPalfish);
        if (requsetCode >= 0 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requsetCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Sets no marker extra, so initData's default of true applies and the URL gets the in-app
     * marker.
     */
    public static void open(Context context, String title, String url, ShareCard card) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(kObjectTitle, title);
        intent.putExtra(kObjectUrl, url);
        intent.putExtra(kObjectCard, card);
        context.startActivity(intent);
    }

    public static void open(Context context, String url) {
        open(context, url, true);
    }

    /**
     * Plain URL with no banner and no result request.
     */
    public static void open(Context context, String url, boolean markInPalfish) {
        open(context, "", url, null, -1, markInPalfish);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_webview;
    }

    @Override
    protected void getViews() {
        // The share sheet is created here, before any share action can reach doShare or onShare.
        mViewShare = new ShareSheet(this);

        getMNavBar().setLeftText(mTitle);
        wvWebPage = findViewById(AppResources.IdResources.wvWebPage);
        pBar = findViewById(AppResources.IdResources.pBar);
        btnSystemUser = findViewById(AppResources.IdResources.btnSystemUser);
        imvClose = findViewById(AppResources.IdResources.imvClose);
        vgWebViewContainer = findViewById(AppResources.IdResources.vgWebViewContainer);
    }

    @Override
    protected boolean initData() {
        bMarkInpalfish = getIntent().getBooleanExtra(kMarkInPalfhs, true);
        mTitle = getIntent().getStringExtra(kObjectTitle);
        mUrl = getIntent().getStringExtra(kObjectUrl);
        mData = (RightTopCornerClickData) getIntent().getSerializableExtra(kObjectRightData);
        if (TextUtils.isEmpty(mUrl)) {
            return false;
        }

        // The query is everything after the first '?', so a trailing "#fragment" becomes part of
        // the last value.
        if (mUrl.contains("?")) {
            try {
                Map<String, String> params = splitQuery(mUrl.substring(mUrl.indexOf('?') + 1));
                if (params.containsKey(kPalFishFullScreen)) {
                    // Values are trimmed before comparison, so " 1" also turns full-screen on.
                    bIsFullScreen = params.get(kPalFishFullScreen).trim().equals("1");
                }

                if (params.containsKey(kPalFishOrientation)) {
                    bIsOrientationLandspace = params.get(kPalFishOrientation).trim().equals("h");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (bMarkInpalfish) {
            if (mUrl.contains("?")) {
                mUrl += ("&" + kPalfishLinkTagIn);
            } else {
                mUrl += ("?" + kPalfishLinkTagIn);
            }
        }

        mBanner = (ShareBanner) getIntent().getSerializableExtra(kObjectBanner);
        mCard = (ShareCard) getIntent().getSerializableExtra(kObjectCard);

        return true;
    }

    @Override
    protected void initViews() {

        // App type 3 keeps the layout's close icon; every other type swaps in a different
        // drawable.
        if (BaseApplication.getAppType() != 3) {
            imvClose.setImageDrawable(ContextCompat.getDrawable(this, AppResources.DrawableResources.direct_broadcasting_close2));
        }

        // Sets an initial right icon; setupNavigationBar later replaces it through
        // setRightImageResources.
        if (mBanner != null || mCard != null) {
            getMNavBar().setRightImageResource(AppResources.ImageResources.img_navbar_share);
        } else if (mData != null) {
            getMNavBar().setRightImageResource(mData.getResId());
        } else {
            getMNavBar().setRightImageResource(AppResources.ImageResources.open_with_broswer);
        }

        // Banners with submode 1 show the action button, labelled with the action's title when
        // there is an action and with the banner's button title otherwise.
        if (mBanner != null && mBanner.getSubmode() == 1) {
            btnSystemUser.setVisibility(View.VISIBLE);
            if (mBanner.getAction() != null) {
                btnSystemUser.setText(mBanner.getAction().getTitle());
            } else {
                btnSystemUser.setText(mBanner.getBtnTitle());
            }
            btnSystemUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.reportEvent(WebViewActivity.this, "banner", "点击立即报名");

                    // Without an action, or when ShareAction.openShare returns false, the tap
                    // falls back to opening a chat with the record store's getSelf() member.
                    if (mBanner.getAction() == null) {
                        ChatActivity.startChatWithMember(WebViewActivity.this, ServiceLocator.getRecordStore().getSelf());
                    } else {
                        if (!ShareAction.openShare(WebViewActivity.this, mBanner.getAction())) {
                            ChatActivity.startChatWithMember(WebViewActivity.this, ServiceLocator.getRecordStore().getSelf());
                        }
                    }
                }
            });
        }

        // Listeners are attached before loadUrl so the first progress, title and share callbacks
        // reach this activity.
        wvWebPage.setOnNavCloseListener(this);
        wvWebPage.setOnJsShare(this);
        wvWebPage.setWebPageLoadingListener(this);
        wvWebPage.loadUrl(mUrl);

        setupNavigationBar();
    }

    /**
     * Chooses among four layouts: share plus custom link shows both icons; custom link alone shows
     * only its icon; share alone shows the share icon; with neither, the icon opens the page in a
     * browser. For share, the web view's doShare gets the first try and the native doShare runs
     * only when it returns false.
     */
    private void setupNavigationBar() {

        ImageView imvRight = findViewById(AppResources.IdResources.ivRight);
        ImageView imvRight2 = findViewById(AppResources.IdResources.ivRight2);

        if (hasShare() && mData != null) {
            getMNavBar().setOnRightViewClickListener(null);
            getMNavBar().setRightImageResources(AppResources.ImageResources.img_navbar_share, mData.getResId());
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!wvWebPage.doShare()) {
                        doShare();
                    }
                }
            });
            imvRight2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The linked page opens in a new WebViewActivity with the in-app marker on.
                    open(WebViewActivity.this, mData.getUrl());
                }
            });
        } else if (!hasShare() && mData != null) {
            getMNavBar().setRightImageResources(mData.getResId(), 0);
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(WebViewActivity.this, mData.getUrl());
                }
            });
        } else if (hasShare()) {
            getMNavBar().setRightImageResources(AppResources.ImageResources.img_navbar_share, 0);
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!wvWebPage.doShare()) {
                        doShare();
                    }
                }
            });
        } else {
            getMNavBar().setRightImageResources(AppResources.ImageResources.open_with_broswer, 0);
            imvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOpenInBrowser();
                }
            });
        }
    }

    private boolean hasShare() {
        // Because && binds tighter than ||, this is (web view present and page set sharing) or a
        // banner or a card exists, so a banner or card counts even after the web view is
        // destroyed.
        return wvWebPage != null && wvWebPage.hasJsSetShare() || mBanner != null || mCard != null;
    }

    private void doOpenInBrowser() {
        String url = mUrl;
        if (bMarkInpalfish) {
            url = url.replace(kPalfishLinkTagIn, kPalfishLinkTagOut);
        }
        DisplayUtils.openInBrowser(this, url);
    }

    /**
     * For a banner, the share title falls back to mTitle when empty, and the sheet is told sharing
     * is unsupported when no ShareMessage can be built from the banner. For a card, choosing a
     * sheet item first downloads the card's share image, then sets it as the thumbnail and replays
     * the chosen item; if the download fails only the loading dialog is dismissed.
     */
    private void doShare() {
        if (mBanner != null) {
            String title = TextUtils.isEmpty(mBanner.getShareTitle()) ? mTitle : mBanner.getShareTitle();
            mViewShare.setWebPageContent(title, mBanner.getShareDesc(), mUrl,
                    BitmapFactory.decodeResource(getResources(), BaseApplication.getInstance().getServerEnv()),
                    ShareUrl.kShareLogoUrl.getUrl(), true);
            ShareMessage shareMessage = ShareMessage.fromTarget(mBanner);
            boolean support = true;
            if (shareMessage != null) {
                mViewShare.setShareContent(new ShareItem(MessageType.kShareBanner, shareMessage.toJsonWithAction().toString()));
            } else {
                support = false;
            }
            mViewShare.showShareSheet(mTitle, support);
            EventReporter.reportEvent(this, "banner", "点击分享所有渠道");
        } else if (mCard != null) {
            mViewShare.setWebPageContent(mCard.getShareTitle(), mCard.getShareDescription(),
                    mCard.getUrl(), null, mCard.getShareImage(), true);
            mViewShare.setShareContent(new ShareItem(MessageType.kPalFishCard, mCard.toJsonWithAction().toString()));
            mViewShare.showShareSheet(getString(AppResources.StringRes.share), true, new XCEditSheet.EditSheetListener() {
                @Override
                public void onEditItemSelected(final int tag) {
                    NetClient netClient = ServiceLocator.getImageCache();
                    LoadingDialog.show(WebViewActivity.this);
                    // The task is kept in a field; its callback decodes the same temp file that
                    // the download writes.
                    mDownloadTask = new FileTask(mCard.getShareImage(), netClient, getSharedPictureTempPath(),
                            null, false, false, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            LoadingDialog.dismiss(WebViewActivity.this);
                            if (!httpTask.result.success) {
                                return;
                            }

                            mViewShare.setThumbnail(BitmapFactory.decodeFile(getSharedPictureTempPath()));
                            mViewShare.onEditItemSelected(tag);
                        }
                    });
                    mDownloadTask.execute();
                }
            });
        }
    }

    /**
     * The file name is fixed, so each download overwrites the previous shared image.
     */
    private String getSharedPictureTempPath() {
        return ServiceLocator.getAccountStore().getPicDir() + "web_shared_bitmap.png";
    }

    @Override
    protected void registerListeners() {
        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is detached from its container before stopLoading and destroy; setting the
        // field to null makes hasShare stop querying the destroyed view.
        if (wvWebPage != null) {
            vgWebViewContainer.removeView(wvWebPage);
            wvWebPage.stopLoading();
            wvWebPage.removeAllViews();
            wvWebPage.destroy();
            wvWebPage = null;
        }
    }

    @Override
    public void onJsShareConfigured() {
        setupNavigationBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the page's history first and leaves the screen only when
        // there is none.
        if (wvWebPage.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            wvWebPage.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the
        // process, and onResume reverses it with resumeTimers.
        wvWebPage.onPause();
        wvWebPage.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation and the full-screen choice are applied on every resume: full-screen hides
        // the navigation bar and shows the separate close icon, otherwise the reverse.
        if (bIsOrientationLandspace) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (bIsFullScreen) {
            getMNavBar().setVisibility(View.GONE);
            imvClose.setVisibility(View.VISIBLE);
        } else {
            getMNavBar().setVisibility(View.VISIBLE);
            imvClose.setVisibility(View.GONE);
        }

        wvWebPage.resumeTimers();
        wvWebPage.onResume();
    }

    @Override
    public void onNavClose() {
        finish();
    }

    @Override
    public void onProgressChanged(int progress) {
        // Values below 100 advance the bar; reaching 100 hides it.
        if (100 == progress) {
            pBar.setVisibility(View.GONE);
        } else {
            pBar.setProgress(progress);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        // The page's own title replaces the one passed in the Intent.
        getMNavBar().setLeftText(title);
    }

    /**
     * Builds a card from data supplied by the page, using content for several of its text fields,
     * and shows the share sheet with it.
     */
    @Override
    public void onShare(String actionJson,
                        String cardImageUrl, int type, String content, String description,
                        String linkUrl, Bitmap bm, String imageUrl, ShareHelper.ShareCallback callback) {
        mViewShare.setWebPageContent(content, description, linkUrl, null, imageUrl);
        // content fills several card fields; cardImageUrl and description fill the rest.
        ShareCard card = new ShareCard(content, content, cardImageUrl, linkUrl, content,
                description, imageUrl);
        // actionJson is parsed as a JSON action; if parsing fails the card is shared without an
        // action.
        if (!TextUtils.isEmpty(actionJson)) {
            try {
                // If actionJson cannot be parsed, the exception is printed and the card is shared
                // without an action.
                card.setAction(new ShareAction().fromJson(new JSONObject(actionJson)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The numeric type from the page is mapped through ShareCard.CardType.fromValue to choose
        // how the card is displayed.
        card.setShowType(ShareCard.CardType.fromValue(type));
        mViewShare.setShareContent(new ShareItem(MessageType.kPalFishCard, card.toJsonWithAction().toString()));
        mViewShare.showShareSheet(mTitle, true);
        // The page's callback is attached after the sheet is shown and before any item can be
        // chosen.
        mViewShare.setShareCallback(callback);
    }

    /**
     * Splits a query at '&' and each pair at its first '=', URL-decoding both sides as UTF-8; for
     * example "a=1&b&c=x%20y" gives {a=1, b=, c=x y}. Insertion order is kept, and a repeated key
     * keeps its last value.
     */
    private Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        if (query != null) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // a parameter without '=' has an empty value
                if (idx < 0) {
                    query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                    continue;
                }
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return query_pairs;
    }
}
