/*
 * Shows a single zoomable picture from a BitmapTask in a PhotoView, with a spinning loading
 * indicator and download and share buttons that stay hidden until showOperations is called.
 * setPicture releases any earlier task, then either shows the task's placeholder at once or
 * registers as a listener and waits for onBitmapReady. Callbacks from a task that is no longer
 * current are ignored. release, which also runs on detach, removes the listener and clears the
 * task. The download button copies the task's file into the account's public directory and starts
 * a media scan.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.Recyclable;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.MediaScanner;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements Recyclable through release, which callers can use to detach the view from its task
 * before reuse.
 */
public class ZoomPictureView extends FrameLayout implements BitmapTask.OnBitmapReadyListener, Recyclable {

    private PhotoView photoView;
    private Context context;
    private RotateAnimation loadingAnimation;
    private ImageView progressView;
    private View operationsView;
    private BitmapTask picture;
    private ShareListener shareListener;

    /**
     * When disableTapJump is false, a tap on the picture finishes the hosting Activity, provided
     * the context is one.
     */
    public ZoomPictureView(Context context, boolean disableTapJump, ShareListener shareListener) {
        super(context);
        this.context = context;
        this.shareListener = shareListener;
        initViews();
        bindButtons();
        // The operations bar starts hidden and only showOperations reveals it.
        operationsView.setVisibility(GONE);

        if (!disableTapJump) {
            // Tapping the picture closes the hosting activity
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    private void bindButtons() {
        findViewById(AppResources.IdResources.imvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPicture();
            }
        });
        findViewById(AppResources.IdResources.imvShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    // The share button passes the current task's key to the share listener, and
                    // does nothing if no listener was given.
                    shareListener.sharePicture(picture.getKey());
                }
            }
        });
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.zoom_image_layout, this);
        photoView = findViewById(AppResources.IdResources.zoom_image_view);
        progressView = findViewById(AppResources.IdResources.imageProgress);
        operationsView = findViewById(AppResources.IdResources.vgOperations);
        initAnimation();
    }

    private void initAnimation() {
        // The spinner turns around its own centre at a constant speed, one turn every 1.5 s.
        loadingAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1500);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void showLoading() {
        progressView.setVisibility(VISIBLE);
        progressView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        // INVISIBLE keeps the spinner's layout space, so the picture does not shift when loading
        // ends. The animation is cleared so it stops running.
        progressView.setVisibility(INVISIBLE);
        progressView.clearAnimation();
    }

    private void downloadPicture() {
        // Copying goes ahead only when isFailed() returns true for the current task.
        if (!picture.isFailed()) {
            return;
        }

        // The task's URL is used as a local file path, and only its file name is reused for the
        // copy.
        File file = new File(picture.getUrl());
        // The public picture directory is joined to the file name by plain string concatenation,
        // so it must end with a separator. ".jpg" is appended to the source name as it stands.
        File out = new File(ServiceLocator.getAccountStore().getPublicDir() + file.getName() + ".jpg");
        FileUtils.copyFile(file, out);

        new MediaScanner(context, out);
        // The toast text is Chinese or English depending on DisplayUtils.isChinese(), followed by
        // the absolute path of the copy.
        ToastUtil.showLongToast((DisplayUtils.isChinese() ? "已保存到" : "Saved to ")
                + out.getAbsolutePath());
    }

    private void setLocalFileImage(BitmapTask task) {
        // The displayed bitmap is the task's placeholder, both when a load succeeds and when
        // setPicture finds isFailed() true.
        Bitmap b = task.getPlaceholder();
        photoView.setImageBitmap(b);
    }

    public void showOperations() {
        operationsView.setVisibility(VISIBLE);
    }

    @Override
    public void onBitmapReady(BitmapTask task, boolean succeed, int error, String errmsg) {
        // A callback from a task replaced by a later setPicture no longer matches picture and is
        // dropped, so a stale image cannot overwrite the current one.
        if (picture == task) {
            hideLoading();
            // The listener is removed after the first matching callback, so each setPicture gets
            // at most one result.
            task.removeListener(this);
            if (succeed) {
                setLocalFileImage(task);
            } else {
                // On failure the spinner is still hidden and the error message is shown as a
                // toast.
                ToastUtil.showToast(errmsg);
            }
        }
    }

    @Override
    public void release() {
        // This can be called repeatedly. Setting picture to null also makes any later callback
        // fail the check in onBitmapReady.
        if (picture != null) {
            picture.removeListener(this);
            picture = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    public void setPicture(BitmapTask picture) {
        // Unhooking the old task first stops it from reporting into this view after the switch.
        release();
        this.picture = picture;

        if (picture.isFailed()) {
            hideLoading();
            setLocalFileImage(picture);
        } else {
            showLoading();
            // The previous image is cleared so it is not shown under the spinner while the new
            // task loads.
            photoView.setImageBitmap(null);
            picture.addListener(this);
            // The listener is added before setLoading, so a result reported during that call still
            // reaches onBitmapReady.
            picture.setLoading(true);
        }
    }

    public interface ShareListener {
        void sharePicture(String url);
    }
}
