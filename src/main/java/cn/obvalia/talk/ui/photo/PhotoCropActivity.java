/*
 * Base screen for picking, cropping and uploading an avatar, with the final bitmap left to
 * subclasses through onPictureReady. The flow runs pickPicture, then the picker result in
 * onActivityResult, then cropPicture, then the crop result, then startCrop, which uploads
 * clippedFile, and finally the onResult callback. The cropper and the uploader share one file,
 * clippedFile, named after the current user id, which initData must create before any of the other
 * steps run.
 */
package cn.obvalia.talk.ui.photo;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AvatarTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.ImageCropper;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 头像的获取：有照片选择器选择图片和截图两个页面。
 */
public abstract class PhotoCropActivity extends BaseActivity implements AvatarTask.AvatarCallback {

    /**
     * Request codes that onActivityResult uses to tell the picker result (1000) from the crop
     * result (1001).
     */
    protected final int requestPickPicture = 1000;
    protected final int requestCrop = 1001;

    /**
     * Output of the crop and input of the upload; set in initData as "<userId>.clipped" inside the
     * account picture directory.
     */
    protected File clippedFile;


    /**
     * 选择图片
     */
    protected void pickPicture() {
        DisplayUtils.hideKeyboard(this);

        PictureSelectOptions options = new PictureSelectOptions();
        // Only one picture, and no camera entry, so onActivityResult only needs the first item.
        options.maxCount = 1;
        options.showCamera = false;
        SelectLocalPicturesActivity.start(this, options, requestPickPicture);
    }

    protected abstract void onPictureReady(Bitmap bitmap);

    public void cropPicture(String path) {
        // Deletes the previous output first, so the file that is uploaded comes from this crop.
        clippedFile.delete();
        File pictureFile = new File(path);
        // Asks for a 1:1 crop written to clippedFile; if cropImage returns false, startCrop is
        // called right away instead of waiting for a crop result.
        if (!ImageCropper.cropImage(this, 1, 1,
                Uri.fromFile(pictureFile), Uri.fromFile(clippedFile), requestCrop)) {
            startCrop();
        }
    }

    @Override
    public void onResult(boolean result, String msg) {
        // Callback from uploadAvatar; it closes the dialog that startCrop opened, whatever the
        // outcome.
        LoadingDialog.dismiss(PhotoCropActivity.this);
        if (result) {
            // On success an AppUpdateManager update-status event is posted before the bitmap is
            // handed on.
            EnumHolder event = new EnumHolder(AppUpdateManager.UpdateEvent.kAppUpdateStatus);
            EventBus.getDefault().post(event);
            // Reads the uploaded file back from disk through DrawableUtils.decodeSampled with a
            // size argument of 800, then passes it to the subclass.
            Bitmap bitmap = DrawableUtils.decodeSampled(clippedFile.getPath(), 800);
            onPictureReady(bitmap);
            ToastUtil.showToast(AppResources.StringRes.success);
        } else {
            ToastUtil.showToast(msg);
        }
    }

    /**
     * Despite its name, this step uploads clippedFile as the avatar, and this activity is the
     * callback that receives the result.
     */
    protected void startCrop() {
        LoadingDialog.show(this);
        ServiceLocator.getRequestClient().uploadAvatar(clippedFile.getAbsolutePath(), this);
    }

    @Override
    protected boolean initData() {
        clippedFile = new File(ServiceLocator.getAccountStore().getPicDir(), ServiceLocator.getHttpClient().getUserId() + ".clipped");
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestPickPicture == requestCode) {
            if (RESULT_OK == resultCode) {
                @SuppressWarnings("unchecked")
                ArrayList<PictureSource.LocalPicture> pictures = (ArrayList<PictureSource.LocalPicture>) data
                        .getSerializableExtra("pics");
                // A cancelled or empty pick (RESULT_OK with no "pics") falls through without
                // starting a crop.
                if (pictures != null && !pictures.isEmpty()) {
                    PictureSource.LocalPicture picture = pictures.get(0);
                    cropPicture(picture.getPath());
                }
            }
        } else if (requestCrop == requestCode) {
            // The upload starts only when the cropper reports RESULT_OK; a cancelled crop leaves
            // everything as it was.
            if (RESULT_OK == resultCode) {
                startCrop();
            }
        }
    }
}
