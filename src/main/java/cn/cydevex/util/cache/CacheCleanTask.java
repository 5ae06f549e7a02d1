/*
 * An AsyncTask that walks a directory tree on a background thread and deletes files last modified
 * before a cutoff, or every file when cacheTimeMs is zero or negative. The cutoff is fixed when
 * the task is built. start() runs it on the thread pool; doInBackground delegates to cleanCache
 * and onPostExecute to finish, which calls the callback if one is set. Only files are deleted;
 * directories stay.
 */
package cn.cydevex.util.cache;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import cn.cydevex.util.DateUtils;
import cn.cydevex.util.Logger;

import java.io.File;

/**
 * non-ui-thread task to clean cache files
 */
public class CacheCleanTask extends AsyncTask
{
    /**
     * Set at construction, not when the task runs, e.g. cacheTimeMs 86400000 removes files older
     * than one day before construction.
     */
    private final long threshold;
    private final long cacheTimeMs;
    private final String path;
    private CleanCallback callback;

    public CacheCleanTask(String path, long cacheTimeMs)
    {
        this.path = path;
        this.threshold = System.currentTimeMillis() - cacheTimeMs;
        this.cacheTimeMs = cacheTimeMs;
        Logger.info("path: " + path + ", cache_time_ms: " + cacheTimeMs
                + ", threshold: " + DateUtils.formatFullDateTime(threshold));
    }

    /**
     * check each cache file's last-modify-time, if it is timed out, delete it
     */
    private void deleteExpiredFiles(File dir)
    {
        // listFiles returns null for a non-directory or an I/O error, and then nothing is deleted.
        File[] files = dir.listFiles();
        if (null != files)
        {
            for (final File file : files)
            {
                if (file.isDirectory())
                {
                    deleteExpiredFiles(file);
                }
                else
                {
                    if (this.cacheTimeMs <= 0) // clean all the cache files
                    {
                        file.delete();
                    }
                    else if (file.lastModified() < this.threshold)
                    {
                        Logger.info("delete expire file: " + file.getPath());
                        file.delete();
                    }
                }
            }
        }
    }

    protected Void cleanCache(Void... params)
    {
        if (null != this.path)
        {
            File sdDir = new File(this.path);
            deleteExpiredFiles(sdDir);
        }

        return null;
    }

    @SuppressLint("NewApi")
	public void start()
    {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is named explicitly to run this task alongside others.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            super.execute(new Void[0]);
        }
        else
        {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    protected void finish(Void result)
    {
        // Runs on the main thread, after all deletions are done.
        super.onPostExecute(result);
        if (null != this.callback)
        {
            this.callback.onCleaned();
        }
    }

    public static interface CleanCallback
    {
        public void onCleaned();
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The raw AsyncTask type passes Object[]; the cast holds because start() passes a Void[].
        return cleanCache((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        finish((Void) result);
    }
}
