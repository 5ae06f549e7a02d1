/*
 * Shares images, web pages, music and video into WeChat, either to a chat or to the timeline, asks
 * WeChat for user login authorization, and passes intents returned by WeChat on to a handler. One
 * lazily created instance holds the IWXAPI handle, which is registered with the app id from
 * ShareConfig when the instance is built. Each share builds an SDK media object, wraps it in a
 * WXMediaMessage with a thumbnail, and sends a SendMessageToWX request tagged with a timestamped
 * transaction id. Web page, music and video shares go through sendMessage, while the image share
 * builds its request inline.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;

/**
 * 微信分享类
 */
public class WeChatShare {

    /**
     * Created and registered once in the constructor; every request and every returned intent goes
     * through this handle.
     */
    private IWXAPI api;
    /**
     * Shared instance, built on the first getInstance call and returned on every later call.
     */
    private static WeChatShare instance;

    /**
     * The result of registerApp is only logged; the instance is kept and used even when
     * registration returns false.
     */
    private WeChatShare() {
        api = WXAPIFactory.createWXAPI(ShareConfig.getAppContext(),
                ShareConfig.getWeixinAppId(), false);
        if (api.registerApp(ShareConfig.getWeixinAppId())) {
            Logger.info("成功注册到微信。");
        } else {
            Logger.info("注册到微信失败。");
        }
    }

    /**
     * Scene value passed to sendMessage: true gives 1 and false gives 0, whereas shareImage uses
     * the SDK's WXSceneTimeline and WXSceneSession constants directly.
     */
    private int boolToInt(boolean isTimeline) {
        return isTimeline ? 1 : 0;
    }

    public static WeChatShare getInstance() {
        if (null == instance) {
            instance = new WeChatShare();
        }

        return instance;
    }

    /**
     * Appends the current time in milliseconds to the type, so "img" at 1234 gives "img1234" and a
     * null type gives "1234"; two calls with the same type in the same millisecond give equal ids.
     */
    private static String makeTransactionId(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) :
                (type + System.currentTimeMillis());
    }

    private void sendMessage(String title, String description, String transaction,
                             int scene, Bitmap bitmap, WXMediaMessage.IMediaObject iMediaObject) {
        WXMediaMessage msg = new WXMediaMessage(iMediaObject);
        msg.title = title;
        msg.description = description;
        // The thumbnail is built from the caller's bitmap with 100 as the size argument and handed
        // to the message before it is recycled, so it must not be used after this method returns.
        Bitmap bmp = DrawableUtils.createThumbnail(bitmap, 100.0F);
        msg.setThumbImage(bmp);
        if (bmp != null) {
            bmp.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = scene;

        api.sendReq(req);
    }

    /**
     * Upper bound for a substring of src: "hello" gives 5, while a 120-character string gives 50;
     * callers pass the trimmed text so that the bound matches the string they cut.
     */
    private int truncatedLength(String src) {
        final int TRUNCATED_LENGTH = 50;
        int length = TRUNCATED_LENGTH;
        if (src.length() < length) {
            length = src.length();
        }

        return length;
    }

    /**
     * Hands an intent that WeChat delivered back to the app to the SDK, which reports the result
     * to listener.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler listener) {
        api.handleIntent(intent, listener);
    }

    /**
     * The full bitmap travels in the image object; only the thumbnail differs by scene, with 100
     * via createThumbnail for the timeline and 200 via createScaledBitmap for chats.
     */
    public void shareImage(boolean isTimeline, Bitmap bitmap) {
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage message = new WXMediaMessage(imageObject);
        Bitmap bmp;
        if (isTimeline) {
            bmp = DrawableUtils.createThumbnail(bitmap, 100.0F);
        } else {
            bmp = DrawableUtils.createScaledBitmap(bitmap, 0, 200.0F, false);
        }
        message.setThumbImage(bmp);

        if (bmp != null) {
            bmp.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("img");
        req.message = message;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public void shareWebpage(boolean isTimeline, String title, String description,
                             String url, Bitmap bitmap, boolean addTitle) {
        // Timeline shares get the trimmed description cut to at most 50 characters; chat shares
        // keep the description exactly as given.
        String shareDescription = isTimeline ? description.trim()
                .substring(0, truncatedLength(description.trim())) : description;

        // For the timeline the shortened description stands in for the title, e.g. title "News",
        // description "Hello" with addTitle gives "News — Hello" and without it gives "Hello";
        // chats keep the plain title.
        String shareTitle = isTimeline ? (addTitle ? (title + " — " + shareDescription) : shareDescription) : title;

        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = url;

        final String transaction = makeTransactionId("webpage");
        sendMessage(shareTitle, shareDescription, transaction, boolToInt(isTimeline),
                bitmap, webPageObject);

    }

    public void shareMusic(boolean isTimeline, String title, String description, String musicDataUrl,
                           String musicUrl, Bitmap bitmap) {
        // Same 50-character timeline cut as the web page share, but here the title is sent
        // unchanged for both scenes.
        String shareDescription = isTimeline ? description.trim()
                .substring(0, truncatedLength(description.trim())) : description;

        WXMusicObject musicObject = new WXMusicObject();
        musicObject.musicUrl = musicUrl;
        musicObject.musicDataUrl = musicDataUrl;

        final String transaction = makeTransactionId("music");
        sendMessage(title, shareDescription, transaction, boolToInt(isTimeline), bitmap, musicObject);
    }

    /**
     * Asks for the snsapi_userinfo scope and sets the state field to the app id; the answer comes
     * back through handleIntent.
     */
    public void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = ShareConfig.getWeixinAppId();
        api.sendReq(req);
    }

    public void shareVideo(boolean isTimeline, String title, String description, String videoLowBandUrl,
                           String videoUrl, Bitmap bitmap) {
        // Same description handling as the music share; both video URLs are forwarded as given.
        String shareDescription = isTimeline ? description.trim()
                .substring(0, truncatedLength(description.trim())) : description;

        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = videoUrl;
        videoObject.videoLowBandUrl = videoLowBandUrl;

        final String transaction = makeTransactionId("video");
        sendMessage(title, shareDescription, transaction, boolToInt(isTimeline), bitmap, videoObject);
    }
}
