/*
 * Sends a share request to WeChat, QQ, QZone or Weibo according to a ShareConfig.ShareType and
 * turns the platforms' results into toasts. Each share method first stores the caller's
 * ShareCallback in a field and fills in defaults, then hands this object to the QQ helper as its
 * IUiListener. Only onWeixinResponse calls the stored callback, and only on success, so a newer
 * share call replaces the callback an earlier one was waiting on. QQ and Weibo outcomes show
 * toasts only.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.device.ToastUtil;

public class ShareHelper implements IUiListener {
  /**
   * Set by every share method; read only in onWeixinResponse, and may be null.
   */
  private ShareCallback callback;

  public ShareHelper() {
  }

  /**
   * Plain web-page share. A null bitmap becomes the drawable whose resource id getBuildType()
   * returns, and a null thumbUrl becomes kShareLogoUrl. The bitmap goes to WeChat and Weibo, and
   * the thumbnail URL goes to QQ and QZone. Types without a case do nothing.
   */
  public void shareWebPageWithBitmap(ShareConfig.ShareType type, Activity activity, String title, String description, String url, Bitmap bitmap, String thumbUrl, boolean hasTitle, ShareCallback callback) {
    this.callback = callback;
    if(bitmap == null) {
      bitmap = BitmapFactory.decodeResource(activity.getResources(), BaseApplication.getInstance().getBuildType());
    }

    if(thumbUrl == null) {
      thumbUrl = ShareUrl.kShareLogoUrl.getUrl();
    }

    switch(type) {
      case kWeiXin:
        WeChatShare.getInstance().shareWebpage(false, title, description, url, bitmap, hasTitle);
        break;
      case kWeiXinCircle:
        WeChatShare.getInstance().shareWebpage(true, title, description, url, bitmap, hasTitle);
        break;
      case kQzone:
        QqShareManager.getInstance().shareWebPage(activity, true, title, description, url, thumbUrl, this);
        break;
      case kQQ:
        QqShareManager.getInstance().shareWebPage(activity, false, title, description, url, thumbUrl, this);
        break;
      case kSina:
        // Weibo gets a single text. For example, hasTitle true with title "A", description "B" and
        // url "u" gives "A — B u" followed by a fixed sign-off; with hasTitle false the "A — "
        // part is dropped.
        String weiboContent = (hasTitle ? title + " — " : "") + description + " " + url + "（分享自@乐学）";
        WeiboShareHelper.getInstance().shareWithBitmap(activity, weiboContent, bitmap);
    }

  }

  /**
   * Same routing as shareWebPageWithBitmap, but WeChat receives a music message carrying musicUrl.
   * The default bitmap comes from bounes_share_logo and the default thumbnail URL from
   * kBounesShareLogoUrl.
   */
  public void shareWebPage(ShareConfig.ShareType type, Activity activity, String title, String description, String musicUrl, String url, Bitmap bitmap, String thumbUrl, boolean hasTitle, ShareCallback callback) {
    Logger.info("shareWebPage type: " + type + ", url: " + url + ", thumbUrl: " + thumbUrl);
    this.callback = callback;
    if(bitmap == null) {
      bitmap = BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableRes.bounes_share_logo);
    }

    if(thumbUrl == null) {
      thumbUrl = ShareUrl.kBounesShareLogoUrl.getUrl();
    }

    switch(type) {
      case kWeiXin:
        WeChatShare.getInstance().shareMusic(false, title, description, musicUrl, url, bitmap);
        break;
      case kWeiXinCircle:
        WeChatShare.getInstance().shareMusic(true, title, description, musicUrl, url, bitmap);
        break;
      case kQzone:
        QqShareManager.getInstance().shareWebPage(activity, true, title, description, url, thumbUrl, this);
        break;
      case kQQ:
        QqShareManager.getInstance().shareWebPage(activity, false, title, description, url, thumbUrl, this);
        break;
      case kSina:
        String weiboContent = (hasTitle ? title + " — " : "") + description + " " + url + "（分享自@乐学）";
        WeiboShareHelper.getInstance().shareWithBitmap(activity, weiboContent, bitmap);
    }

  }

  /**
   * Image share fills in no defaults: WeChat receives the bitmap, while QQ, QZone and Weibo
   * receive imagePath, so callers must supply whichever one the target uses.
   */
  public void shareImage(ShareConfig.ShareType type, Activity activity, boolean hasTitle, String title, String description, String url, Bitmap bitmap, String imagePath, ShareCallback callback) {
    this.callback = callback;
    switch(type) {
      case kWeiXin:
        WeChatShare.getInstance().shareImage(false, bitmap);
        break;
      case kWeiXinCircle:
        WeChatShare.getInstance().shareImage(true, bitmap);
        break;
      case kQzone:
        QqShareManager.getInstance().shareImage(activity, true, imagePath, this);
        break;
      case kQQ:
        QqShareManager.getInstance().shareImage(activity, false, imagePath, this);
        break;
      case kSina:
        String weiboContent = (hasTitle ? title + " — " : "") + description + " " + url + "（分享自@乐学）";
        WeiboShareHelper.getInstance().shareWithImageUrl(activity, weiboContent, imagePath);
    }

  }

  public void onWeiboResponse(BaseResponse baseResp) {
    // Code 0 shows a long success toast, code 2 shows a failure toast, and any other code shows
    // nothing; the ShareCallback is never called here.
    switch(baseResp.errCode) {
      case 0:
        ToastUtil.showLongToast("分享成功");
        break;
      case 2:
        ToastUtil.showToast("分享失败");
    }

  }

  public void onWeixinResponse(SendMessageToWX.Resp baseResp) {
    // Only code 0 reports success to the stored callback. Code -2 is silent, and every other code
    // shows a failure toast without calling the callback.
    if(baseResp.errCode == 0) {
      ToastUtil.showToast("分享成功");
      if(this.callback != null) {
        this.callback.onShareReturn(true);
      }
    } else if(-2 != baseResp.errCode) {
      ToastUtil.showToast("分享失败");
    }

  }

  @Override
  public void onCancel() {
  }

  @Override
  public void onError(UiError uiError) {
    ToastUtil.showToast("分享失败");
  }

  @Override
  public void onComplete(Object response) {
    ToastUtil.showLongToast("分享成功");
  }

  /**
   * Identical to shareWebPage except that WeChat receives a video message built from musicUrl and
   * url.
   */
  public void shareWebPageAlt(ShareConfig.ShareType type, Activity activity, String title, String description, String musicUrl, String url, Bitmap bitmap, String thumbUrl, boolean hasTitle, ShareCallback callback) {
    Logger.info("shareWebPage type: " + type + ", url: " + url + ", thumbUrl: " + thumbUrl);
    this.callback = callback;
    if(bitmap == null) {
      bitmap = BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableRes.bounes_share_logo);
    }

    if(thumbUrl == null) {
      thumbUrl = ShareUrl.kBounesShareLogoUrl.getUrl();
    }

    switch(type) {
      case kWeiXin:
        WeChatShare.getInstance().shareVideo(false, title, description, musicUrl, url, bitmap);
        break;
      case kWeiXinCircle:
        WeChatShare.getInstance().shareVideo(true, title, description, musicUrl, url, bitmap);
        break;
      case kQzone:
        QqShareManager.getInstance().shareWebPage(activity, true, title, description, url, thumbUrl, this);
        break;
      case kQQ:
        QqShareManager.getInstance().shareWebPage(activity, false, title, description, url, thumbUrl, this);
        break;
      case kSina:
        String weiboContent = (hasTitle ? title + " — " : "") + description + " " + url + "（分享自@乐学）";
        WeiboShareHelper.getInstance().shareWithBitmap(activity, weiboContent, bitmap);
    }

  }

  /**
   * Receives true after a successful WeChat share; nothing here ever passes false.
   */
  public interface ShareCallback {
    void onShareReturn(boolean success);
  }
}
