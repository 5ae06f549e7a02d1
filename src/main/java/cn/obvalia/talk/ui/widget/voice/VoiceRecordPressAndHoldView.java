/*
 * A press-and-hold voice recording overlay, used as the OnTouchListener of another view.
 * ACTION_DOWN creates a temp file and starts a MediaRecorder. Moving more than 50 dp above the
 * touched view switches to a cancel-pending state, and lifting the finger either finishes or
 * discards the clip. While recording, a Handler polls the maximum amplitude every 20 ms, turns
 * each batch of 5 samples into a volume icon, and ends the recording at 60 s if the limit is on.
 * finishRecording rejects clips under a second and empty files, renames the temp file over the
 * record file and stores the duration. Every status change goes through setStatus, which refreshes
 * the views and notifies the listener.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VoiceRecordPressAndHoldView extends FrameLayout implements
        View.OnTouchListener {

    /**
     * kRecordSucc means a finished clip is at getRecordFilePath, with its length available from
     * getDurationSecs.
     */
    public enum RecordStatus {
        kIdle, kRecording, kRecordWaitCancel, kRecordSucc
    }

    public interface OnStatusChangeListener {
        void onStatusChanged(RecordStatus status);
    }

    private Context context;
    private View recordingView;
    private ImageView volumeView;
    private ImageView cancelFlagView;
    private TextView tipsView;

    private Handler handler;
    private long recordStartTime;
    /**
     * Whole seconds, truncated.
     */
    private int durationSecs;
    /**
     * Null until initView calls setStatus(kIdle); because null differs from kIdle, that first call
     * runs the view update.
     */
    private RecordStatus status;
    private MediaRecorder recorder;
    /**
     * Filled by amplitudePoller and emptied by updateVolumeIcon after every 5 samples.
     */
    private final ArrayList<Integer> amplitudes = new ArrayList<Integer>();
    private boolean timeLimitEnabled = true;
    private OnStatusChangeListener statusListener;

    /**
     * Index 0 has no image, and updateVolumeIcon clears the bitmap for it. Indices 1 to 10 map to
     * volume0 to volume9.
     */
    private int[] volumeIconResIds = {0,
            ImageResources.voice_record_volume0,
            ImageResources.voice_record_volume1,
            ImageResources.voice_record_volume2,
            ImageResources.voice_record_volume3,
            ImageResources.voice_record_volume4,
            ImageResources.voice_record_volume5,
            ImageResources.voice_record_volume6,
            ImageResources.voice_record_volume7,
            ImageResources.voice_record_volume8,
            ImageResources.voice_record_volume9};

    public VoiceRecordPressAndHoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(
                LayoutResources.view_voice_record_hold, this);
        recordingView = findViewById(IdResources.vgRecording);
        volumeView = findViewById(IdResources.ivRecordVolume);
        cancelFlagView = findViewById(IdResources.ivRecordCancelFlag);
        tipsView = findViewById(IdResources.tvRecordingTips);

        setStatus(RecordStatus.kIdle);
    }

    /**
     * Also called with null info when the user cancels by lifting the finger in the cancel-pending
     * state.
     */
    private void showErrorAndReset(String info) {
        ToastUtil.showToast(info);
        releaseRecorder();
        setStatus(RecordStatus.kIdle);
    }

    private boolean startRecorder(File tmpFile) {
        boolean succ = false;
        try {
            // Passing false gives the order AMR-WB, AAC, AMR-NB. A null result means no encoder
            // was accepted, so succ stays false.
            recorder = MediaRecorderFactory.createRecorderPreferringAac(false);
            if (recorder != null) {
                // The steps must run in this order: output file, prepare, start. If prepare or
                // start throws, recorder stays assigned and the caller's showErrorAndReset
                // releases it.
                recorder.setOutputFile(tmpFile.getPath());
                recorder.prepare();
                recorder.start();
                succ = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return succ;
    }

    /**
     * Everything is hidden first, then only what the status needs is shown. kIdle and kRecordSucc
     * match no case and leave the whole view gone.
     */
    private void updateViewForStatus() {
        setVisibility(View.GONE);
        recordingView.setVisibility(View.GONE);
        cancelFlagView.setVisibility(View.GONE);

        switch (status) {
            case kRecording: {
                setVisibility(View.VISIBLE);
                recordingView.setVisibility(View.VISIBLE);
                tipsView.setText(context
                        .getString(StringRes.record_view_slide_up_to_cancel));
                // Removes the red background set in the cancel-pending state when the user slides
                // back down.
                tipsView.setBackgroundDrawable(null);
                break;
            }
            case kRecordWaitCancel: {
                setVisibility(View.VISIBLE);
                cancelFlagView.setVisibility(View.VISIBLE);
                tipsView.setText(context
                        .getString(StringRes.record_view_release_to_cancel));
                tipsView.setBackgroundDrawable(context.getResources()
                        .getDrawable(DrawableResources.bg_red));
                break;
            }
        }
    }

    private void updateVolumeIcon() {
        int total = 0;
        for (Integer amplitude : amplitudes) {
            total += amplitude;
        }
        // Called only once at least 5 samples have been collected, so the divisor is never zero.
        int average = total / amplitudes.size();
        amplitudes.clear();

        // Scale the average amplitude non-linearly onto the available volume icons
        int max = (int) Math.pow(32768, 0.4);
        // max is 64, since 32768 is 2^15 and 2^15^0.4 is 2^6. An average of 1024 gives 1024^0.4 =
        // 16, and 16*10/64 = 2, which selects volume1. An average of 0 gives level 0, which means
        // no icon.
        int level = Math.max(0, (int) Math.pow(average, 0.4) * 10 / max);
        // Clamps the level to the last array index (10).
        int index = Math.min(level, volumeIconResIds.length - 1);
        int id = volumeIconResIds[index];
        volumeView.setImageBitmap(id > 0 ? ServiceLocator.getStudyService().loadResource(id) : null);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean startRecording() {
        // The same temp path is reused for every recording. The result of createNewFile is
        // ignored, so an existing temp file is accepted; only an IOException aborts.
        File tmpFile = new File(getTempFilePath());
        Logger.info("tmpFile: " + tmpFile.getPath());
        try {
            tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            showErrorAndReset(context
                    .getString(StringRes.start_record_failed)
                    + ": " + e.getLocalizedMessage());
            EventReporter.reportEvent(context, "record", e.getClass().getName());
            return false;
        }

        if (!startRecorder(tmpFile)) {
            showErrorAndReset(context
                    .getString(StringRes.start_record_failed));
            EventReporter.reportEvent(context, "record",
                    "initMediaRecorder failed");
            return false;
        }

        // The start time is taken only after the recorder has started, so the 1 s and 60 s checks
        // measure real recording time.
        recordStartTime = System.currentTimeMillis();
        setStatus(RecordStatus.kRecording);
        scheduleAmplitudePoll();
        return true;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void finishRecording() {
        // Stops the recorder and the poller before any check, so every exit path leaves nothing
        // recording.
        releaseRecorder();

        // For example, a start at 10000 ms and a release at 10800 ms give 11000 > 10800, so the
        // clip is rejected as too short.
        if (recordStartTime + 1000 > System.currentTimeMillis()) {
            showErrorAndReset(context
                    .getString(StringRes.record_time_too_short));
            return;
        }

        File tmpFile = new File(getTempFilePath());
        if (0 == tmpFile.length()) {
            showErrorAndReset(context.getString(StringRes.record_failed));
            return;
        }

        File recordFile = new File(getRecordFilePath());
        // The previous clip is removed first so the rename does not collide with it.
        recordFile.delete();
        if (!tmpFile.renameTo(recordFile)) {
            showErrorAndReset(context
                    .getString(StringRes.rename_file_failed));
            return;
        }

        // Measured after the release. For example, 2500 ms of recording gives 2.
        durationSecs = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
        setStatus(RecordStatus.kRecordSucc);
    }

    /**
     * Can be called repeatedly, because both parts are null-checked and cleared.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop can throw, for example when called very soon after start. The exception is
                // swallowed so that release still runs.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }

        if (handler != null) {
            handler.removeCallbacks(amplitudePoller);
            handler = null;
        }
    }

    /**
     * In milliseconds.
     */
    private static final int kPollAmplitudeInterval = 20;

    private Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            // The 60 s cap is checked on every poll, so recording ends about 20 ms after the limit
            // in kRecording even while the finger is still down. The later ACTION_UP then finds a
            // non-recording status and does nothing.
            if (timeLimitEnabled && RecordStatus.kRecording == status
                    && recordStartTime + 60000 <= System.currentTimeMillis()) {
                finishRecording();
                return;
            }
            // In any other status the poll ends without rescheduling, which stops the loop.
            if (RecordStatus.kRecording == status
                    || RecordStatus.kRecordWaitCancel == status) {
                try {
                    // If this throws, the sample is skipped and the batch fills more slowly.
                    int amplitude = recorder.getMaxAmplitude();
                    amplitudes.add(amplitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (amplitudes.size() >= 5) {
                    updateVolumeIcon();
                }

                scheduleAmplitudePoll();
            }
        }
    };

    /**
     * new Handler() binds to the calling thread's Looper. releaseRecorder sets handler to null, so
     * each recording gets a fresh Handler.
     */
    private void scheduleAmplitudePoll() {
        if (null == handler) {
            handler = new Handler();
        }

        handler.postDelayed(amplitudePoller, kPollAmplitudeInterval);
    }

    /**
     * A repeated status is ignored, so ACTION_MOVE can call this on every event without redrawing
     * or notifying the listener each time.
     */
    private void setStatus(RecordStatus status) {
        if (this.status != status) {
            this.status = status;
            updateViewForStatus();
            if (null != statusListener) {
                statusListener.onStatusChanged(this.status);
            }
        }
    }

    public String getRecordFilePath() {
        // getDataDir is joined directly to the file name, so it needs a trailing separator.
        return ServiceLocator.getAccountStore().getDataDir() + "record.amr";
    }

    private String getTempFilePath() {
        return getRecordFilePath() + ".tmp";
    }

    public void setTimeLimitEnabled(boolean enabled) {
        this.timeLimitEnabled = enabled;
    }

    public int getDurationSecs() {
        return durationSecs;
    }

    /**
     * Stops any active recording when the view leaves the window; status is not changed here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseRecorder();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Returns true only when recording has started, which keeps the rest of the
                // gesture coming to this listener.
                return startRecording();
            }
            case MotionEvent.ACTION_MOVE: {
                // Negated so that upward is positive. y > 50 means the finger is more than 50 dp
                // above the top of the touched view.
                float y = -DisplayUtils.pxToDp(event.getY(), context);
                if (RecordStatus.kRecording == status
                        || RecordStatus.kRecordWaitCancel == status) {
                    if (y > 50) {
                        setStatus(RecordStatus.kRecordWaitCancel);
                    } else {
                        setStatus(RecordStatus.kRecording);
                    }
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting in the cancel-pending state discards the clip: showErrorAndReset(null)
                // releases the recorder and returns to kIdle.
                if (RecordStatus.kRecording == status) {
                    finishRecording();
                } else if (RecordStatus.kRecordWaitCancel == status) {
                    showErrorAndReset(null);
                }
                return false;
            }
        }
        return false;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        statusListener = listener;
    }
}
