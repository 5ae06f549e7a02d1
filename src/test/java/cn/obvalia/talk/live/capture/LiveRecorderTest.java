/*
 * Builds a LiveRecorder on a view inside a Robolectric activity and records every status and error
 * callback. It checks the status sequence for preview followed by streaming, that release returns
 * the recorder to idle, and how capture messages passed to handleMessage set the error code.
 */
package cn.obvalia.talk.live.capture;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.obvalia.talk.broadcast.Recorder;
import cn.obvalia.talk.broadcast.Recorder.RecorderStatus;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveRecorderTest {
    /**
     * Filled by the listeners in callback order; as per-test instance fields, both lists start
     * empty in each test.
     */
    private final List<RecorderStatus> statuses = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    private LiveRecorder newRecorder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The RTMP target is the loopback address; the tests watch only status changes and error
        // codes.
        LiveRecorder recorder = new LiveRecorder(new AspectRatioView(activity), "rtmp://127.0.0.1/live/1");
        recorder.setStatusListener(new Recorder.RecorderStatusListener() {
            @Override
            public void onStatusChanged(Recorder r, RecorderStatus status) {
                statuses.add(status);
            }
        });
        recorder.setErrorListener(new Recorder.ErrorListener() {
            @Override
            public void onError(Recorder r, int error) {
                errors.add(error);
            }
        });
        return recorder;
    }

    @Test
    public void streamGoesLiveOnTheCaptureMessageAndStopsOnRelease() {
        LiveRecorder recorder = newRecorder();
        recorder.startPreview();
        recorder.startStreaming();
        // These three statuses are all recorded by the time startStreaming returns, in this order,
        // with no other status between them.
        assertEquals(Arrays.asList(RecorderStatus.preview, RecorderStatus.connecting, RecorderStatus.recording),
                statuses);

        recorder.release();
        assertEquals(RecorderStatus.idle, recorder.getStatus());
        // A late start message after release leaves the recorder idle.
        recorder.handleMessage(24, null);
        assertEquals(RecorderStatus.idle, recorder.getStatus());
    }

    @Test
    public void captureErrorsMapToRecorderErrors() {
        LiveRecorder recorder = newRecorder();
        recorder.startPreview();
        // Message 4 moves the recorder to the error status with error code 2; message 8 then
        // replaces the code with 3.
        recorder.handleMessage(4, null);
        assertEquals(RecorderStatus.error, recorder.getStatus());
        assertEquals(2, recorder.getErrorCode());
        recorder.handleMessage(8, null);
        assertEquals(3, recorder.getErrorCode());
        // Code 17 is reported to the error listener and leaves the code alone.
        recorder.handleMessage(17, null);
        // errors holds only the one entry from message 17, so messages 4 and 8 change the code
        // without calling the error listener.
        assertEquals(Arrays.asList(1), errors);
        assertEquals(3, recorder.getErrorCode());
    }
}
