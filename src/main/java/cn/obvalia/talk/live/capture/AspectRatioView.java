/*
 * Sizes a camera preview to a video's proportions and turns two-finger pinches into camera zoom
 * steps. onMeasure uses measureWidth and measureHeight to fit the offered space, treating
 * aspectRatio as height divided by width. It falls back to the parent's measuring while either
 * video dimension is zero or less. onTouchEvent reads and writes zoom through the lsMediaCapture
 * passed to setLsMediaCapture, and each capture call is skipped while that reference is null.
 */
package cn.obvalia.talk.live.capture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.vcloud.video.render.NeteaseView;

// 按视频宽高比例测量尺寸、支持双指缩放的摄像头预览视图。
public class AspectRatioView extends NeteaseView {
    public AspectRatioView(Context context) {
        super(context);
    }

    // 视频宽高及比例
    private float aspectRatio;
    private int videoWidth, videoHeight;

    private lsMediaCapture mediaCapture;

    // 缩放相关变量
    private float distance;
    private int maxZoom = 0;
    private int zoomValue = 0;
    /**
     * Pinch distance at the last applied zoom step. A value of -1 means there is no baseline yet,
     * so the next two-finger move only records one.
     */
    private float lastDistance = -1;

    /**
     * Keeps the offered size under EXACTLY, uses the video width under UNSPECIFIED and caps it
     * under AT_MOST. For example, AT_MOST 720 with videoWidth 1280 gives 720. measureHeight does
     * the same with videoHeight.
     */
    protected int measureWidth(int measureSpec,
                               int mode) {
        int result = measureSpec;
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                result = videoWidth;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(measureSpec, videoWidth);
                break;
            case MeasureSpec.EXACTLY:
                break;
        }
        return result;
    }

    protected int measureHeight(int measureSpec, int mode) {
        int result = measureSpec;
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                result = videoHeight;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(measureSpec, videoHeight);
                break;
            case MeasureSpec.EXACTLY:
                break;
        }
        return result;
    }

    public String getSDKVersion() {
        if (mediaCapture == null) return null;
        return mediaCapture.getSDKVersion();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecSize;
            int heightSpecSize;
            if ((int) (measureWidth(width, widthMode) * aspectRatio) <= height
                    || heightMode == MeasureSpec.UNSPECIFIED) {
                widthSpecSize = measureWidth(width, widthMode);
                heightSpecSize = (int) (widthSpecSize * aspectRatio);
            } else {
                heightSpecSize = measureHeight(height, heightMode);
                widthSpecSize = (int) (heightSpecSize / aspectRatio);
            }
            // 按可用高度与宽度之比决定以哪一边为准
            double areaRatio = (double) measureHeight(height, heightMode) / measureWidth(width, widthMode);
            // This result replaces the one above. Example: offered 1080x1920 (ratio 1.78) with
            // aspectRatio 1.5 takes the width 1080 and a height of 1620, which fits within the
            // 1920 offered.
            if (areaRatio < aspectRatio) {
                // The offered space is relatively wider than the video, so height is the limit.
                // Offered 1080x1440 (ratio 1.33) with aspectRatio 1.5 keeps height 1440 and gives
                // width 960.
                heightSpecSize = measureHeight(height, heightMode);
                widthSpecSize = (int) (heightSpecSize / aspectRatio);
            } else {
                widthSpecSize = measureWidth(width, widthMode);
                heightSpecSize = (int) (widthSpecSize * aspectRatio);
            }
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so a second finger going down or up arrives as another value
        // and falls to default, which clears the baseline.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    distance = (float) Math.sqrt(x * x + y * y);
                    if (lastDistance < 0) {
                        lastDistance = distance;
                        break;
                    }
                    // Zoom is re-read from the camera on each move, so each step builds on the
                    // camera's current value.
                    if (mediaCapture != null) {
                        maxZoom = mediaCapture.getCameraMaxZoomValue();
                        zoomValue = mediaCapture.getCameraZoomValue();
                    }
                    // 增大尺寸
                    if (distance - lastDistance > 5) {
                        zoomValue = zoomValue + 2;
                        if (zoomValue > maxZoom) {
                            zoomValue = maxZoom;
                        }
                        if (mediaCapture != null) {
                            mediaCapture.setCameraZoomPara(zoomValue);
                        }
                        lastDistance = distance;
                    }
                    // 减小尺寸
                    else if (lastDistance - distance > 5) {
                        zoomValue = zoomValue - 2;
                        if (zoomValue < 0) {
                            zoomValue = 0;
                        }
                        if (mediaCapture != null) {
                            mediaCapture.setCameraZoomPara(zoomValue);
                        }
                        lastDistance = distance;
                    }
                }
                break;
            default:
                lastDistance = -1;
                break;
        }
        // Every touch is consumed. lastDistance is reset on any non-move event, so a later pinch
        // starts with a fresh baseline.
        return true;
    }

    public void setLsMediaCapture(lsMediaCapture capture) {
        mediaCapture = capture;
    }
}
