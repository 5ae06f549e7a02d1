/*
 * Collects the content to share, shows a bottom sheet of share targets, and turns the chosen item
 * into a share call. Callers must set content through the setters before showShareSheet, because
 * onEditItemSelected reads the fields only when an item is picked. Selection maps the sheet's item
 * ids to a ShareConfig.ShareType. It then picks the share method on the object from
 * ServiceLocator.getPreferenceStore() according to this sheet's ShareType. Copy-link and in-app
 * sharing return early, and static helpers build the invite and tutor texts.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.util.ArrayList;

public class ShareSheet implements XCEditSheet.EditSheetListener {
  private Activity activity;
  private String title;
  private String description;
  private String url;
  private String thumbUrl;
  private String imagePath;
  private Bitmap thumbnail;
  private boolean hasTitleAndDescription;
  private ShareType shareType;
  private String mediaUrl;
  private ShareHelper.ShareCallback shareCallback;
  private ShareItem shareContent;


  public ShareSheet(Activity activity) {
    this(activity, "分享给好友", ShareType.kWebPage);
  }

  public ShareSheet(Activity activity, ShareType shareType) {
    this(activity, "分享给好友", shareType);
  }

  /**
   * The title given here is used as the shared title unless setWebPageContent later replaces it.
   */
  public ShareSheet(Activity activity, String title, ShareType shareType) {
    this.activity = activity;
    this.title = title;
    this.shareType = shareType;
  }

  public static String buildTeacherMessage(String tutorName) {
    return buildTeacherMessage(tutorName, false);
  }

  public static String buildGroupInviteMessage(String userName, String groupName) {
    // Picks Chinese or English wording using DisplayUtils.isChinese(). For example, in English,
    // "Ann" and "Club" give Ann invites you to join the group "Club",click to join.
    return userName + (DisplayUtils.isChinese() ? "邀请你加入群" : " invites you to join the group ") + "\"" + groupName + "\"" + (DisplayUtils.isChinese() ? "，点击加入" : ",click to join");
  }

  public static String buildTeacherMessage(String tutorName, boolean isSelf) {
    String message;
    // isSelf selects a first-person introduction by the tutor; otherwise the text recommends the
    // tutor to a friend.
    if(isSelf) {
      message = "我是" + tutorName + "老师，我在乐学等你，一起成为能用英语交流的人";
    } else {
      message = "我觉得乐学上的" + tutorName + "老师太棒了，你也来试试吧！";
    }

    return message;
  }

  public void setThumbnail(Bitmap thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setShareCallback(ShareHelper.ShareCallback shareCallback) {
    this.shareCallback = shareCallback;
  }

  public void setShareContent(ShareItem shareContent) {
    this.shareContent = shareContent;
  }

  public void setWebPageContent(String title, String description, String shareUrl, Bitmap thumbnail, String thumbnailUrl) {
    this.setWebPageContent(title, description, shareUrl, thumbnail, thumbnailUrl, false);
  }

  public void setWebPageContent(String title, String description, String shareUrl, Bitmap thumbnail, String thumbnailUrl, boolean isPersonalClass) {
    this.title = title;
    // A null description becomes empty, which also makes hasTitleAndDescription false. For
    // example, title "T" with a null description is shared to Weibo without the "T — " prefix.
    if(description == null) {
      description = "";
    }

    this.description = description;
    this.url = shareUrl;
    this.thumbnail = thumbnail;
    this.thumbUrl = thumbnailUrl;
    this.hasTitleAndDescription = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(description);
  }

  public void setMusicContent(String title, String description, String musicUrl, String shareUrl, Bitmap thumbnail, String thumbnailUrl) {
    // mediaUrl is used by both the kMusic and the kVideo branches of onEditItemSelected.
    this.mediaUrl = musicUrl;
    this.setWebPageContent(title, description, shareUrl, thumbnail, thumbnailUrl);
  }

  public void showShareSheet(String subTitle, boolean needShareWithPalFish, XCEditSheet.EditSheetListener editSheetListener) {
    ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
    // The in-app target, id 7, is listed first, with an icon id taken from getServerEnv(). The
    // fixed targets follow with ids 2, 1, 3, 4, 5 and 6.
    if(needShareWithPalFish) {
      items.add(new XCEditSheet.SheetItem(7, BaseApplication.getInstance().getServerEnv(), this.activity.getString(AppResources.StringRes.palfish)));
    }

    items.add(new XCEditSheet.SheetItem(2, AppResources.DrawableRes.wx_circle_logo, this.activity.getString(AppResources.StringRes.wx_circle)));
    items.add(new XCEditSheet.SheetItem(1, AppResources.DrawableRes.wx_logo, this.activity.getString(AppResources.StringRes.wx_friend)));
    items.add(new XCEditSheet.SheetItem(3, AppResources.DrawableRes.sina_logo, this.activity.getString(AppResources.StringRes.sina)));
    items.add(new XCEditSheet.SheetItem(4, AppResources.DrawableRes.qzone_logo, this.activity.getString(AppResources.StringRes.q_zone)));
    items.add(new XCEditSheet.SheetItem(5, AppResources.DrawableRes.qq_logo, this.activity.getString(AppResources.StringRes.qq)));
    items.add(new XCEditSheet.SheetItem(6, AppResources.DrawableRes.copy_link, this.activity.getString(AppResources.StringRes.copy_link)));
    // With no listener, the sheet reports picks to this object. A supplied listener takes them
    // instead, so none of the handling below runs unless that listener forwards them.
    if(editSheetListener == null) {
      editSheetListener = this;
    }

    XCEditSheet.show(this.activity, subTitle, items, editSheetListener);
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public void showShareSheet(String subTitle, boolean needShareWithPalFish) {
    this.showShareSheet(subTitle, needShareWithPalFish, null);
  }

  @Override
  public void onEditItemSelected(int itemType) {
    ShareConfig.ShareType shareTo = null;
    // Ids 1 to 5 choose an external platform. Any id outside 1 to 7 leaves shareTo null, so
    // nothing is shared, though the external-channel event may still be reported.
    switch(itemType) {
      case 1:
        shareTo = ShareConfig.ShareType.kWeiXin;
        break;
      case 2:
        shareTo = ShareConfig.ShareType.kWeiXinCircle;
        break;
      case 3:
        shareTo = ShareConfig.ShareType.kSina;
        break;
      case 4:
        shareTo = ShareConfig.ShareType.kQzone;
        break;
      case 5:
        shareTo = ShareConfig.ShareType.kQQ;
        break;
      case 6:
        // Copies only the URL and reports no event.
        ClipboardUtils.copyText(this.activity, this.url);
        return;
      case 7:
        // In-app sharing passes shareContent rather than the web-page fields, and reports its own
        // analytics event before returning.
        PalFishShareActivity.start(this.activity, this.shareContent);
        EventReporter.reportEvent(BaseApplication.getInstance(), BaseApplication.isServicerApp()?"group_servicer":"group_customer", "分享给乐学好友");
        return;
    }

    // The external-channel event is reported only when shareContent was set, under the servicer or
    // the customer event id.
    if(this.shareContent != null) {
      EventReporter.reportEvent(BaseApplication.getInstance(), BaseApplication.isServicerApp()?"group_servicer":"group_customer", "分享给外部渠道");
    }

    if(shareTo != null) {
      // kText has no branch, so a text-type sheet shares nothing to external platforms.
      if(this.shareType == ShareType.kWebPage) {
        ServiceLocator.getPreferenceStore().shareWebPageWithBitmap(shareTo, this.activity, this.title, this.description, this.url, this.thumbnail, this.thumbUrl, this.hasTitleAndDescription, this.shareCallback);
      } else if(this.shareType == ShareType.kMusic) {
        ServiceLocator.getPreferenceStore().shareWebPage(shareTo, this.activity, this.title, this.description, this.mediaUrl, this.url, this.thumbnail, this.thumbUrl, this.hasTitleAndDescription, this.shareCallback);
      } else if(this.shareType == ShareType.kVideo) {
        ServiceLocator.getPreferenceStore().shareWebPageAlt(shareTo, this.activity, this.title, this.description, this.mediaUrl, this.url, this.thumbnail, this.thumbUrl, this.hasTitleAndDescription, this.shareCallback);
      } else if(this.shareType == ShareType.kImage) {
        ServiceLocator.getPreferenceStore().shareImage(shareTo, this.activity, this.hasTitleAndDescription, this.title, this.description, this.url, this.thumbnail, this.imagePath, this.shareCallback);
      }
    }

  }

  /**
   * Selects which share method onEditItemSelected calls: web page, music, video or image. kWebPage
   * is the default of the one-argument constructor.
   */
  public static enum ShareType {
    kImage,
    kText,
    kWebPage,
    kMusic,
    kVideo;

    private ShareType() {
    }
  }
}
