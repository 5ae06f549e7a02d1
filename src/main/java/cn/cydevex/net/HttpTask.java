package cn.cydevex.net;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import de.greenrobot.event.EventBus;

/**
 * One request through a NetClient. execute() runs prepare() on a worker thread, where the subclass
 * makes its synchronous NetClient call and sets response; the callback then runs on the main
 * thread, unless the task was cancelled first. A task may carry a tag, and cancel(tag) cancels
 * every unfinished task with that tag. A task submitted to a TaskQueue frees its slot there when
 * it finishes.
 */
public abstract class HttpTask {

    public interface HttpTaskCallback {
        void onTaskFinish(HttpTask task);
    }

    /**
     * HttpTaskCallback under the names some callers use.
     */
    public interface Listener extends HttpTaskCallback {
    }

    public interface Callback extends HttpTaskCallback {
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpTask");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ArrayList<HttpTask> taggedTasks = new ArrayList<HttpTask>();

    protected final String url;
    protected final NetClient client;
    protected final JSONObject json;
    protected final HttpTaskCallback callback;
    protected LinkedHashMap<String, String> headers;
    /**
     * Whether the result may be kept for reuse; downloads turn it off. Nothing keeps results yet.
     */
    protected boolean cacheable = true;

    /**
     * The outcome, set by prepare(); result is the same object, filled in before the callback.
     */
    public NetClient.Response response;
    public NetClient.Response result;

    private Object tag;
    private TaskQueue queue;
    private volatile boolean canceled = false;
    private volatile boolean finished = false;

    public HttpTask(String url, NetClient client, HttpTaskCallback callback) {
        this(url, client, null, callback);
    }

    public HttpTask(String url, NetClient client, JSONObject json, HttpTaskCallback callback) {
        this.url = url;
        this.client = client;
        this.json = json;
        this.callback = callback;
    }

    /**
     * Runs on the worker thread and sets response.
     */
    protected abstract void prepare();

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!canceled) {
                        prepare();
                    }
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * A request ret -11 or HTTP 401 means the session is no longer valid: the account module hears
     * of it through kEventAuthFail and logs in again.
     */
    private void finish() {
        finished = true;
        untag();
        if (queue != null) {
            queue.release(this);
        }
        if (canceled || response == null) {
            return;
        }
        response.fillAliases();
        result = response;
        if (response.shouldRetry()) {
            EventBus.getDefault().post(new EnumHolder(EventType.kEventAuthFail));
        }
        if (callback != null) {
            callback.onTaskFinish(this);
        }
    }

    /**
     * The callback will not run. A task still waiting in its queue is taken out of it; a request
     * already sent runs to its end and its outcome is dropped.
     */
    public void cancel() {
        canceled = true;
        untag();
        if (queue != null) {
            queue.cancel(this);
        }
    }

    public static void cancel(Object tag) {
        ArrayList<HttpTask> matches = new ArrayList<HttpTask>();
        synchronized (taggedTasks) {
            for (HttpTask task : taggedTasks) {
                if (task.tag == tag) {
                    matches.add(task);
                }
            }
        }
        for (HttpTask task : matches) {
            task.cancel();
        }
    }

    private void untag() {
        synchronized (taggedTasks) {
            taggedTasks.remove(this);
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
        if (tag != null && !finished && !canceled) {
            synchronized (taggedTasks) {
                if (!taggedTasks.contains(this)) {
                    taggedTasks.add(this);
                }
            }
        }
    }

    void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    public boolean isFinished() {
        return finished;
    }
}
