/*
 * Checks that the bitmap cache measures entries in bytes and, once over its 800-byte budget, drops
 * the least recently used bitmap, with a read counting as a use.
 */
package cn.cydevex.data;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cydevex.data.bitmap.BitmapLruCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapLruCacheTest {

    @Test
    public void keepsBitmapsWithinByteBudgetDroppingLeastRecentlyUsed() {
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // 400 bytes
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The budget fits exactly two 10x10 ARGB_8888 bitmaps, each 10*10*4 = 400 bytes.
        BitmapLruCache cache = new BitmapLruCache(800);

        cache.put("a", a);
        cache.put("b", b);
        assertEquals(800, cache.size());
        assertSame(a, cache.get("a"));   // a is now the most recently used

        // Adding c would make 1200 bytes; b is the least recently used after the read of a, so b
        // is evicted and the size is back at 800.
        cache.put("c", c);
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertSame(c, cache.get("c"));
        assertEquals(800, cache.size());
    }
}
