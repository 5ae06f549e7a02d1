/*
 * Caches decoded bitmaps two ways: drawable resources by id behind soft references, and keyed
 * bitmaps in a size-bounded LruCache. maxRunningCount is passed to the TaskQueue base.
 */
package cn.cydevex.data.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import cn.cydevex.net.TaskQueue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceBitmapCache extends TaskQueue {

    private final SparseArray<SoftReference<Bitmap>> softCache = new SparseArray<SoftReference<Bitmap>>();
    private final BitmapLruCache memoryCache;
    private Resources resources;

    public ResourceBitmapCache(Context context, int maxRunningCount) {
        super(maxRunningCount);
        // An eighth of the heap limit. Example: a maxMemory of 268435456 gives 33554432.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new BitmapLruCache(cacheSize);
        resources = context.getResources();
    }

    public static String buildKey(Enum t, String name) {
        // Example: an enum constant THUMB and name "a.png" give "THUMB-a.png".
        return new StringBuilder(t.name()).append('-').append(name).toString();
    }

    protected static void purgeCleared(ReferenceQueue<?> queue,
                                       HashMap<?, ? extends Reference<?>> cache) {
        // Scans only if at least one reference was enqueued. It then drains the queue and removes
        // every entry whose referent is gone, collecting keys first so the map is not changed
        // during iteration.
        Reference cleared = queue.poll();
        if (cleared != null) {
            while (queue.poll() != null) {
            }
            ArrayList<Object> deletedKeys = new ArrayList<Object>();
            for (Map.Entry<?, ? extends Reference<?>> entry : cache.entrySet()) {
                if (entry.getValue().get() == null) {
                    deletedKeys.add(entry.getKey());
                }
            }
            for (Object key : deletedKeys) {
                cache.remove(key);
            }
        }
    }

    public Bitmap loadResource(int id) {
        Reference<?> ref = softCache.get(id);
        Bitmap bitmap = ref == null ? null : (Bitmap) ref.get();
        // Id 0 is never decoded, a cleared soft reference causes a fresh decode, and a failed
        // decode returns null without being cached.
        if (bitmap == null && id != 0) {
            bitmap = BitmapFactory.decodeResource(resources, id);
            if (bitmap != null) {
                softCache.put(id, new SoftReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }

    public Bitmap getCachedBitmap(String key) {
        return (Bitmap) memoryCache.get(key);
    }

    public void clear() {
        // Only the LruCache is emptied; soft-cached resources stay.
        memoryCache.evictAll();
    }

    public void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
