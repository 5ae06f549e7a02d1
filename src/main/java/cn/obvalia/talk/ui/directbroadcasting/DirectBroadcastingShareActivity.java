/*
 * Share page for a live room: start reports an entry event, owner or free/discount, and launches
 * it with the RoomInfo extra. After setup, onCreate requests the room's share image; on success it
 * stores the URL and picture, shows the tip, and preloads the image. Once the bitmap loads, it is
 * shown with rounded corners and the share sheet is configured with it and with the room's share
 * message. Channel icon clicks are ignored until sharePicture is set and then map to fixed
 * ShareSheet item numbers, while the nav bar's right entry opens shareUrl.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class DirectBroadcastingShareActivity extends BaseActivity implements View.OnClickListener {

    private ImageView pictureView;
    private ImageView palFishView;
    private TextView tipView;
    private ShareSheet shareSheet;
    private RoomInfo roomInfo;
    private PictureContent sharePicture;
    private String shareUrl;

    /**
     * Adds the room's share message, with its action, as the sheet's content; nothing is added
     * when the room or its message is missing.
     */
    private void addShareContent() {
        if (roomInfo != null) {
            ShareMessage shareMessage = roomInfo.toShareInfo();
            if (shareMessage != null) {
                ShareItem shareInfo = new ShareItem(MessageType.kDirectBroadcastingShare,
                        shareMessage.toJsonWithAction().toString());
                shareSheet.setShareContent(shareInfo);
            }
        }
    }

    public static void start(Activity activity, RoomInfo roomInfo, int requestCode) {
        // Rooms owned by the current user report under a separate event name; others report as
        // free or discount shares depending on the room.
        if (roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId()) {
            EventReporter.reportEvent(activity, "tab_share_live_cast_after_create", "页面进入");
        } else {
            EventReporter.reportEvent(activity, roomInfo.isFree() ? "free_share" : "discount_share", "页面进入");
        }
        Intent intent = new Intent(activity, DirectBroadcastingShareActivity.class);
        intent.putExtra("room_info", roomInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isOwnRoom() {
        return roomInfo != null && roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting_discount_share;
    }

    @Override
    protected void getViews() {
        // For the owner's own room the right nav text is cleared.
        if (isOwnRoom()) {
            getMNavBar().setRightText("");
        }
        shareSheet = new ShareSheet(this, ShareSheet.ShareType.kImage);
        pictureView = findViewById(R.id.imvPicture);
        palFishView = findViewById(R.id.imvSharePalFish);
        tipView = findViewById(R.id.tvTip);
    }

    @Override
    protected boolean initData() {
        roomInfo = (RoomInfo) getIntent().getSerializableExtra("room_info");
        // A room without a teacher is refused, as well as a missing room.
        return roomInfo != null && roomInfo.getTeacher() != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setRightTextColor(getResources().getColor(R.color.text_color_clickable));
        // The resource for the first share icon is taken from the application's push type.
        palFishView.setImageResource(BaseApplication.getInstance().getPushType());
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until the share image request has succeeded.
        if (sharePicture == null) {
            return;
        }

        if (roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId()) {
            EventReporter.reportEvent(this, "tab_share_live_cast_after_create", "点击所有分享渠道");
        } else {
            EventReporter.reportEvent(this, roomInfo.isFree() ? "free_share" : "discount_share",
                    "点击所有分享渠道");
        }

        int itemId = v.getId();
        // Each icon id is mapped to a fixed ShareSheet item number; unknown ids are ignored after
        // the event is reported.
        if (R.id.imvSharePalFish == itemId) {
            shareSheet.onEditItemSelected(7);

        } else if (R.id.imvShareWeChatFriend == itemId) {
            shareSheet.onEditItemSelected(2);

        } else if (R.id.imvShareSina == itemId) {
            shareSheet.onEditItemSelected(3);

        } else if (R.id.imvShareQQ == itemId) {
            shareSheet.onEditItemSelected(5);

        } else if (R.id.imvShareWeChat == itemId) {
            shareSheet.onEditItemSelected(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share image is requested only when initData accepted the room (a room without a
        // teacher is read but refused, and the page then finishes with no views).
        if (roomInfo != null && !isFinishing()) {
            // The loading dialog is dismissed in both the success and failure callbacks.
            LoadingDialog.show(this);
            LivecastApi.getShareImage(roomInfo.getLid(), new LivecastApi.ShareImageCallback() {
                @Override
                public void onSuccess(PictureContent picture, String url, String tip) {
                    LoadingDialog.dismiss(DirectBroadcastingShareActivity.this);
                    shareUrl = url;
                    sharePicture = picture;
                    // An empty tip hides the view; otherwise the tip is rendered as HTML.
                    if (TextUtils.isEmpty(tip)) {
                        tipView.setVisibility(View.GONE);
                    } else {
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setText(Html.fromHtml(tip));
                    }
                    if (sharePicture != null) {
                        // The share sheet is set up only after the bitmap loads; the shown copy
                        // gets 2dp rounded corners while the unrounded bitmap goes to ShareHelper.
                        ServiceLocator.getPushService().preload(sharePicture.getImageUrl(), new ImageLoader.LoadListener() {
                            @Override
                            public void onLoaded(boolean success, Bitmap image) {
                                if (success) {
                                    Bitmap corner = BitmapUtils.roundCorners(image, DisplayUtils
                                            .dpToPx(2, DirectBroadcastingShareActivity.this));
                                    pictureView.setImageBitmap(corner);
                                    ShareHelper.shareDirectBroadcasting(shareSheet, sharePicture, image, sharePicture.getImageUrl(), roomInfo);
                                    addShareContent();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String reason) {
                    LoadingDialog.dismiss(DirectBroadcastingShareActivity.this);
                    ToastUtil.showLongToast(reason);
                }
            });
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // shareUrl is null until the share image request succeeds.
        WebViewActivity.open(this, shareUrl);
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.imvShareWeChatFriend).setOnClickListener(this);
        findViewById(R.id.imvShareSina).setOnClickListener(this);
        findViewById(R.id.imvShareQQ).setOnClickListener(this);
        findViewById(R.id.imvSharePalFish).setOnClickListener(this);
        findViewById(R.id.imvShareWeChat).setOnClickListener(this);
    }
}
