/*
 * Logs to logcat under PushManager.logTag and, when PushManager.debug is set, also appends each
 * line to a per-day file. File writes are posted to one background handler thread, so within this
 * class only that thread touches writer, currentFile and the date formats.
 */
package cn.telnevia.push.service;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.telnevia.push.manager.PushManager;

public final class PushLog {

    private static FileWriter writer;
    private static String currentFile;
    /**
     * The anonymous HandlerThread starts itself in its initializer, so getLooper already has a
     * running looper to give the Handler.
     */
    private static final Handler handler = new Handler(new HandlerThread("write_log") {
        {
            start();
        }
    }.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            openLogFile();
            if (writer != null) {
                try {
                    writer.write(timeFormat.format(new Date()) + " : " + msg.obj + "\n");
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static void enqueue(String message) {
        Handler handler = PushLog.handler;
        handler.sendMessage(handler.obtainMessage(0, message));
    }

    static final SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    public static void log(String message, Object... args) {
        // The thread id is prefixed before formatting; a message with no args, such as a stack
        // trace, still passes through String.format, and any format error leaves the text as it
        // was.
        message = Thread.currentThread().getId() + " " + message;
        try {
            message = String.format(message, args);
        } catch (Exception e) {
            // keep the unformatted message
        }
        Log.i(PushManager.logTag, message);
        if (PushManager.debug) {
            enqueue(message);
        }
    }

    public static void logException(Throwable e) {
        log(Log.getStackTraceString(e));
    }

    private static void openLogFile() {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PushManager.logTag;
        File parent = new File(dir);
        parent.mkdirs();
        String newFile = dir + "/" + dayFormat.format(new Date()) + ".log";

        // A file is opened on the first write and whenever the MM-dd name changes; the writer
        // appends, so a restart on the same day continues the same file, and a failed open leaves
        // writer null so the next message tries again.
        if (writer == null || !newFile.equals(currentFile)) {
            NetworkUtil.closeQuietly(PushLog.writer);
            NetworkUtil.trimOldFiles(parent, 7);

            try {
                currentFile = newFile;
                PushLog.writer = new FileWriter(newFile, true /* append */);
            } catch (IOException e) {
                e.printStackTrace();
                PushLog.writer = null;
            }
        }
    }
}
