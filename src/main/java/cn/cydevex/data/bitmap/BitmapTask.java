/*
 * A bitmap load handle identified by URL and key, exposing placeholder, thumbnail and final bitmap
 * plus loaded and failed flags; listeners hear success or an error code and message.
 */
package cn.cydevex.data.bitmap;

import android.graphics.Bitmap;

public interface BitmapTask {

    public interface OnBitmapReadyListener {

        public void onBitmapReady(BitmapTask task, boolean success, int error, String message);
    }

    public void addListener(OnBitmapReadyListener listener);

    public void removeListener(OnBitmapReadyListener listener);

    public String getUrl();

    public String getKey();

    public boolean isLoaded();

    public boolean isFailed();

    public Bitmap getPlaceholder();

    public Bitmap getThumbnail();

    public Bitmap getBitmap();

    public void setLoading(boolean loading);

}
