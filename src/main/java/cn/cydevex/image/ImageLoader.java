/*
 * Declares the image operations the app relies on. init must run first with a context. The display
 * variants load a URI into an ImageView, preload fetches without a view and reports through
 * LoadListener, and getCachedPath maps a URL to its disk-cached file.
 */
package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载库
 */
public interface ImageLoader {
    void init(Context context);
    void display(String url, ImageView imageView);
    void displayWithDefault(String uri, ImageView imageView, int defaultRid);
    void preload(String url, LoadListener listener);
    void displayWithPlaceholder(String uri, ImageView imageView, int placeholderRid);
    void displayRounded(String url, ImageView imageView, int round);
    String getCachedPath(String url);

    public interface LoadListener {
        public void onLoaded(boolean imageReady, Bitmap bitmap);
    }
}
