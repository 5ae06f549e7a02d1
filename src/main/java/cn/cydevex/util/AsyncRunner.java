/*
 * AsyncTask base that starts tasks on the shared thread pool where the API allows it.
 */
package cn.cydevex.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncRunner extends AsyncTask<Void, Void, Void> {
    @SuppressLint("NewApi")
    public AsyncRunner executeCompat() {
        // From API 11, plain execute is serial, so the pool executor is named explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.execute();
        } else {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return this;
    }
}
