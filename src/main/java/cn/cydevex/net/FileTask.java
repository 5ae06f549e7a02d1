/*
 * Downloads a URL to a file path by delegating to NetClient.download, with caching turned off in
 * both constructors. prepare stores the NetClient Response in the inherited response field. A
 * listener set through setProgressListener is wrapped, so each progress report is posted through a
 * static Handler instead of being called on the downloading thread.
 */
package cn.cydevex.net;

import android.os.Handler;

import org.json.JSONObject;

public class FileTask extends HttpTask {
    public final String filePath;

    public interface ProgressListener {
        void onProgress(int total, int current);
    }

    public FileTask(String url, NetClient client,
                    String filePath,
                    HttpTaskCallback callback) {
        super(url, client, callback);
        cacheable = false;
        this.filePath = filePath;
    }

    public FileTask(String url, NetClient client,
                    String filePath, JSONObject params,
                    boolean resumable,
                    boolean verifyFlag,
                    HttpTaskCallback callback) {
        super(url, client, params, callback);
        cacheable = false;
        this.filePath = filePath;
        this.resumable = resumable;
        this.verifyFlag = verifyFlag;
    }

    @Override
    protected void prepare() {
        ProgressListener progressListener = this.progressListener;
        // Without a listener, null reaches download, which then skips all progress work.
        if (this.progressListener != null) {
            // forward progress to the main thread
            progressListener = new ProgressListener() {
                @Override
                public void onProgress(final int total, final int current) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read again when the Runnable runs, so clearing the
                            // listener after a report was posted drops that report.
                            if (FileTask.this.progressListener != null) {
                                FileTask.this.progressListener.onProgress(total, current);
                            }
                        }
                    });
                }
            };
        }
        response = client.download(url, filePath, json,
                resumable, verifyFlag,
                progressListener, progressIntervalMs);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * posted progress runs there.
     */
    private static Handler mainHandler = new Handler();
    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    private boolean resumable;
    private boolean verifyFlag;
    /**
     * The minimum number of milliseconds between progress reports inside download.
     */
    private int progressIntervalMs = 200;
}
