/*
 * Runs a ChunkUploader on an AsyncTask background thread and passes its callbacks to the caller's
 * listener on the UI thread. The task registers itself as the worker's listener: onSuccess and
 * onError only store the result or the error, and onProgress forwards through publishProgress.
 * When the worker returns, the stored result becomes the AsyncTask result, and onPostExecute then
 * calls the caller's listener once, with onError if an error was stored and with onSuccess
 * otherwise. start records the file, mime type and business type, then launches the task.
 */
package cn.cydevex.upload.client;

import android.os.AsyncTask;
import android.os.Build;

public class UploadTask extends AsyncTask implements ChunkUploader.UploadListener {
    private ChunkUploader worker = null;
    private UploadResult result;
    private Exception error;
    private ChunkUploader.UploadListener listener;
    private int total;
    private String filePath;
    private String mimeType;
    private String bussType;

    public UploadTask(UploadService uploadApi, ResumeStore store, ChunkUploader.UploadListener listener) {
        this.worker = new ChunkUploader(uploadApi, store);
        this.worker.setListener(this);
        this.listener = listener;
    }

    protected UploadResult upload(Void... params) {
        worker.upload(filePath, mimeType, bussType);
        // Returns whatever onSuccess stored while the worker ran, or null if it was never called.
        return this.result;
    }

    public void cancelUpload() {
        // cancel(true) interrupts the background thread; the worker is then asked to stop as well.
        super.cancel(true);
        if (worker != null) {
            worker.cancel();
        }
    }

    @Override
    public void onProgress(int total, int progress) {
        // Only progress travels through publishProgress. The listener sees the latest stored total
        // when the update runs, not the total from this call.
        this.total = total;
        this.publishProgress(new Integer[]{progress});
    }

    protected void notifyResult(UploadResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            // An error wins: if onError was called at any point, onSuccess is not delivered even
            // when a result exists.
            if (error == null) {
                listener.onSuccess(result);
            } else {
                listener.onError(error);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        error = e;
    }

    public void start(String filePath, String mimeType, String bussType) {
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.bussType = bussType;
        // Before Honeycomb, execute already ran tasks in parallel; later versions run execute
        // tasks one at a time, so the thread-pool executor keeps uploads concurrent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.execute(new Void[0]);
        else
            super.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
    }

    protected void notifyProgress(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        if (listener != null) {
            listener.onProgress(total, progress);
        }
    }

    @Override
    public void onSuccess(UploadResult result) {
        this.result = result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return upload((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyResult((UploadResult) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((Integer[]) values);
    }
}
