/*
 * Shows an image share page for a course class and lets the user pick one of five share channels.
 * start() keeps the class in a static field and passes the picture in the Intent, and initData
 * gathers both. After super.onCreate, the picture's image is preloaded. A successful load fills
 * the preview, hands the bitmap and class to the share helpers, and then makes the class's share
 * card the sheet content. Each channel button forwards a fixed channel code to the ShareSheet,
 * whose callback reports successful shares.
 */
package cn.obvalia.talk.ui.appointment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.share.ShareItem;

public class OfficialClassAppointmentShareActivity extends BaseActivity implements View.OnClickListener {
    private PictureContent picture;
    /**
     * Created in image mode in getViews; the load callback in onCreate fills it and onClick
     * triggers it.
     */
    private ShareSheet shareHelper;
    private ImageView pictureView, palFishView;
    private Course courseClass;

    // Set by start() and taken over (and cleared) by initData()
    private static Course pendingClass = null;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_official_class_appointment_share;
    }

    @Override
    protected void getViews() {
        shareHelper = new ShareSheet(this, ShareSheet.ShareType.kImage);
        pictureView = findViewById(AppResources.IdResources.imvPicture);
        palFishView = findViewById(AppResources.IdResources.imvSharePalFish);

        // Only a successful share is reported; a failed or cancelled return does nothing here.
        shareHelper.setShareCallback(new ShareHelper.ShareCallback() {
            @Override
            public void onShareReturn(boolean success) {
                if (success) {
                    EventReporter.reportEvent(OfficialClassAppointmentShareActivity.this,
                            "Book_Mini_Class", "邀请好友页面分享成功");
                }
            }
        });
    }

    /**
     * Stores the class statically before launching, so the most recent call's class reaches
     * initData.
     */
    public static void start(final Context context, Course classItem, PictureContent picture) {
        // A second start() before this page reads the field replaces the class, while each Intent
        // carries its own picture.
        pendingClass = classItem;
        EventReporter.reportEvent(context,
                "Book_Mini_Class", "邀请好友页面弹出");
        Intent intent = new Intent(context, OfficialClassAppointmentShareActivity.class);
        intent.putExtra("picture", picture);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // The pending class stays set, so a page recreated after a configuration change still has it.
        courseClass = pendingClass;
        picture = (PictureContent) getIntent().getSerializableExtra("picture");
        // True only when both the class and the picture are present.
        return courseClass != null && picture != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setRightTextColor(getResources().getColor(AppResources.ColorResources.text_color_clickable));
        // The icon of this channel button comes from BaseApplication.getPushType() rather than
        // from the layout.
        palFishView.setImageResource(BaseApplication.getInstance().getPushType());
    }

    @Override
    protected void registerListeners() {
        findViewById(AppResources.IdResources.imvShareWeChatFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.imvShareSina).setOnClickListener(this);
        findViewById(AppResources.IdResources.imvShareQQ).setOnClickListener(this);
        findViewById(AppResources.IdResources.imvSharePalFish).setOnClickListener(this);
        findViewById(AppResources.IdResources.imvShareWeChat).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Until initData has supplied a picture, every click is ignored; clicks on views other
        // than the five buttons fall through all branches.
        if (picture == null) {
            return;
        }

        // Share channel codes understood by ShareSheet.onEditItemSelected
        int id = view.getId();
        if (AppResources.IdResources.imvSharePalFish == id) {
            shareHelper.onEditItemSelected(7);
        } else if (AppResources.IdResources.imvShareWeChatFriend == id) {
            shareHelper.onEditItemSelected(2);
        } else if (AppResources.IdResources.imvShareSina == id) {
            shareHelper.onEditItemSelected(3);
        } else if (AppResources.IdResources.imvShareQQ == id) {
            shareHelper.onEditItemSelected(5);
        } else if (AppResources.IdResources.imvShareWeChat == id) {
            shareHelper.onEditItemSelected(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // picture is assigned only in initData, so the preload runs only if initData has already
        // run by the time super.onCreate returns.
        if (picture != null) {
            ServiceLocator.getPushService().preload(picture.getImageUrl(),
                    new ImageLoader.LoadListener() {
                        @Override
                        public void onLoaded(boolean success, final Bitmap bitmap) {
                            // On a failed load neither the preview nor the share content is set,
                            // so the sheet keeps whatever content it already had.
                            if (success) {
                                // Corners are rounded with a radius of 2 dp, converted to pixels
                                // for the current display.
                                pictureView.setImageBitmap(BitmapUtils.roundCorners(bitmap,
                                        DisplayUtils.dpToPx(2.0F, OfficialClassAppointmentShareActivity.this)));

                                cn.obvalia.talk.ui.utils.share.ShareHelper.shareOfficialClass(shareHelper, picture, bitmap, courseClass);
                                // Runs after shareOfficialClass, so the share card set here is the
                                // last content placed on the sheet.
                                shareClass();
                            }
                        }
                    });

        }
    }

    /**
     * Sets the sheet content to the class's share card, serialized by toJsonWithAction and tagged
     * as a course class share; does nothing when the class or its card is null.
     */
    private void shareClass() {
        if (courseClass != null) {
            ShareCard card = courseClass.getShareCard();
            if (card != null) {
                shareHelper.setShareContent(new ShareItem(MessageType.kShareCourseClass, card.toJsonWithAction().toString()));
            }
        }
    }
}
