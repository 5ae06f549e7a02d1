/*
 * Wraps one lazily created Tencent client, built from the QQ app id and application context in
 * ShareConfig, for QQ login and for sharing images and web pages to QQ or QZone. Every call hands
 * its results to the caller's IUiListener rather than returning them.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QqShareManager {
  private Tencent tencent;
  private static QqShareManager instance;

  private QqShareManager() {
    this.tencent = Tencent.createInstance(ShareConfig.getQqAppId(), ShareConfig.getAppContext());
  }

  public static QqShareManager getInstance() {
    if(instance == null) {
      instance = new QqShareManager();
    }

    return instance;
  }

  public void requestUserInfo(Activity activity, IUiListener listener) {
    this.tencent.login(activity, "get_simple_userinfo", listener);
  }

  /**
   * isShareOr only switches the cflag value between 1 and 0; the image is referenced by its local
   * path.
   */
  public void shareImage(Activity activity, boolean isShareOr, String url, IUiListener listener) {
    Bundle params = new Bundle();
    params.putString("imageLocalUrl", url);
    params.putInt("req_type", 5);
    params.putInt("cflag", isShareOr?1:0);
    this.tencent.shareToQQ(activity, params, listener);
  }

  public void shareWebPage(Activity activity, boolean isShareQZone, String title, String descrip, String targetUrl, String thumnailUrl, IUiListener listener) {
    Bundle params = new Bundle();
    // An empty title promotes the description to the title and replaces the summary with a fixed
    // sign-off. For example, title "" with description "Lesson" is shared with the title "Lesson".
    if(TextUtils.isEmpty(title)) {
      title = descrip;
      descrip = "分享自乐学";
    }

    params.putString("title", title);
    params.putString("targetUrl", targetUrl);
    params.putString("summary", descrip);
    // QZone expects imageUrl as a list while QQ takes a single string; both use req_type 1.
    if(isShareQZone) {
      ArrayList<String> imageUrls = new ArrayList<>();
      imageUrls.add(thumnailUrl);
      params.putStringArrayList("imageUrl", imageUrls);
      params.putInt("req_type", 1);
      this.tencent.shareToQzone(activity, params, listener);
    } else {
      params.putString("imageUrl", thumnailUrl);
      params.putInt("req_type", 1);
      this.tencent.shareToQQ(activity, params, listener);
    }

  }
}
