/*
 * A take runs through three states: startRecording creates the temp file and a MediaRecorder,
 * enters kRecording and starts a ticker on a Handler; finishRecording, reached from a click or
 * from the ticker at the limit, frees the recorder, rejects takes under one second or with an
 * empty file, and renames the temp file onto the record path. Each failure path shown goes through
 * showErrorAndReset, which toasts, frees the recorder and returns to kIdle. The view is visible
 * only in kRecording, and the status listener hears each change once.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.FormatUtils;

import java.io.File;
import java.io.IOException;

/**
 * Click-to-record voice recorder: one click (on this view or any view it is the click listener of)
 * starts recording into a temp file, the next click ends it and keeps the take as the record file.
 * While recording it shows the elapsed time. Recording ends by itself after 60 s.
 */
public class VoiceRecordClickAndWaitView extends FrameLayout implements
        View.OnClickListener {

    /**
     * kRecordSucc means a take was kept at getRecordPath, with its length in getDurationSecs.
     */
    public enum RecordStatus {
        kIdle, kRecording, kRecordSucc
    }

    public interface OnStatusChangeListener {
        void onStatusChanged(RecordStatus status);
    }

    /**
     * Both values are in ms; the limit is checked only on each tick, so a take can run up to one
     * tick past 60 s before it ends.
     */
    private static final int kMaxRecordMillis = 60000;
    private static final int kTickInterval = 200;

    private Context context;
    private TextView timeView;
    /**
     * A Handler built without a looper uses the constructing thread's looper, so ticks run on that
     * thread.
     */
    private Handler handler = new Handler();
    private long recordStartTime;
    private int durationSecs;
    /**
     * Starts as null, so the constructor's setStatus(kIdle) counts as a change and hides the view.
     */
    private RecordStatus status;
    private MediaRecorder recorder;
    private boolean autoReplyMode;
    private OnStatusChangeListener statusListener;

    public VoiceRecordClickAndWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(LayoutResources.view_voice_record_click, this);
        timeView = findViewById(IdResources.tvRecordTime);
        setOnClickListener(this);
        setStatus(RecordStatus.kIdle);
    }

    private void setStatus(RecordStatus status) {
        // Repeating the current status does nothing, so the listener hears each change once.
        if (this.status != status) {
            this.status = status;
            // Shown only while recording.
            setVisibility(RecordStatus.kRecording == status ? VISIBLE : GONE);
            if (null != statusListener) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    private void showErrorAndReset(String info) {
        ToastUtil.showToast(info);
        releaseRecorder();
        setStatus(RecordStatus.kIdle);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (RecordStatus.kRecording != status) {
                return;
            }
            // Wall-clock time since start, shown in whole seconds: 5300 ms passes 5.
            long elapsed = System.currentTimeMillis() - recordStartTime;
            if (elapsed >= kMaxRecordMillis) {
                finishRecording();
                return;
            }
            timeView.setText(FormatUtils.formatMinutesSeconds((int) (elapsed / 1000)));
            handler.postDelayed(this, kTickInterval);
        }
    };

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void startRecording() {
        File tmpFile = new File(getTempFilePath());
        Logger.info("tmpFile: " + tmpFile.getPath());
        try {
            tmpFile.createNewFile();
            // A null recorder from the factory is treated like any other start failure.
            recorder = MediaRecorderFactory.createRecorderPreferringAac(false);
            if (recorder == null) {
                showErrorAndReset(context.getString(StringRes.start_record_failed));
                return;
            }
            // MediaRecorder needs the output file before prepare and prepare before start.
            recorder.setOutputFile(tmpFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            showErrorAndReset(context.getString(StringRes.start_record_failed));
            return;
        }

        // The clock starts only after start() succeeds, so setup time is not counted in the take.
        recordStartTime = System.currentTimeMillis();
        timeView.setText(FormatUtils.formatMinutesSeconds(0));
        setStatus(RecordStatus.kRecording);
        handler.postDelayed(ticker, kTickInterval);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void finishRecording() {
        // The recorder is stopped before the file length is checked, so the output is finished.
        releaseRecorder();

        // A take under one second, such as a second click 800 ms after start, is rejected.
        if (recordStartTime + 1000 > System.currentTimeMillis()) {
            showErrorAndReset(context.getString(StringRes.record_time_too_short));
            return;
        }

        File tmpFile = new File(getTempFilePath());
        // File.length also returns 0 for a file that does not exist, so a missing temp file lands
        // here as well.
        if (0 == tmpFile.length()) {
            showErrorAndReset(context.getString(StringRes.record_failed));
            return;
        }

        File recordFile = new File(getRecordPath());
        // Deleting first removes the previous take, so the rename does not meet an existing
        // target.
        recordFile.delete();
        if (!tmpFile.renameTo(recordFile)) {
            showErrorAndReset(context.getString(StringRes.rename_file_failed));
            return;
        }

        // Whole seconds, capped at the limit: 2.9 s gives 2.
        durationSecs = (int) (Math.min(System.currentTimeMillis() - recordStartTime, kMaxRecordMillis) / 1000);
        setStatus(RecordStatus.kRecordSucc);
    }

    private void releaseRecorder() {
        // Removing the ticker first keeps a later tick from calling finishRecording after the
        // recorder is gone.
        handler.removeCallbacks(ticker);
        if (recorder != null) {
            try {
                // stop() throws when nothing valid was recorded; release() still runs.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            // With the field null, a second call, such as from onDetachedFromWindow after
            // finishRecording, leaves the recorder alone.
            recorder = null;
        }
    }

    /**
     * Auto-reply takes and audio-brief takes are kept in separate files, so one never replaces the
     * other.
     */
    public String getRecordPath() {
        // The data directory is joined straight to the file name, so it must end with a separator.
        return ServiceLocator.getAccountStore().getDataDir()
                + (autoReplyMode ? "auto_reply.amr" : "brief.amr");
    }

    private String getTempFilePath() {
        // The temp file sits beside the record file, so the rename in finishRecording stays in one
        // directory.
        return getRecordPath() + ".tmp";
    }

    /**
     * Change this only while idle: both paths are rebuilt on each call, so a switch during a take
     * would look for the take under the other name.
     */
    public void setAutoReplyMode(boolean autoReplyMode) {
        this.autoReplyMode = autoReplyMode;
    }

    public int getDurationSecs() {
        return durationSecs;
    }

    public RecordStatus getStatus() {
        return status;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        statusListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any status other than kRecording, kRecordSucc included, starts a new take.
        if (RecordStatus.kRecording == status) {
            finishRecording();
        } else {
            startRecording();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the recorder and stops the ticker when the view leaves the window; the temp file
        // is not moved to the record path.
        releaseRecorder();
    }
}
