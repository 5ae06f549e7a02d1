/*
 * Hands out one shared image-loading task per type-and-path key, holding tasks only through weak
 * references so an unused task can be collected and recreated on the next request. Cleared
 * references are registered with a queue, which is purged together with the map before each
 * lookup.
 */
package cn.obvalia.talk.image;

import android.content.Context;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.data.bitmap.ResourceBitmapCache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 图片请求缓存，以弱引用保存
 */
public class ImageCache extends ResourceBitmapCache {
    private final ReferenceQueue<BitmapTask>                        referenceQueue = new ReferenceQueue<>();
    private final HashMap<String, WeakReference<BitmapTask>> cache          = new HashMap<>();

    public ImageCache(Context context) {
        super(context, 2);
    }

    public BitmapTask getImage(ImageRequest.ImageType type, String urlOrPath) {
        // 空值判断
        urlOrPath = urlOrPath == null ? "" : urlOrPath;
        purgeCleared(referenceQueue, cache);

        //判断是否无缓存，若无，创建一个空缓存以及返回相关的异步加载图片任务
        String key = buildKey(type, urlOrPath);
        Reference<BitmapTask> reference = cache.get(key);

        // A reference that is present but already cleared is treated the same as a miss.
        BitmapTask task = reference == null ? null : cache.get(key).get();
        if (task == null) {
            task = new ImageRequest(type, urlOrPath, key);
            cache.put(key, new WeakReference<>(task, referenceQueue));
        }

        return task;
    }
}
