/*
 * Holds a picture as an origin image and a tiny image, each with a URL and an md5, plus local
 * paths when the picture is on the device. A local picture is built from file paths, or from a
 * path and a decoded bitmap, and a remote one through setImageUrl. toJson and fromJson turn it
 * into and out of a JSON object with origin and tiny parts. The bitmap-task getters fetch either
 * image through the study service by its URL.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureContent implements Serializable {

    private String originPath;
    private String tinyPath;
    private OriginImage originImage;
    private TinyImage tinyImage;

    public PictureContent() {

    }

    /**
     * Both images point at the given path as it stands, with no file URI. The tiny size comes from
     * the bitmap, so bmp must not be null.
     */
    public PictureContent(String path, Bitmap bmp) {
        originPath = path;
        tinyPath = path;
        tinyImage = new TinyImage();
        tinyImage.url = path;
        tinyImage.md5 = "";
        tinyImage.width = bmp.getWidth();
        tinyImage.height = bmp.getHeight();

        originImage = new OriginImage();
        originImage.url = path;
        originImage.md5 = "";
    }

    /**
     * When tinyPath is null or empty, the original also serves as the tiny image.
     */
    public PictureContent(String originPath, String tinyPath) {

        if (null != tinyPath && !tinyPath.isEmpty()) {
            this.tinyPath = tinyPath;
        } else {
            this.tinyPath = originPath;
        }

        // A bounds-only decode reads the width and height into options without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(this.tinyPath,options);

        this.originPath = originPath;
        this.tinyImage = new TinyImage();
        tinyImage.url = Uri.fromFile(new File(this.tinyPath)).toString();
        tinyImage.md5 = "";
        tinyImage.width = options.outWidth;
        tinyImage.height = options.outHeight;

        originImage = new OriginImage();
        originImage.url = Uri.fromFile(new File(this.originPath)).toString();
        originImage.md5 = "";
    }

    /**
     * Fills this instance in place and returns it for chaining. On malformed JSON the fields stay
     * as they were, and a JSONException shows its message as a long toast.
     */
    public PictureContent fromJson(String json) {
        try {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null != json) {
                    this.originImage = OriginImage.fromJson(jsonObject.getJSONObject("origin"));
                    this.tinyImage = TinyImage.fromJson(jsonObject.getJSONObject("tiny"));
                    this.tinyPath = toLocalPath(tinyImage.getUrl());
                    this.originPath = toLocalPath(originImage.getUrl());
                }
            } catch (JSONException e) {
                ToastUtil.showLongToast(e.getMessage());
            }
        } catch (Throwable e) {
        }
        return this;
    }

    private static String toLocalPath(String url) {
        if (url.startsWith("file://")) {
            return url.substring(7);
        }
        return url.contains("://") ? null : url;
    }

    /**
     * Writes origin as url and md5, and tiny as md5, url, h and w, the same keys that fromJson
     * reads. Returns null if a put fails.
     */
    public JSONObject toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            JSONObject origin = new JSONObject();
            JSONObject tiny = new JSONObject();

            origin.put("url", this.originImage.getUrl());
            origin.put("md5", this.originImage.getMd5());
            jsonObject.put("origin", origin);

            tiny.put("md5", this.tinyImage.getMd5());
            tiny.put("url", this.tinyImage.getUrl());
            tiny.put("h", this.tinyImage.getHeight());
            tiny.put("w", this.tinyImage.getWidth());
            jsonObject.put("tiny", tiny);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }


    /**
     * A remote picture: the origin and the tiny image both take the given URL.
     */
    public PictureContent setImageUrl(String url) {
        // Leaves the local paths and the tiny size untouched, so on a fresh instance the width and
        // height read 0.
        originImage = new OriginImage();
        originImage.url = url;
        originImage.md5 = "";
        tinyImage = new TinyImage();
        tinyImage.url = url;
        tinyImage.md5 = "";
        return this;
    }

    /**
     * The URL set by setImageUrl, kept as the origin image's URL.
     */
    public String getImageUrl() {
        return originImage.getUrl();
    }

    public int getTinyWidth() {
        return tinyImage.getWidth();
    }

    public int getTinyHeight() {
        return tinyImage.getHeight();
    }

    public String getOriginUrl() {
        return originImage.getUrl();
    }

    public String getTinyUrl() {
        return tinyImage.getUrl();
    }

    public BitmapTask getTinyBitmapTask() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, tinyImage.getUrl());
    }

    public String getTinyPath() {
        return tinyPath;
    }

    public String getOriginPath() {
        return originPath;
    }

    public BitmapTask getOriginBitmapTask() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, originImage.getUrl());
    }

    private static class OriginImage implements Serializable {
        private String md5;
        private String url;

        /**
         * optString lets a missing key give a default instead of throwing.
         */
        public static OriginImage fromJson(JSONObject jsonObject) {
            OriginImage originImage = new OriginImage();
            originImage.md5 = jsonObject.optString("md5");
            originImage.url = jsonObject.optString("url");
            return originImage;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }

    private static class TinyImage implements Serializable {
        private int width;
        private int height;
        private String md5;
        private String url;

        /**
         * Reads the short keys h and w that toJson writes.
         */
        public static TinyImage fromJson(JSONObject jsonObject) {
            TinyImage tinyImage = new TinyImage();
            tinyImage.height = jsonObject.optInt("h");
            tinyImage.width = jsonObject.optInt("w");
            tinyImage.md5 = jsonObject.optString("md5");
            tinyImage.url = jsonObject.optString("url");
            return tinyImage;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }


}
