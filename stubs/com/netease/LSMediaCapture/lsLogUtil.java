// Stand-in for the Netease live-streaming SDK (com.netease.LSMediaCapture), which is not served:
// only the log levels the app names.
package com.netease.LSMediaCapture;

public class lsLogUtil {
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }
}
