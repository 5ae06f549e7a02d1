/*
 * LruCache whose entries are weighed by DrawableUtils.getBitmapSize, so maxSize bounds the summed
 * sizes rather than the entry count; values must be Bitmaps for the cast in sizeOf.
 */
package cn.cydevex.data.bitmap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;

public class BitmapLruCache extends LruCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
        Logger.info("maxSize: " + maxSize);
    }

    protected int sizeOfBitmap(Object key, Bitmap bitmap) {
        return DrawableUtils.getBitmapSize(bitmap);
    }

    @Override
    protected int sizeOf(Object key, Object bitmap) {
        return sizeOfBitmap(key, (Bitmap) bitmap);
    }
}
