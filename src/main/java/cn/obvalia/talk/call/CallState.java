/*
 * Lists the call states with each one's timeout (60 s while waiting, connecting or ringing, 30 s
 * while reconnecting, 0 for none). The entry time sits on the enum constant, so every session
 * shares it.
 */
package cn.obvalia.talk.call;

/**
 * RTC 通话状态，包含超时时间以及当前状态进入时间
 */
public enum CallState {
    kClosed(0L),
    kSendingCall(0L),
    kWaitingCallAnswer(60000L),
    kConnecting(60000L),
    kConnected(0L),
    kReconnecting(30000L),
    kReceivedCall(60000L);

    private long enterTime;
    private final long timeoutMillis;

    CallState(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void markEntered() {
        this.enterTime = System.currentTimeMillis();
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isTimedOut() {
        // Example: entered at 1000 ms with a 60000 ms timeout, it is timed out from 61000 ms on; a
        // zero timeout never is.
        return timeoutMillis > 0 && enterTime + timeoutMillis <= System.currentTimeMillis();
    }
}
