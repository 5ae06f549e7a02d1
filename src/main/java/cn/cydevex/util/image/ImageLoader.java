package cn.cydevex.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import cn.cydevex.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads thumbnails of local pictures off the main thread, one at a time, and hands each bitmap to
 * its callback on the main thread together with the tag it was asked with. The bitmap belongs to
 * the callback: nothing here keeps or recycles it.
 */
public class ImageLoader {
    /** Longest side of a thumbnail decoded from the file itself. */
    private static final int THUMBNAIL_SIZE = 256;

    public interface LoadCallback {
        /** bmp is null when the picture could not be read. */
        void onBitmapLoaded(Object tag, Bitmap bmp);
    }

    private static class Request {
        Object tag;
        int id;
        String path;
        LoadCallback callback;
    }

    private final ContentResolver contentResolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Requests wait here; the worker always takes the first one.
    private final LinkedList<Request> pending = new LinkedList<>();
    // One worker that ends itself after 10 idle seconds.
    private final ExecutorService executor =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public ImageLoader(Context context) {
        this.contentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Queues the picture with media store id (0 for none) at path. An urgent request, such as an
     * item of the first visible row, goes before all waiting ones; others wait their turn.
     */
    public void loadImage(Object tag, boolean urgent, int id, String path, LoadCallback callback) {
        Request request = new Request();
        request.tag = tag;
        request.id = id;
        request.path = path;
        request.callback = callback;
        synchronized (pending) {
            if (urgent) {
                pending.addFirst(request);
            } else {
                pending.addLast(request);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadNext();
            }
        });
    }

    private void loadNext() {
        final Request request;
        synchronized (pending) {
            request = pending.pollFirst();
        }
        if (request == null) {
            return;
        }
        final Bitmap bitmap = loadThumbnail(request.id, request.path);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.callback.onBitmapLoaded(request.tag, bitmap);
            }
        });
    }

    /**
     * The media store's mini thumbnail when it has one, else the file decoded down to
     * THUMBNAIL_SIZE.
     */
    @SuppressWarnings("deprecation")
    private Bitmap loadThumbnail(int id, String path) {
        Bitmap bitmap = null;
        if (id > 0) {
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Exception e) {
                Logger.warn(e.toString());
            }
        }
        if (bitmap == null && path != null) {
            bitmap = DrawableUtils.decodeSampled(path, THUMBNAIL_SIZE);
        }
        return bitmap;
    }
}
