/*
 * Uploads a picture to the server and shrinks pictures into small JPEG thumbnails. uploadPicture
 * takes the picture's JSON form and posts the origin file as one multipart part. On success it
 * deletes that local file before reporting the server data. compressPicture scales and crops an
 * image file to fit a box of 133dp on each side.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureUploader {

    public static HttpTask uploadPicture(String picture, UploadCallback callback) {

        ArrayList<NetClient.FormPart> parts = new ArrayList<>();
        // The JSON must hold a local origin URL, because the file at that path is what gets
        // uploaded.
        final PictureContent content = new PictureContent().fromJson(picture);

        File f = new File(content.getOriginPath());
        NetClient.FormPart part = new NetClient.FormPart(f, "data", "image/jpeg");

        parts.add(part);

        JSONObject params = new JSONObject();

        try {
            params.put("busstype", "palfish_im_img");
        } catch (JSONException e) {
            ToastUtil.showToast("");
        }

        return ApiClient.postMulti("/upload/oncepic", parts, params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    File f = new File(content.getOriginPath());
                    // The local file is removed only after a successful upload and is kept on
                    // failure. A null callback is allowed in either case.
                    f.delete();
                    if (null != callback) {
                        callback.onSuccess(task.response.data.toString());
                    }
                } else {

                    if (null != callback) {
                        callback.onFailure(task.response.getMessage());
                    }
                }
            }
        });
    }

    public static boolean compressPicture(File originPic, File targetPic) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size. The second decode, with the flag cleared, loads the
        // full bitmap.
        BitmapFactory.decodeFile(originPic.getAbsolutePath(), options);

        int width = options.outWidth;
        int height = options.outHeight;

        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(originPic.getAbsolutePath(), options);

        // Limits the aspect ratio to 2:1 before scaling. For example, 1000x3000 becomes 1000x2000,
        // so extractThumbnail crops the excess.
        if (height > width * 2) {
            height = width * 2;
        } else if (width > height * 2) {
            width = height * 2;
        }

        int widthR;
        int heightR;

        widthR = DisplayUtils.dp2px(133, BaseApplication.getInstance());
        heightR = DisplayUtils.dp2px(133, BaseApplication.getInstance());

        float scaleRate;

        // With equal box sides, this picks the box size divided by the longer side. For a 133dp
        // box of 399px and a 4000x3000 image, the scale is 399/4000, giving 399x299.
        if (widthR / (float) height > heightR / (float) width) {
            scaleRate = heightR / (float) width;
        } else {
            scaleRate = widthR / (float) height;
        }

        // 计算缩放后的宽高

        bmp = ThumbnailUtils.extractThumbnail(bmp, (int) (width * scaleRate), (int) (height * scaleRate));

        return DrawableUtils.saveBitmap(bmp, targetPic, Bitmap.CompressFormat.JPEG, 100);
    }

    public interface UploadCallback {
        void onSuccess(String picture);

        void onFailure(String message);
    }

}
