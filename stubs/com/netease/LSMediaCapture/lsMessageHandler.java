// Stand-in for the Netease live-streaming SDK (com.netease.LSMediaCapture), which is not served:
// the callback through which the capture reports its numbered messages.
package com.netease.LSMediaCapture;

public interface lsMessageHandler {
    void handleMessage(int what, Object status);
}
