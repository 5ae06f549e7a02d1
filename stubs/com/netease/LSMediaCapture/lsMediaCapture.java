// Stand-in for the Netease live-streaming SDK's capture (com.netease.LSMediaCapture), which is
// not served. A plain stand-in for a camera and RTMP pusher: it keeps the settings it is given,
// opens no camera and sends nothing. Starting and stopping a stream report the SDK's
// "start finished" (24) and "stop finished" (25) messages to the handler, so callers move on.
package com.netease.LSMediaCapture;

import android.content.Context;

import com.netease.vcloud.video.render.NeteaseView;

/**
 * Records settings and state flags that no camera or encoder reads. Only starting, and stopping
 * after a start, reach the handler, and uninitialising clears the flags without a message.
 */
public class lsMediaCapture {
    public static final int MSG_START_LIVESTREAMING_FINISHED = 24;
    public static final int MSG_STOP_LIVESTREAMING_FINISHED = 25;

    public enum FormatType { RTMP, MP4, RTMP_AND_MP4 }

    public enum StreamType { AUDIO, VIDEO, AV }

    public static class LsMediaCapturePara {
        private lsMessageHandler messageHandler;
        private Context context;
        private boolean uploadLog;
        private lsLogUtil.LogLevel logLevel = lsLogUtil.LogLevel.INFO;

        public void setMessageHandler(lsMessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setUploadLog(boolean uploadLog) {
            this.uploadLog = uploadLog;
        }

        public void setLogLevel(lsLogUtil.LogLevel logLevel) {
            this.logLevel = logLevel;
        }
    }

    public static class LiveStreamingPara {
        private FormatType formatType;
        private StreamType streamType;
        private boolean qosOn;

        public void setFormatType(FormatType formatType) {
            this.formatType = formatType;
        }

        public void setStreamType(StreamType streamType) {
            this.streamType = streamType;
        }

        public void setQosOn(boolean qosOn) {
            this.qosOn = qosOn;
        }
    }

    public static class VideoPara {
        private int width, height, fps, bitrate;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    private final lsMessageHandler handler;
    private String url;
    private boolean previewing;
    private boolean streaming;
    private boolean encodePaused;
    private boolean frontCamera;
    private int zoom;

    public lsMediaCapture(LsMediaCapturePara para) {
        handler = para.messageHandler;
    }

    public String getSDKVersion() {
        return "stand-in";
    }

    public void startVideoPreviewEx(NeteaseView view, boolean frontCamera, boolean scale, VideoPara para) {
        this.frontCamera = frontCamera;
        previewing = true;
    }

    public void stopVideoPreview() {
        previewing = false;
    }

    public void destroyVideoPreview() {
        previewing = false;
    }

    public void initLiveStream(LiveStreamingPara para, String url) {
        this.url = url;
    }

    public void startLiveStreaming() {
        streaming = true;
        // The message reaches the handler inside this call, with a null status, not later once a
        // stream connects as in the SDK.
        send(MSG_START_LIVESTREAMING_FINISHED);
    }

    public void stopLiveStreaming() {
        if (streaming) {
            streaming = false;
            send(MSG_STOP_LIVESTREAMING_FINISHED);
        }
    }

    public void uninitLsMediaCapture(boolean uploadLog) {
        streaming = false;
        previewing = false;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void pauseVideoEncode() {
        encodePaused = true;
    }

    public void resumeVideoEncode() {
        encodePaused = false;
    }

    /**
     * A fixed 10, where the SDK gives the open camera's maximum.
     */
    public int getCameraMaxZoomValue() {
        return 10;
    }

    public int getCameraZoomValue() {
        return zoom;
    }

    public void setCameraZoomPara(int zoom) {
        this.zoom = zoom;
    }

    private void send(int what) {
        if (handler != null) {
            handler.handleMessage(what, null);
        }
    }
}
