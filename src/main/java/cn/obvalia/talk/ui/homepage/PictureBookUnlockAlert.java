/*
 * Shows an overlay over the current activity that asks the user to unlock a picture book either by
 * signing in or by sharing it, then performs the unlock request. show() inflates the view into the
 * window's decor view; onFinishInflate runs during that inflate, looks up the child views and
 * wires the clicks, so bindData() can fill them right after. A click on the container either calls
 * unlockBook() directly for the sign-in lock type, or opens a ShareSheet whose successful return
 * (onShareReturn) calls unlockBook(). A successful unlock opens the book pages, notifies the
 * UnlockListener and removes the overlay.
 */
package cn.obvalia.talk.ui.homepage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareSheet;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.data.PictureBookExplainList;
import com.alvevel.reading.product.data.PictureBookProduct;
import com.alvevel.reading.product.ui.pages.PictureBookPagesActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookUnlockAlert extends RelativeLayout implements ShareHelper.ShareCallback {
    /**
     * Kept to resolve strings and to convert dp to pixels; all view lookups use the inflated
     * children.
     */
    private final Context context;
    private Book product;
    /**
     * Compared only against the sign-in lock value: any other value is handled as a share unlock,
     * and it is also sent to the server as the "action" parameter.
     */
    private int unlockType;
    private PictureBookProduct bookInfo;
    private Activity activity;

    public interface UnlockListener {
        void onUnlocked();
    }

    public static void show(Activity activity, Book product, PictureBookProduct productInfo,
                            int unlockType, UnlockListener unlockListener) {
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with the decor view as root but attachToRoot false gives the alert the decor
        // view's layout params while leaving it unattached until bindData has filled it.
        PictureBookUnlockAlert unlockAlert = (PictureBookUnlockAlert) inflater.inflate(AppResources.LayoutResources.view_picturebook_unlock_alert, decorView, false);
        unlockAlert.bindData(activity, product, productInfo, unlockType, unlockListener);
        decorView.addView(unlockAlert);
    }

    public PictureBookUnlockAlert(Context context) {
        super(context);
        this.context = context;
    }

    public PictureBookUnlockAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PictureBookUnlockAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PictureBookUnlockAlert(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
    }

    private void bindClickListeners() {
        findViewById(AppResources.IdResources.vgContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in lock needs no extra step, so the request is sent immediately.
                if (unlockType == PictureBookExplainList.LockType.signInLock.getValue()) {
                    unlockBook();
                } else {
                    // Share-unlock: the book is unlocked once the share returns successfully
                    final ShareSheet shareSheet = new ShareSheet(activity);
                    shareSheet.setShareCallback(PictureBookUnlockAlert.this);
                    // The share content is built only after the share image load finishes; the
                    // bitmap is passed on whether or not success is true.
                    ServiceLocator.getPushService().preload(product.getShareImageUrl(), new ImageLoader.LoadListener() {
                        @Override
                        public void onLoaded(boolean success, Bitmap bmp) {
                            // The URL format receives five values in order: product id, book id, a
                            // literal "0", the current user id and the app type.
                            shareSheet.setWebPageContent(context.getString(AppResources.StringRes.unlock_share_title, product.getTitle()),
                                    context.getString(AppResources.StringRes.unlock_share_content),
                                    String.format(ShareUrl.kSharePictureBookProduct.getUrl(),
                                            bookInfo.getProductId() + "", product.getBookId() + "", 0 + "",
                                            "" + ServiceLocator.getHttpClient().getUserId(), BaseApplication.getAppType()),
                                    bmp, product.getCoverUrl());
                            // Called only after setWebPageContent, so the share started here
                            // already carries the title, link and image.
                            shareSheet.onEditItemSelected(2);
                        }
                    });
                }
            }
        });
        // closeButton is assigned in onFinishInflate just before this method runs, so it is not
        // null here.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Calling this again after removal does nothing because getParent() then returns null.
     */
    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private ImageView coverView;
    private TextView studyCountView;
    private TextView unlockButton;
    private TextView tipView;
    private ImageView closeButton;


    /**
     * Must run after inflation, since it writes into the child views found in onFinishInflate.
     */
    public void bindData(Activity activity, Book product, PictureBookProduct productInfo,
                         int unlockType, final UnlockListener unlockListener) {
        this.activity = activity;
        this.product = product;
        this.bookInfo = productInfo;
        this.unlockType = unlockType;
        this.unlockListener = unlockListener;

        // The cover is drawn with rounded corners of 8 dp converted to pixels for this screen's
        // density.
        ServiceLocator.getPushService().displayRounded(product.getCoverUrl(), coverView, DisplayUtils.dipToPx(8.0F, context));
        studyCountView.setText(context.getString(AppResources.StringRes.study_count, productInfo.getPlayCount()));
        if (unlockType == PictureBookExplainList.LockType.signInLock.getValue()) {
            unlockButton.setBackgroundResource(AppResources.DrawableResources.shape_picturebook_unlock_bg_yellow);
            unlockButton.setText(context.getResources().getString(AppResources.StringRes.unlock_sign_in));
            tipView.setText(context.getResources().getString(AppResources.StringRes.unlock_sign_in_tip));
        } else {
            unlockButton.setBackgroundResource(AppResources.DrawableResources.shape_picturebook_unlock_bg_green);
            unlockButton.setText(context.getResources().getString(AppResources.StringRes.unlock_share));
            tipView.setText(context.getResources().getString(AppResources.StringRes.unlock_share_tip));
        }

    }

    /**
     * May be null; unlockBook checks it before calling.
     */
    private UnlockListener unlockListener;

    /**
     * Posts the book id and unlock type, and blocks further clicks until the response arrives so a
     * second request cannot start while one is pending.
     */
    private void unlockBook() {
        JSONObject params = new JSONObject();
        try {
            params.put("bookid", product.getBookId());
            params.put("action", this.unlockType);
        } catch (JSONException e) {

        }

        unlockButton.setClickable(false);
        findViewById(AppResources.IdResources.vgContainer).setEnabled(false);
        ApiClient.post("/ugc/picturebook/unlock", params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (unlockType == PictureBookExplainList.LockType.signInLock.getValue()) {
                        EventReporter.reportEvent(context, "Unlock_Picbooks", "签到解锁成功");
                    } else {
                        EventReporter.reportEvent(context, "Unlock_Picbooks", "分享解锁成功");
                    }

                    // The pages activity is opened first; the overlay stays for another 200 ms
                    // before it is removed.
                    PictureBookPagesActivity.openProduct(context, bookInfo.getProductId(), product.getOrientation(), 2);
                    // Runs on this view's message queue, so the listener call and dismiss happen
                    // on the UI thread after the new activity has been started.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (unlockListener != null) {
                                unlockListener.onUnlocked();
                            }
                            dismiss();
                        }
                    }, 200);
                } else {
                    // On failure both click targets are re-enabled so the user can try again; the
                    // alert stays open.
                    unlockButton.setClickable(true);
                    findViewById(AppResources.IdResources.vgContainer).setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs inside inflate(), before show() calls bindData(), so all view fields are set by then.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverView = findViewById(AppResources.IdResources.ivCover);
        studyCountView = findViewById(AppResources.IdResources.tvStudyCount);
        unlockButton = findViewById(AppResources.IdResources.tvUnlock);
        tipView = findViewById(AppResources.IdResources.tvTip);
        closeButton = (ImageView) findViewById(AppResources.IdResources.ivClose);

        bindClickListeners();
    }

    @Override
    public void onShareReturn(boolean shared) {
        if (shared) {
            unlockBook();
        }
    }

    // Any touch that reaches the alert itself closes it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so the views of the activity underneath never receive
        // it.
        dismiss();
        return true;
    }
}
