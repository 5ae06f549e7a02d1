/*
 * Loads one image for a key: a remote http URL is downloaded into a local cache file named from a
 * hash of the URL, while a local path is read directly. getPlaceholder decodes the cached file,
 * shapes it for avatars or rounded rectangles and stores the result in memory under the request's
 * key; getBitmap and getThumbnail give fixed placeholder resources. Listeners are held in a set
 * and told when a download finishes or cannot start, and the pending task is kept so repeated
 * setLoading calls do not start a second download.
 */
package cn.obvalia.talk.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.FileTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 图片请求：下载、读取本地缓存文件并解码图片
 */
public class ImageRequest implements BitmapTask, Serializable {
    public enum ImageType {
        kOrdinaryUri,
        kAvatar,
        kRectAvatar,
        kRoundRectangle,
    }

    private long                                resourceId;
    private String                              localPath;
    private String                              cacheKey;
    private FileTask                            loadTask;
    private final HashSet<OnBitmapReadyListener> listeners = new HashSet<>();
    private ImageType                           imageType;

    ImageRequest(ImageType type, String urlOrPath, String cacheKey) {
        imageType = type;
        this.cacheKey = cacheKey;

        localPath = urlOrPath.startsWith("file://") ?
                urlOrPath.substring("file://".length()) : urlOrPath;
    }

    /**
     * Remote images are cached under the picture dir, in "url/" or "avatar/" depending on type.
     * Any other type yields null.
     */
    private static String buildRemoteUrl(ImageType type, String resource) {
        String url = null;
        switch (type) {
            case kOrdinaryUri:
            case kRoundRectangle:
                url = ServiceLocator.getAccountStore().getPicDir() + "url/" + resource;
                break;
            case kAvatar:
            case kRectAvatar:
                url = ServiceLocator.getAccountStore().getPicDir() + "avatar/" + resource;
                break;
            default:
                break;
        }
        return url;
    }

    private void notifyListeners(boolean succeeded, int code, String message) {
        // Iterates over a copy, so a listener may remove itself inside its callback without a
        // ConcurrentModificationException.
        for (OnBitmapReadyListener listener : new ArrayList<>(listeners)) {
            listener.onBitmapReady(this, succeeded, code, message);
        }
    }

    // 是否是本地文件
    private static boolean isLocalPath(String url) {
        // True unless the string starts with "http", so both http and https URLs count as remote
        // and an empty string counts as local.
        return url.indexOf("http") != 0;
    }

    private static String resolveUrl(ImageType type, String url) {
        // A remote URL maps to the first 10 characters of its MD5 string under the type's folder;
        // a local path is returned as is.
        return isLocalPath(url) ? url : buildRemoteUrl(type,
                StringUtils.md5(url).substring(0, 10));
    }

    private int getDecodeSize() {
        int size;
        switch (imageType) {
            case kAvatar:
                size = 200;
                break;
            default:
                size = DisplayUtils.getScreenWidth(BaseApplication.getInstance());
        }
        return size;
    }

    private int getPlaceholderRes() {
        int res = R.drawable.pic_default;
        switch (imageType) {
            case kAvatar:
                res = R.drawable.default_avatar;
                break;
            default:
                break;
        }
        return res;
    }

    private int getBlurPlaceholderRes() {
        int res;
        switch (imageType) {

            default:
                res = R.drawable.pic_default_blur;
                break;
        }
        return res;
    }

    private File getCachedFile() {
        String urlOrPath = getUrl();
        if (!TextUtils.isEmpty(urlOrPath)) {
            File file = new File(urlOrPath);
            if (file.exists()) {
                // Refreshes the modification time on each hit, so the file's timestamp shows its
                // latest use.
                file.setLastModified(System.currentTimeMillis());
                return file;
            }
        }

        return null;
    }

    private void releaseTask() {
        if (loadTask == null) {
            return;
        }

        // A running task is kept so its own callback can clear it; only a finished task is dropped
        // here.
        if (loadTask.isFinished()) {
            loadTask = null;
        }
    }

    /**
     * 原始地址或本地路径（下载时作为URL）
     */
    @Override
    public String getKey() {
        return null != localPath ? localPath : null;
    }

    @Override
    public void addListener(OnBitmapReadyListener listener) {

        listeners.add(listener);
    }

    /**
     * 开始下载图片；本地图片无法下载时通知监听者失败
     */
    @Override
    public void setLoading(boolean highPriority) {
        // Only one download runs per request at a time: while a task is pending, further calls do
        // nothing.
        if (null != loadTask) {
            return;
        }

        if (isLoaded()) {
            String path = getUrl();
            String url = getKey();
            NetClient client = ServiceLocator.getImageCache();

            // Downloads from getKey, the original URL, into the cache path given by getUrl.
            loadTask = new FileTask(url, client, path, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    loadTask.setProgressListener(null);
                    loadTask = null;

                    notifyListeners(task.result.success, task.result.code, task.result.getMessage());
                }
            });

            ServiceLocator.getStudyService().submit(loadTask, highPriority);

        } else { //通知监听者失败
            // The failure is posted rather than sent at once, so listeners hear of it after
            // setLoading returns; the no-argument Handler needs a Looper on the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(false, 1, "不能下载本地图片");
                }
            });
        }
    }

    @Override
    public String getUrl() {
        return localPath != null ? resolveUrl(imageType, localPath) :
                buildRemoteUrl(imageType, Long.toString(resourceId));
    }

    @Override
    public void removeListener(OnBitmapReadyListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            releaseTask();
        }
    }

    /**
     * 默认占位图片
     */
    @Override
    public Bitmap getBitmap() {
        return ServiceLocator.getStudyService().loadResource(getPlaceholderRes());
    }

    @Override
    public Bitmap getThumbnail() {
        return ServiceLocator.getStudyService().loadResource(getBlurPlaceholderRes());
    }

    @Override
    public Bitmap getPlaceholder() {
        Bitmap bitmap = ServiceLocator.getStudyService().getCachedBitmap(cacheKey);
        if (null != bitmap) {
            return bitmap;
        }

        File file = getCachedFile();
        if (file != null) {
            bitmap = DrawableUtils.decodeSampled(file.getPath(), getDecodeSize());
            // A file under 10 KB that cannot be decoded is deleted, so it is no longer returned as
            // cached; larger files that fail to decode are kept.
            if (null == bitmap && file.length() < 10 * 1024) {
                Logger.error("loadImage fail may be download error file, path: " + file.getPath());
                file.delete();
            }
            if (ImageType.kAvatar == imageType) {
                bitmap = DrawableUtils.toCircle(bitmap, true);
            } else if (ImageType.kRoundRectangle == imageType) {
                bitmap = BitmapUtils.roundCorners(bitmap,
                        DisplayUtils.dp2px(4, BaseApplication.getInstance()));
            }
            // Only a decoded bitmap is stored, so a failure is retried from disk on the next call.
            if (null != bitmap) {
                ServiceLocator.getStudyService().put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public boolean isLoaded() {
        // True for a positive resource id or a non-empty path starting with http, and setLoading
        // only downloads in this case.
        return resourceId > 0 || (!TextUtils.isEmpty(localPath) && !isLocalPath(localPath));
    }

    @Override
    public boolean isFailed() {
        String path = getUrl();
        // True when the resolved cache path exists on disk.
        return !TextUtils.isEmpty(path) && (new File(path)).exists();
    }
}
