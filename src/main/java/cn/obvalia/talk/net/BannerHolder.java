/*
 * Keeps the current splash banner action and its image URL in step with the online configuration.
 * The constructor registers this object as a config listener on the task service, then loads once.
 * Each onConfigChanged call reloads from getSplashAction, which replaces or clears both fields. A
 * non-null action also starts an image request through the study service.
 */
package cn.obvalia.talk.net;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.OnlineConfig;
import cn.obvalia.talk.image.ImageRequest.ImageType;

public class BannerHolder implements OnlineConfig.ConfigListener, Serializable {
    private ShareAction banner;
    private String imageUrl;

    public BannerHolder() {
        ServiceLocator.getTaskService().addListener(this);
        loadBanner();
    }

    private void loadBanner() {
        JSONObject json = ServiceLocator.getTaskService().getSplashAction();
        if (json != null) {
            banner = new ShareAction().fromJson(json);
            imageUrl = json.optString("image_url");
            ensureImageLoaded();
        } else {
            banner = null;
            imageUrl = null;
        }
    }

    /**
     * Returns true only when an image task exists and reports failure. Otherwise it calls
     * setLoading(false) on the task. With no image URL there is no task, so the result is false.
     */
    public boolean ensureImageLoaded() {
        boolean failed = false;
        BitmapTask task = getBannerImage();
        if (task != null) {
            if (task.isFailed()) {
                failed = true;
            } else {
                task.setLoading(false);
            }
        }
        return failed;
    }

    public ShareAction getBanner() {
        return banner;
    }

    public BitmapTask getBannerImage() {
        return TextUtils.isEmpty(imageUrl) ? null
                : ServiceLocator.getStudyService().getImage(ImageType.kOrdinaryUri, imageUrl);
    }

    @Override
    public void onConfigChanged() {
        loadBanner();
    }
}
