/*
 * Base for argument-less background tasks: executeCompat runs the task in parallel on the shared
 * thread pool from Honeycomb on, and through plain execute on older releases.
 */
package cn.telnevia.push.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class CompatAsyncTask extends AsyncTask<Void, Void, Void>
{
    @SuppressLint("NewApi")
    public CompatAsyncTask executeCompat()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            super.execute(new Void[0]);
        }
        else
        {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        return this;
    }
}
