/*
 * Implements ImageLoader on top of the Universal Image Loader singleton. init must run before any
 * other method: it creates the NetClient, then configures the singleton with default options and a
 * downloader that reads network images through that client. Each display call clears the
 * ImageView, builds fresh options from buildOptions, and adds a displayer or placeholder resources
 * as needed. The listener-based calls wrap the LoadListener in an adapter that forwards at most
 * one result.
 */
package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;

import cn.cydevex.net.NetClient;

public class UniversalImageLoader implements ImageLoader{
    private NetClient cache;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * Base options shared by every call. RGB_565 stores two bytes per pixel, half of ARGB_8888,
     * and EXIF orientation is applied on decode. A new builder is returned each time, so one
     * caller's changes never leak into another's options.
     */
    private DisplayImageOptions.Builder buildOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);				// 设置下载的图片是否缓存在内存中
        builder.cacheOnDisk(true);
        builder.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
        builder.considerExifParams(true);
        return builder;
    }

    private int cpuThreadCount(){
        // Uses one thread fewer than the core count, with a floor of three: 8 cores give 7, while
        // 2 cores give 1, which is raised to 3.
        int threadCount =Runtime.getRuntime().availableProcessors() -1;
        if(threadCount<3) {
            threadCount=3;
        }
        return threadCount;
    }

    private ImageLoaderConfiguration.Builder buildLoaderConfig(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.defaultDisplayImageOptions(buildOptions().build());
        builder.threadPoolSize(cpuThreadCount());	// thread-pool processing image
        // Network image bytes are read through the NetClient, so its stream decides where such an
        // image comes from.
        builder.imageDownloader(new CacheImageDownloader(context, cache));
        return builder;
    }

    @Override
    public String getCachedPath(String url){
        // Depends on init having set imageLoader and configured its disk cache.
        return imageLoader.getDiskCache().get(url).getPath();
    }

    @Override
    public void init(Context context) {
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The client must exist before buildLoaderConfig runs, because the downloader captures it
        // there. It gets the application context, so it keeps no reference to an Activity.
        cache = new NetClient(context.getApplicationContext());
        imageLoader.init(buildLoaderConfig(context).build());
    }

    @Override
    public void display(String url, ImageView imageView) {
        displayWithListener(url, imageView, null);
    }

    @Override
    public void displayWithDefault(String url, ImageView imageView, int defaultRid) {
        imageView.setImageDrawable(null); // 先把图片清空
        DisplayImageOptions.Builder builder = buildOptions();
        // Zero means no resource. The builder's defaults then apply to loading, failure and empty
        // URI.
        if (0!=defaultRid) {
            builder.showImageOnLoading(defaultRid);
            builder.showImageOnFail(defaultRid);
            builder.showImageForEmptyUri(defaultRid);
        }
        imageLoader.displayImage(url, imageView, builder.build());
    }

    public void displayWithSize(String url, ImageView imageView, int defaultRid, int width, int height) {
        imageView.setImageDrawable(null); // 先把图片清空
        DisplayImageOptions.Builder builder = buildOptions();
        // Replaces the simple displayer from buildOptions, so this path always shows a circular
        // image.
        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer());
        // A target size is passed only when both sides are positive. Otherwise null lets the
        // library size the image from the view, as with the 0,0 that displayWithPlaceholder
        // passes.
        com.nostra13.universalimageloader.core.assist.ImageSize targetSize = (width > 0 && height > 0) ? new com.nostra13.universalimageloader.core.assist.ImageSize(width, height) : null;
        if (0!=defaultRid) {
            builder.showImageOnLoading(defaultRid);
            builder.showImageOnFail(defaultRid);
            builder.showImageForEmptyUri(defaultRid);
        }
        // The ImageViewAware wrapper allows the overload that takes a target size; no loading or
        // progress listener is given.
        imageLoader.displayImage(url, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView), builder.build(), targetSize, null, null);
    }

    /**
     * Forwards at most one result. The listener is dropped after the first success or failure, and
     * onLoadingCancelled drops it without calling it.
     */
    private static class LoadListenerAdapter implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener{

        private LoadListener listener;

        public LoadListenerAdapter(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (listener != null) {
                listener.onLoaded(true, bitmap);
            }
            listener = null;		// 将自己释放
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            if (listener != null) {
                listener.onLoaded(false, null);
            }
            listener = null;		// 将自己释放
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            listener = null;
        }
    }

    public void displayWithListener(String url, ImageView imageView, LoadListener listener) {
        imageView.setImageDrawable(null); // 先把图片清空
        // display reaches here with a null listener, in which case the adapter forwards nothing.
        imageLoader.displayImage(url, imageView, new LoadListenerAdapter(listener));
    }

    @Override
    public void preload(String url, LoadListener listener) {
        // No view is involved, so the bitmap reaches the caller only through the listener.
        imageLoader.loadImage(url, new LoadListenerAdapter(listener));
    }

    @Override
    public void displayWithPlaceholder(String uri, ImageView imageView, int placeholderRid) {
        // Passing 0,0 means no explicit target size, and the placeholder image also gets the
        // circular displayer from displayWithSize.
        displayWithSize(uri, imageView, placeholderRid, 0, 0);
    }

    @Override
    public void displayRounded(String url, ImageView imageView, int round) {
        imageView.setImageDrawable(null); // 先把图片清空
        DisplayImageOptions.Builder builder = buildOptions();
        // The displayer crops the image to the view's aspect ratio before rounding its corners
        // with the given pixel radius.
        builder.displayer(new AspectCropDisplayer(round));
        imageLoader.displayImage(url, imageView, builder.build());
    }

    private static class CacheImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader{

        private NetClient cache;

        public CacheImageDownloader(Context context, NetClient cache) {
            super(context);
            this.cache = cache;
        }

        @Override
        protected InputStream getStreamFromNetwork(String imageUri, Object extra) {
            // Only network URIs arrive here; the base downloader handles other schemes itself, so
            // only remote images pass through NetClient.
            return cache.openStream(imageUri);
        }
    }
}
