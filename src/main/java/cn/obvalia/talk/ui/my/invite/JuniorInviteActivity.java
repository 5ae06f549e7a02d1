/*
 * Screen that shows an invite picture and offers share buttons for it. onCreate shows a loading
 * dialog and fetches the image through InviteHelper. It then preloads the bitmap, shows it with
 * rounded corners, and hands it to ShareHelper so the ShareSheet has content. Share icon clicks
 * are forwarded to the ShareSheet as item indexes. The nav bar's right text opens the invite rule
 * page in a web view.
 */
package cn.obvalia.talk.ui.my.invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class JuniorInviteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built in getViews for image sharing and later filled with content by
     * ShareHelper.shareJuniorInvite once the bitmap loads.
     */
    private ShareSheet shareHelper;
    /**
     * Null until the fetch returns a non-null PictureContent; onClick ignores share taps while it
     * is null.
     */
    private PictureContent inviteInfo;
    private ImageView pictureView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, JuniorInviteActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting_discount_share;
    }

    @Override
    protected void getViews() {
        shareHelper = new ShareSheet(this, ShareSheet.ShareType.kImage);
        pictureView = findViewById(R.id.imvPicture);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // The reused layout has a tip text and an extra share icon that this screen hides.
        findViewById(R.id.tvTip).setVisibility(View.GONE);
        findViewById(R.id.imvSharePalFish).setVisibility(View.GONE);
        getMNavBar().setRightTextColor(getResources().getColor(R.color.text_color_clickable));
        getMNavBar().setRightText(getString(R.string.junior_invite_rule));
    }

    @Override
    public void onClick(View view) {
        // Guards against taps before the invite image info has arrived or when the server returned
        // no image.
        if (inviteInfo != null) {
            int id = view.getId();
            if (R.id.imvShareWeChatFriend == id) {
                // Each icon id maps to a fixed ShareSheet item index; the ids must match those
                // registered in registerListeners.
                shareHelper.onEditItemSelected(2);
            } else if (R.id.imvShareSina == id) {
                shareHelper.onEditItemSelected(3);
            } else if (R.id.imvShareQQ == id) {
                shareHelper.onEditItemSelected(5);
            } else if (R.id.imvShareWeChat == id) {
                shareHelper.onEditItemSelected(1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both callback paths dismiss this dialog before doing anything else.
        LoadingDialog.show(this);
        InviteHelper.fetchInviteImage(new InviteHelper.InviteCallback() {
            @Override
            public void onInviteImage(PictureContent content) {
                LoadingDialog.dismiss(JuniorInviteActivity.this);
                inviteInfo = content;
                if (inviteInfo != null) {
                    // The bitmap is only shown and attached to the share sheet when loading
                    // succeeds; on failure the picture stays empty.
                    ServiceLocator.getPushService().preload(inviteInfo.getImageUrl(), new ImageLoader.LoadListener() {
                        @Override
                        public void onLoaded(boolean successful, Bitmap bmp) {
                            if (successful) {
                                // Corner radius is 2dp converted to pixels for the current screen
                                // density.
                                pictureView.setImageBitmap(BitmapUtils.roundCorners(bmp, DisplayUtils.dipToPx(2.0f, JuniorInviteActivity.this)));
                                ShareHelper.shareJuniorInvite(shareHelper, inviteInfo, bmp, inviteInfo.getImageUrl());
                            }
                        }
                    });
                }
            }

            @Override
            public void onInviteError(String msg) {
                LoadingDialog.dismiss(JuniorInviteActivity.this);
                ToastUtil.showLongToast(msg);
            }
        });

    }

    @Override
    protected void onNavBarRightViewClick() {
        WebViewActivity.open(this, WebUrlType.kInviteRule.getUrl());
    }

    /**
     * Registers the four share icons handled in onClick.
     */
    @Override
    protected void registerListeners() {
        findViewById(R.id.imvShareWeChatFriend).setOnClickListener(this);
        findViewById(R.id.imvShareSina).setOnClickListener(this);
        findViewById(R.id.imvShareQQ).setOnClickListener(this);
        findViewById(R.id.imvShareWeChat).setOnClickListener(this);
    }
}
