package cn.obvalia.talk.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.cydevex.util.image.DrawableUtils;

/**
 * Bitmap helpers for previews: rounded corners, rounded thumbnails and drawables drawn into
 * bitmaps. The source bitmap is always kept, since callers go on sharing or caching it.
 */
public class BitmapUtils {

    /**
     * A copy with corners rounded by radius pixels; null for null.
     */
    public static Bitmap roundCorners(Bitmap source, int radius) {
        return DrawableUtils.roundCorners(source, radius, false);
    }

    /**
     * A copy whose longest side is size pixels, with corners rounded by radius pixels; null for
     * null.
     */
    public static Bitmap createThumbnail(Bitmap source, int radius, int size) {
        Bitmap thumbnail = DrawableUtils.createThumbnail(source, size);
        if (thumbnail == null) {
            return null;
        }
        return DrawableUtils.roundCorners(thumbnail, radius, true);
    }

    /**
     * The drawable's own bitmap when it is a BitmapDrawable, else a new ARGB bitmap of its
     * intrinsic size (at least 1x1) with the drawable drawn in it; null for null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
