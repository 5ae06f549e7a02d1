/*
 * Drives the streaming SDK's camera preview and RTMP push for the Recorder base class, turning SDK
 * messages into Recorder status changes and error codes. The constructor builds the capture object
 * with a relay handler and the streaming parameters, then hands the capture to the preview view
 * for zoom. Callers run startPreview and then startStreaming. Status goes preview, then
 * connecting, then recording once the SDK sends code 24, and back to preview on code 25 or when
 * notifyStatusChanged stops the stream. release must come last, because it nulls the capture
 * object that the other methods call.
 */
package cn.obvalia.talk.live.capture;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.video.VideoConfig;
import cn.obvalia.talk.video.VideoResolution;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;

public class LiveRecorder extends
        cn.obvalia.talk.broadcast.Recorder implements lsMessageHandler {

    private static final VideoResolution DEFAULT_RESOLUTION = VideoResolution.kResolutionSD;
    private Context context;
    private String streamUrl;
    private boolean paused = false;
    private AspectRatioView previewView;
    // 1 为前置摄像头，0 为后置摄像头
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private VideoConfig presetConfig;
    private lsMediaCapture mediaCapture;
    private lsMediaCapture.LiveStreamingPara liveStreamingPara;
    /**
     * This handler is registered with the SDK in place of this object, so release can cut delivery
     * by detaching it.
     */
    private MessageRelay messageRelay;

    // 将SDK消息转发给录制器，解除关联后不再转发
    private static class MessageRelay implements lsMessageHandler {
        private LiveRecorder recorder;

        public synchronized void setRecorder(LiveRecorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public synchronized void handleMessage(int what, Object status) {
            Log.d("Recorder", "NeMessageHandler-->handleMessage: " + what);
            if (recorder != null) {
                recorder.handleMessage(what, status);
            }
        }
    }

    public LiveRecorder(AspectRatioView previewView, String url) {
        streamUrl = url;
        Context context = previewView.getContext();

        // Preview size, frame rate and bitrate all come from this preset, and startPreview copies
        // them into the SDK's video parameters.
        presetConfig = VideoConfig.fromResolution(DEFAULT_RESOLUTION);

        messageRelay = new MessageRelay();
        messageRelay.setRecorder(this);

        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.setMessageHandler(messageRelay);
        para.setContext(context);
        para.setUploadLog(true);
        para.setLogLevel(lsLogUtil.LogLevel.INFO);

        mediaCapture = new lsMediaCapture(para);

        liveStreamingPara = new lsMediaCapture.LiveStreamingPara();
        liveStreamingPara.setFormatType(lsMediaCapture.FormatType.RTMP);
        liveStreamingPara.setStreamType(lsMediaCapture.StreamType.AV);
        liveStreamingPara.setQosOn(true);

        this.previewView = previewView;
        this.previewView.setLsMediaCapture(mediaCapture);
        this.context = previewView.getContext();
        // Falls back to the back camera when the device has no front one. startPreview reads this
        // choice.
        if (!DisplayUtils.hasCamera(cameraFacing)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Override
    public void startPreview() {
        // Status changes before the SDK is asked to start, and any failure arrives later through
        // handleMessage.
        setStatus(RecorderStatus.preview);

        lsMediaCapture.VideoPara videoPara = new lsMediaCapture.VideoPara();
        videoPara.setHeight(presetConfig.height);
        videoPara.setWidth(presetConfig.width);
        videoPara.setFps(presetConfig.frameRate);
        videoPara.setBitrate(presetConfig.bitRate);

        // The boolean argument selects the front camera.
        mediaCapture.startVideoPreviewEx(previewView,
                cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT, false,
                videoPara);
    }

    @Override
    public void startStreaming() {
        // Status stays connecting until the SDK sends code 24, which handleMessage turns into
        // recording. paused is cleared so pause can act on the new stream.
        setStatus(RecorderStatus.connecting);
        mediaCapture.initLiveStream(liveStreamingPara, streamUrl);
        mediaCapture.startLiveStreaming();
        paused = false;
    }

    @Override
    public void release() {
        // notifyStatusChanged resumes a paused encoder and stops the stream while the capture
        // still exists. Only after that is status set to idle and the preview torn down.
        notifyStatusChanged();
        setStatus(RecorderStatus.idle);
        mediaCapture.stopVideoPreview();
        mediaCapture.destroyVideoPreview();

        mediaCapture.uninitLsMediaCapture(true);
        mediaCapture = null;
        // With the relay detached, any SDK message that arrives after release is logged and goes
        // no further.
        messageRelay.setRecorder(null);
        messageRelay = null;
    }

    @Override
    public void switchCamera() {
        mediaCapture.switchCamera();
    }

    @Override
    public void pause() {
        // Pausing is allowed only while recording, and the paused flag stops the SDK from being
        // asked to pause twice.
        if (getStatus() != RecorderStatus.recording) {
            return;
        }

        if (!paused) {
            mediaCapture.pauseVideoEncode();
            paused = true;
        }
    }

    @Override
    public void resume() {
        // There is no status check here, because resume only undoes a pause this class made and
        // does nothing unless paused is set.
        if (paused) {
            mediaCapture.resumeVideoEncode();
            paused = false;
        }
    }

    // 消息编号由推流SDK定义
    @Override
    public void handleMessage(int what, Object status) {
        // Codes 0 to 3 give error 1, and 4 gives error 2. Codes 8 and 9 give 3, codes 5 and 13 to
        // 16 give 4, and codes 6 and 18 give 5. Code 17 goes through notifyError(1) instead of
        // setError. Unlisted codes such as 7, 12, 19, 23, 27 and 29 are ignored.
        switch (what) {
            case 0:
            case 1:
            case 2:
            case 3:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(1);
                break;
            case 4:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(2);
                break;
            case 5:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(4);
                break;
            case 6:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(5);
                break;
            case 8:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(3);
                break;
            case 9:
                Log.e("Recorder", "error: in handleMessage " + what);
                setError(3);
                break;
            case 10:
                Log.e("Recorder", "error: in handleMessage " + what);
                break;
            case 11:
                Log.e("Recorder", "test: in handleMessage, MSG_SEND_HEARTBEAT_LOG_ERROR");
                break;
            case 13:
                Log.e("Recorder", "error: in handleMessage "
                        + "MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR");
                setError(4);
                break;
            case 14:
                Log.e("Recorder", "test: in handleMessage, MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR");
                setError(4);
                break;
            case 15:
                Log.e("Recorder", "test: in handleMessage, MSG_NEW_AUDIORECORD_INSTANCE_ERROR");
                setError(4);
                break;
            case 16:
                Log.e("Recorder", "test: in handleMessage, MSG_AUDIO_START_RECORDING_ERROR");
                setError(4);
                break;
            case 17:
                notifyError(1);
                break;
            case 18:
                setError(5);
                break;
            case 20:
                Log.i("Recorder", "test: in handleMessage: "
                        + "MSG_WATERMARK_PIC_OUT_OF_VIDEO_ERROR");
                break;
            case 21:
                Log.i("Recorder", "test: in handleMessage: "
                        + "MSG_WATERMARK_PARA_ERROR");
                break;
            case 22:
                Log.i("Recorder", "test: in handleMessage: "
                        + "MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR");
                break;
            case 24:
                // Only a recorder that is still connecting moves to recording, so a code 24 that
                // arrives after the stream was stopped leaves the status alone.
                if (getStatus() == RecorderStatus.connecting) {
                    setStatus(RecorderStatus.recording);
                }
                Log.d("Recorder", "test: in handleMessage: "
                        + "MSG_START_LIVESTREAMING_FINISHED");
                break;
            case 25:
                Log.d("Recorder", "test: in handleMessage: "
                        + "MSG_STOP_LIVESTREAMING_FINISHED");
                if (getStatus() == RecorderStatus.recording) {
                    setStatus(RecorderStatus.preview);
                }
                break;
            case 26:
                Log.d("Recorder", "test: in handleMessage: "
                        + "MSG_STOP_VIDEO_CAPTURE_FINISHED");
                break;
            case 28:
                Log.d("Recorder", "test: in handleMessage: "
                        + "MSG_STOP_AUDIO_CAPTURE_FINISHED");
                break;
            case 30:
                Log.i("Recorder", "test: in handleMessage, SWITCH_CAMERA ");
                break;
            case 31:
                Log.i("Recorder", "test: in handleMessage, MSG_SEND_STATICS_LOG_FINISHED");
                break;
            case 32:
                Log.i("Recorder", "test: in handleMessage, MSG_SERVER_COMMAND_STOP_LIVESTREAMING");
                break;
            default:
                break;
        }
    }

    /**
     * Resumes first so the encoder is not left paused, then marks status preview before asking the
     * SDK to stop the stream. release also calls this.
     */
    public void notifyStatusChanged() {
        if (paused) {
            resume();
        }
        setStatus(RecorderStatus.preview);
        mediaCapture.stopLiveStreaming();
    }
}
