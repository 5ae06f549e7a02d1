package cn.cydevex.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.cydevex.util.IoUtils;
import cn.cydevex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap and drawable helpers: decoding down to a size, compressing picture files, rounding,
 * scaling, blurring and tinting.
 */
@SuppressWarnings("unused")
public class DrawableUtils {
    /**
     * Longest side, in pixels, of a picture compressed for upload or sending.
     */
    public static final int DEFAULT_SIZE = 800;
    public static final int DEFAULT_CONFIG = DEFAULT_SIZE;
    public static final int DEFAULT_COMPRESS = DEFAULT_SIZE;
    public static final int DEFAULT_OPTION = DEFAULT_SIZE;
    public static final int DEFAULT_COPY = DEFAULT_SIZE;
    public static final int COPY_MODE = DEFAULT_SIZE;
    public static final int format = DEFAULT_SIZE;
    public static final int compressFormat = DEFAULT_SIZE;

    private static final int JPEG_QUALITY = 80;

    // ---- drawables ----

    public static Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /**
     * Decodes a bitmap resource as RGB_565 to halve its memory; resources that are not bitmaps
     * come from getDrawable.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
        }
        if (bitmap == null) {
            return getDrawable(context, resId);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    public static Drawable tint(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    // ---- decoding ----

    /**
     * Decodes the file so that its longest side is at most maxSize: first by a power-of-two sample
     * size, then by exact scaling. Null when the file is not a picture.
     */
    public static Bitmap decodeSampled(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            return null;
        }

        int sample = 1;
        while (longest / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        return scaleDown(bitmap, maxSize, true);
    }

    public static Bitmap decodeFile(String path, int maxSize) {
        return decodeSampled(path, maxSize);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxSize) {
        return decodeSampled(path, maxSize);
    }

    // ---- files ----

    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            return bitmap.compress(format, quality, fos);
        } catch (Exception e) {
            Logger.warn(e.toString());
            return false;
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Writes the picture in src to dst as a JPEG whose longest side is at most maxSize. False when
     * src is no picture or dst cannot be written.
     */
    public static boolean compressImage(File src, File dst, int maxSize) {
        Bitmap bitmap = decodeSampled(src.getPath(), maxSize);
        if (bitmap == null) {
            return false;
        }
        boolean saved = saveBitmap(bitmap, dst, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
        bitmap.recycle();
        return saved;
    }

    public static boolean compressToFile(File src, File dst, int maxSize) {
        return compressImage(src, dst, maxSize);
    }

    public static boolean compress(File src, File dst, int maxSize) {
        return compressImage(src, dst, maxSize);
    }

    public static boolean copyImage(File src, File dst, int maxSize) {
        return compressImage(src, dst, maxSize);
    }

    public static boolean copyFile(File src, File dst, int maxSize) {
        return compressImage(src, dst, maxSize);
    }

    // ---- shapes and sizes ----

    /**
     * The centre square of the bitmap cut to a circle; null for null. recycle drops the source.
     */
    public static Bitmap toCircle(Bitmap source, boolean recycle) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (recycle && output != source) {
            source.recycle();
        }
        return output;
    }

    public static Bitmap createRoundedBitmap(Bitmap source, boolean recycle) {
        return toCircle(source, recycle);
    }

    /**
     * A copy with corners rounded by radius pixels; null for null. recycle drops the source.
     */
    public static Bitmap roundCorners(Bitmap source, int radius, boolean recycle) {
        if (source == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        if (recycle) {
            source.recycle();
        }
        return output;
    }

    /**
     * The bitmap scaled down so that its longest side is at most maxSize; smaller ones are
     * returned as they are. recycle drops the source when a new bitmap was made.
     */
    private static Bitmap scaleDown(Bitmap source, float maxSize, boolean recycle) {
        int longest = Math.max(source.getWidth(), source.getHeight());
        if (longest <= maxSize) {
            return source;
        }
        float scale = maxSize / longest;
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap output = Bitmap.createScaledBitmap(source, w, h, true);
        if (recycle && output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * A new bitmap whose longest side is size, for share thumbnails; null for null. The source is
     * kept.
     */
    public static Bitmap createThumbnail(Bitmap source, float size) {
        if (source == null) {
            return null;
        }
        float scale = size / Math.max(source.getWidth(), source.getHeight());
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap output = Bitmap.createScaledBitmap(source, w, h, true);
        return output == source ? source.copy(Bitmap.Config.ARGB_8888, false) : output;
    }

    /**
     * A new bitmap rotated by degrees and scaled so that its longest side is at most maxSize; null
     * for null. recycle drops the source.
     */
    public static Bitmap createScaledBitmap(Bitmap source, int degrees, float maxSize, boolean recycle) {
        if (source == null) {
            return null;
        }
        int longest = Math.max(source.getWidth(), source.getHeight());
        float scale = longest > maxSize ? maxSize / longest : 1f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap output = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (output == source) {
            output = source.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (recycle) {
            source.recycle();
        }
        return output;
    }

    /**
     * Box blur of the given radius, run twice (horizontal then vertical) over the pixels. With
     * canReuseInBitmap the source itself is changed when it is mutable, else a copy is blurred.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = canReuseInBitmap && source.isMutable()
                ? source
                : source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        boxBlur(pixels, temp, w, h, radius, true);
        boxBlur(temp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            // window [i - radius, i + radius], clamped to the line
            for (int k = 0; k <= Math.min(radius, length - 1); k++) {
                int p = in[index(line, k, w, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                int add = i + radius + 1;
                if (add < length) {
                    int p = in[index(line, add, w, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
                int remove = i - radius;
                if (remove >= 0) {
                    int p = in[index(line, remove, w, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
