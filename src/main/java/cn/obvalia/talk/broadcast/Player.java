/*
 * Abstract media player base. Subclasses implement source, start, stop and release, and they
 * report engine events through the protected notify and set methods. Status starts at idle and
 * changes only through setStatus: setError moves it to error and the first frame moves it to
 * playing. Errors and buffering go to the PlayerListener and completion goes to the
 * CompletionListener. Each listener is optional and is skipped when null.
 */
package cn.obvalia.talk.broadcast;

public abstract class Player {
    private CompletionListener completionListener;
    private FirstFrameListener firstFrameListener;
    private PlayerListener listener;
    private StatusListener statusListener;
    private int errorCode;
    private PlayerStatus status = PlayerStatus.idle;

    public enum PlayerStatus {
        idle,
        connecting,
        playing,
        paused,
        reconnecting,
        error
    }

    public abstract void release();

    public abstract void setSource(String uri);

    public abstract void start();

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public abstract void stop();

    /**
     * Reports to the listener without changing status; setError is the path that moves the player
     * into the error state.
     */
    protected void notifyError(int error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }


    /**
     * The code is stored before the status change, so it is already set when the status listener
     * runs.
     */
    protected void setError(int errorCode) {
        this.errorCode = errorCode;
        setStatus(PlayerStatus.error);
    }

    /**
     * Every call is logged, but the listener fires only when the status actually changes, so
     * setting the same status twice notifies once.
     */
    protected void setStatus(PlayerStatus status) {
        logEvent("setStatus:" + status.toString());
        if (!this.status.equals(status)) {
            this.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(this.status);
            }
        }
    }

    protected void notifyBufferingStart() {
        logEvent("notifyBufferingStart");
        if (listener != null) {
            listener.onBufferingStart();
        }
    }

    protected void notifyBufferingEnd() {
        logEvent("notifyBufferingEnd");
        if (listener != null) {
            listener.onBufferingEnd();
        }
    }

    /**
     * Only logged; no listener receives buffering percentages.
     */
    protected void notifyBufferingUpdate(int percent) {
        logEvent("notifyBufferingUpdate:" + percent);
    }

    protected void notifyCompletion() {
        logEvent("notifyCompletion");
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    /**
     * Status moves to playing before the first-frame listener is called.
     */
    protected void notifyFirstFrameReady() {
        logEvent("notifyFirstFrameReady");
        setStatus(PlayerStatus.playing);
        if (firstFrameListener != null) {
            firstFrameListener.onFirstFrameReady();
        }
    }

    public PlayerStatus getStatus() {
        return status;
    }

    public interface StatusListener {
        void onStatusChanged(PlayerStatus status);
    }

    public interface CompletionListener {
        void onCompletion(Player player);
    }

    public interface FirstFrameListener {
        void onFirstFrameReady();
    }

    public interface PlayerListener {

        void onError(Player player, int error);

        void onBufferingStart();

        void onBufferingEnd();
    }

    /**
     * Empty hook that receives the event strings built by the notify and status methods;
     * subclasses may override it to record them.
     */
    protected void logEvent(String eventInfo) {

    }
}
