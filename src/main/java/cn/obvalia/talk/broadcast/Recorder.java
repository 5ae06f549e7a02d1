/*
 * Abstract stream recorder base whose subclasses implement camera preview, streaming, pause,
 * resume, camera switch and release. Status starts at idle and changes through setStatus, which
 * logs and calls the status listener only when the value changes. Error codes go separately to the
 * optional error listener.
 */
package cn.obvalia.talk.broadcast;

import android.util.Log;

public abstract class Recorder {
    public enum RecorderStatus {
        idle,
        preview,
        connecting,
        recording,
        error
    }

    private RecorderStatusListener statusListener;

    private ErrorListener errorListener;

    private RecorderStatus status = RecorderStatus.idle;

    /**
     * Holds 1 until setError stores another code.
     */
    private int errorCode = 1;

    public abstract void pause();

    public abstract void release();

    public abstract void switchCamera();

    public abstract void resume();

    public int getErrorCode() {
        return errorCode;
    }

    public RecorderStatus getStatus() {
        return status;
    }

    public abstract void startPreview();

    /**
     * The status listener runs before the code is stored, so during that callback getErrorCode
     * still returns the earlier code.
     */
    protected void setError(int errorCode) {
        setStatus(RecorderStatus.error);
        this.errorCode = errorCode;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setStatusListener(RecorderStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    protected void setStatus(RecorderStatus status) {
        if (this.status != status) {
            this.status = status;
            notifyStatusChanged();
        }
    }

    private void notifyStatusChanged() {
        Log.d("Recorder", "notifyStatusChanged: " + this.status);
        if (this.statusListener != null) {
            statusListener.onStatusChanged(this, this.status);
        }
    }

    public abstract void startStreaming();

    /**
     * Only forwards the error to the listener and leaves status unchanged.
     */
    protected void notifyError(int error) {
        if (errorListener != null) {
            errorListener.onError(this, error);
        }
    }

    public interface RecorderStatusListener {
        void onStatusChanged(Recorder recorder, RecorderStatus status);
    }

    public interface ErrorListener {
        void onError(Recorder recorder, int error);
    }
}
