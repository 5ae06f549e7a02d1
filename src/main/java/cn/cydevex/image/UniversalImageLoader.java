package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.d.a.b.d_2;
import com.d.a.b.e_2;

import java.io.InputStream;

import cn.cydevex.net.NetClient;

public class UniversalImageLoader implements ImageLoader{
    private NetClient cache;
    d_2 imageLoader;

    private com.d.a.b.c_2.a_2 buildOptions() {
        com.d.a.b.c_2.a_2 builder = new com.d.a.b.c_2.a_2();
        builder.a(Bitmap.Config.RGB_565);
        builder.a(true);				// 设置下载的图片是否缓存在内存中
        builder.b(true);
        builder.a(new com.d.a.b.c.d_2());
        builder.c(true);
        return builder;
    }

    /**
     * The pool size is one less than the core count, but never below 3. For example, 8 cores give
     * 7 threads and 2 cores give 3.
     */
    private int cpuThreadCount(){
        int threadCount =Runtime.getRuntime().availableProcessors() -1;
        if(threadCount<3) {
            threadCount=3;
        }
        return threadCount;
    }

    private e_2.a_2 buildLoaderConfig(Context context) {
        e_2.a_2 builder = new e_2.a_2(context);
        builder.a(buildOptions().a());
        builder.a(cpuThreadCount());	// thread-pool processing image
        // All image bytes are read through the NetClient, so its stream decides where an image
        // comes from.
        builder.a(new CacheImageDownloader(context, cache));
        return builder;
    }

    @Override
    public String getCachedPath(String url){
        return imageLoader.b().a(url).getPath();
    }

    /**
     * This must run before any other method, because imageLoader and cache stay null until it
     * does.
     */
    @Override
    public void init(Context context) {
        imageLoader = d_2.a();
        // This must be assigned before the config is built, since CacheImageDownloader stores the
        // value the field holds at that moment.
        cache = new NetClient(context.getApplicationContext());
        imageLoader.a(buildLoaderConfig(context).a());
    }

    @Override
    public void display(String url, ImageView imageView) {
        displayWithListener(url, imageView, null);
    }

    @Override
    public void displayWithDefault(String url, ImageView imageView, int defaultRid) {
        imageView.setImageDrawable(null); // 先把图片清空
        com.d.a.b.c_2.a_2 builder = buildOptions();
        // A defaultRid of 0 means no default image, so the view stays empty until the load ends.
        if (0!=defaultRid) {
            builder.a(defaultRid);
            builder.c(defaultRid);
            builder.b(defaultRid);
        }
        imageLoader.a(url, imageView, builder.a());
    }

    public void displayWithSize(String url, ImageView imageView, int defaultRid, int width, int height) {
        imageView.setImageDrawable(null); // 先把图片清空
        com.d.a.b.c_2.a_2 builder = buildOptions();
        builder.a(new com.d.a.b.c.b_2(Integer.valueOf(width), height));
        if (0!=defaultRid) {
            builder.a(defaultRid);
            builder.c(defaultRid);
            builder.b(defaultRid);
        }
        imageLoader.a(url, imageView, builder.a());
    }

    /**
     * Forwards at most one result. The listener is dropped after the first success or failure, and
     * b() drops it without calling it.
     */
    private static class LoadListenerAdapter implements com.d.a.b.f.a_2{

        private LoadListener listener;

        public LoadListenerAdapter(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void a(String imageUri, View view) {
        }

        @Override
        public void a(String imageUri, View view, Bitmap bitmap) {
            if (listener != null) {
                listener.onLoaded(true, bitmap);
            }
            listener = null;		// 将自己释放
        }

        @Override
        public void a(String imageUri, View view, com.d.a.b.a.b_2 failReason) {
            if (listener != null) {
                listener.onLoaded(false, null);
            }
            listener = null;		// 将自己释放
        }

        @Override
        public void b(String imageUri, View view) {
            // Clears the listener without a callback, so the caller hears nothing for this
            // request.
            listener = null;
        }
    }

    public void displayWithListener(String url, ImageView imageView, LoadListener listener) {
        imageView.setImageDrawable(null); // 先把图片清空
        // A null listener is allowed; the adapter checks for it before each call.
        imageLoader.a(url, imageView, new LoadListenerAdapter(listener));
    }

    @Override
    public void preload(String url, LoadListener listener) {
        // No view is bound here; the result only reaches the listener.
        imageLoader.a(url, new LoadListenerAdapter(listener));
    }

    @Override
    public void displayWithPlaceholder(String uri, ImageView imageView, int placeholderRid) {
        // A placeholderRid of 0 means no placeholder, the same rule as in displayWithSize.
        displayWithSize(uri, imageView, placeholderRid, 0, 0);
    }

    @Override
    public void displayRounded(String url, ImageView imageView, int round) {
        imageView.setImageDrawable(null); // 先把图片清空
        com.d.a.b.c_2.a_2 builder = buildOptions();
        // round is passed on as pixels. The displayer also crops the image to the view's aspect
        // ratio.
        builder.a(new AspectCropDisplayer(round));
        imageLoader.a(url, imageView, builder.a());
    }

    private static class CacheImageDownloader extends com.d.a.b.d.a_2{

        private NetClient cache;

        public CacheImageDownloader(Context context, NetClient cache) {
            super(context);
            this.cache = cache;
        }

        @Override
        protected InputStream a_(String imageUri, Object extra) {
            return cache.openStream(imageUri);
        }
    }
}
