/*
 * Keeps downloaded URL content in a 10 MiB DiskLruCache under the app cache directory, keyed by
 * the MD5 hex of the URL. init must run first to set the context and network client and open the
 * cache; until it succeeds, cacheAsync and getCachedFile do nothing. cacheAsync downloads missing
 * entries on a pool of three threads and tracks in-flight URLs in loadingKeys. Each ended attempt
 * posts a message whose handling runs every callback registered for that URL. getCachedFile copies
 * an entry into the voiceTmp directory, which init empties.
 */
package cn.cydevex.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cydevex.net.NetClient;
import cn.cydevex.util.cache.FileUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manage your network and local storage caching
 */
public class CacheManager {
    /**
     * Built with no explicit looper, so it handles messages on the looper of the thread that
     * created the manager. A what of 0 carries a URL whose download attempt ended; handling it
     * fires and clears that URL's callbacks and lets the URL be downloaded again.
     */
    private static class CacheHandler extends Handler {
        private WeakReference<CacheManager> cacheRef;

        public CacheHandler(CacheManager cache) {
            super();
            cacheRef = new WeakReference<>(cache);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (cacheRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    String url = String.valueOf(msg.obj);
                    CacheManager.notifyCallbacks(url);
                    cacheRef.get().loadingKeys.remove(url);
                    break;
            }
        }
    }
    private static volatile CacheManager instance;
    private Context context;
    private NetClient streamStore;

    private DiskLruCache diskCache = null;
    private ArrayList<String> loadingKeys = new ArrayList<>();
    private CacheHandler handler = new CacheHandler(this);
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private volatile boolean ready = false;    //是否初始化完成

    /**
     * Static and keyed by URL; a list is dropped once its callbacks have run, so each registration
     * fires at most once.
     */
    private static Map<String, ArrayList<CacheCallback>> callbacks = new HashMap<>();

    public interface CacheCallback {
        void onComplete(String url);
    }

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Two lowercase hex digits per byte, padding single digits: 0x0A gives "0a", and -1 masked
     * with 0xFF gives 255, which becomes "ff". An MD5 digest yields 32 characters.
     */
    private String toHex(byte[] input){
        StringBuilder hexString = new StringBuilder();
        for (byte elem:input) {
            String hex = Integer.toHexString(0xFF & elem);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Copies the stream byte by byte through 8 KiB buffers and returns true only if the copy ends
     * without an IOException. When out is non-null, the finally block always posts the completion
     * message, even for a null stream or a failure. Closing the buffered output flushes it into
     * out before the caller commits or aborts.
     */
    private boolean downloadToStream(String url, OutputStream out) {
        boolean res = false;
        if (out != null) {
            InputStream in = null;
            BufferedOutputStream outStream = null;
            BufferedInputStream inStream = null;
            try {
                in = streamStore.openStream(url);
                if (in == null) {
                    return false;
                }
                inStream = new BufferedInputStream(in, 8 * 1024);
                outStream = new BufferedOutputStream(out, 8 * 1024);
                int c;
                if (inStream != null && outStream != null) {
                    while ((c = inStream.read()) != -1) {
                        outStream.write(c);
                    }

                    res = true;
                }
            } catch (IOException e) {
                Logger.error("DiskLruCacheUtils downloadUrlToStream exception:" + e.getMessage());
            } finally {
                try {
                    Message.obtain(handler, 0, url).sendToTarget();
                    if (in != null) {
                        in.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * MD5 of the URL bytes in the platform default charset, as hex. If MD5 were unavailable, the
     * decimal hashCode would be used, giving a different key for the same URL.
     */
    private String md5Key(String url) {
        String digested;
        try {
            // 指定MD5加密算法
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            digested = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // 此异常不可能被抛出，all Java implementation should have a MD5
            // algorithm.
            digested = String.valueOf(url.hashCode());
        }
        return digested;
    }

    /**
     * Must run before the other methods, since getCacheDir reads the context set here. The cache
     * is opened with the app version code as its version, so DiskLruCache discards entries written
     * under another version code. Each entry holds one value, and the total is capped at 10485760
     * bytes.
     */
    public void init(Context context,
                     NetClient store) {
        this.context = context.getApplicationContext();
        streamStore = store;

        //try to delete tmp dir
        FileUtils.deleteRecursively(getCacheDir("voiceTmp"));

        try {
            File file = getCacheDir("diskCache");
            if (!file.exists()) {
                file.mkdirs();
            }
            this.diskCache = DiskLruCache.open(file, AppUtils.getVersionCode(context), 1, 10 * 1024 * 1024);
            this.ready = true;
        } catch (IOException e) {
            Logger.error("error init disklrucache: " + e.getMessage());
            this.ready = false;
        }
    }

    public void preload(String url) {
        cacheAsync(url, null);
    }

    /**
     * Empty URLs and anything starting with "file" are ignored, and no callback is registered for
     * them. The callback is added, once by equals, before the in-flight check, so a caller joining
     * a running download is notified when it ends. An existing entry or a read error fires the
     * URL's callbacks at once on this thread. onComplete does not report whether the download
     * succeeded.
     */
    public void cacheAsync(final String url, CacheCallback callback) {
        if (!ready) {
            Logger.error("error write cache as cache initialization failed or uninitialized");
            return;
        }

        if (TextUtils.isEmpty(url) || url.startsWith("file")) {
            return;
        }

        if (callback != null) {
            if (!callbacks.containsKey(url)) {
                callbacks.put(url, new ArrayList<CacheCallback>());
            }

            ArrayList<CacheCallback> cs = callbacks.get(url);
            if (cs != null) {
                if (!cs.contains(callback)) {
                    cs.add(callback);
                }
            }
        }

        if (loadingKeys.contains(url)) {
            return;
        }

        final String key = md5Key(url);
        try {
            DiskLruCache.Snapshot snapshot = this.diskCache.get(key);
            if (snapshot != null) {
                snapshot.close();
                notifyCallbacks(url);
                return;
            }
        } catch (IOException e) {
            Logger.error("read DiskLruCache IOException: " + e.getMessage());
            notifyCallbacks(url);
            return;
        }

        // Marked before submitting, so a repeat call before the task starts queues no second
        // download.
        loadingKeys.add(url);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // edit returns null while another editor for the key is open, and then nothing
                    // is written.
                    DiskLruCache.Editor editor = CacheManager.this.diskCache.edit(key);
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        if (downloadToStream(url, out)) {
                            editor.commit();
                        } else {
                            editor.abort();
                        }
                    }

                    CacheManager.this.diskCache.flush();
                } catch (IOException e) {
                    // Posts the end of the attempt so waiting callbacks still run and the URL is
                    // freed.
                    Message.obtain(handler, 0, url).sendToTarget();
                    e.printStackTrace();
                }

            }
        });
    }

    private static void notifyCallbacks(String url) {
        ArrayList<CacheCallback> cs = callbacks.get(url);
        if (cs != null) {
            for (CacheCallback c : cs) {
                c.onComplete(url);
            }
        }
        callbacks.remove(url);
    }

    /**
     * Returns a fresh copy of the entry in voiceTmp, named by the current time in milliseconds. It
     * returns null when not ready, when the URL is ignored as in cacheAsync, when the entry is
     * absent, or when copying fails.
     */
    public File getCachedFile(String url) {
        if (!ready) {
            Logger.error("error write cache as cache initialization failed or uninitialized");
            return null;
        }

        if (TextUtils.isEmpty(url) || url.startsWith("file")) {
            return null;
        }

        try {
            String key = md5Key(url);
            DiskLruCache.Snapshot snapshot = this.diskCache.get(key);
            if (snapshot != null) {
                InputStream in = snapshot.getInputStream(0);
                File dir = getCacheDir("voiceTmp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir.getAbsolutePath() + File.separator + System.currentTimeMillis());
                if (!file.exists()) {
                    file.createNewFile();
                }
                if (FileUtils.writeStreamToFile(in, file)) {
                    return file;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 返回缓存目录
     *
     * @param type 文件夹类型（diskCache，voiceTmp）
     */
    public File getCacheDir(String type) {
        // Uses the external cache dir when external storage is mounted or not removable and that
        // dir exists, else the internal one. It returns base/type without creating it.
        final String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() == null) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = context.getExternalCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + type);
    }
}
