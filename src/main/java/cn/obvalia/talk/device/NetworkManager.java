/*
 * Holds one process-wide upload setup. init builds it from the application context, the API base
 * URL and the shared NetClient, and uploadVideo starts resumable uploads through a client that
 * adds the common request fields. getInstance returns null until init has run, and the base URL is
 * fixed at init time.
 */
package cn.obvalia.talk.device;

import android.content.Context;

import org.json.JSONObject;

import cn.cydevex.net.NetClient;
import cn.cydevex.upload.client.ResumeStore;
import cn.cydevex.upload.client.UploadClient;
import cn.cydevex.upload.client.UploadService;
import cn.cydevex.upload.client.UploadTask;
import cn.cydevex.net.upload.Uploader;
import cn.obvalia.talk.core.ServiceLocator;

public class NetworkManager {

    private static NetworkManager instance = null;
    private Context context;
    private UploadService uploadService;
    private ResumeStore resumeStore;

    private NetworkManager(Context context, String baseUrl, NetClient netClient) {
        // Keeps the application context so the singleton does not hold on to an Activity that was
        // passed in.
        this.context = context.getApplicationContext();
        uploadService = new SignedRequest(baseUrl, netClient);
        resumeStore = new ResumeStore(this.context);
    }

    public static NetworkManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        final NetClient netClient = ServiceLocator.getImageCache();
        NetworkManager.instance = new NetworkManager(context, ApiClient.buildUrl(""), netClient);
    }

    /**
     * Each call creates a new task, but all tasks share one upload service and one resume store.
     */
    public UploadTask uploadVideo(final String path, final String mode, final Uploader.UploadListener listener) {
        UploadTask task = new UploadTask(uploadService, resumeStore, listener);
        task.start(path, mode, "palfish_live_upvideo");
        return task;
    }

    // insert common parameters into the request
    private static class SignedRequest extends UploadClient {
        public SignedRequest(String baseUrl, NetClient netClient) {
            super(baseUrl, netClient);
        }

        /**
         * Both overrides add the common fields to params before the superclass sends them, so
         * every upload call carries them.
         */
        @Override
        protected NetClient.Response postJson(String api, JSONObject params) {
            ApiClient.fillCommonParams(params);
            return super.postJson(api, params);
        }

        @Override
        protected NetClient.Response postData(String api, JSONObject params, String dataName, byte[] data) {
            ApiClient.fillCommonParams(params);
            return super.postData(api, params, dataName, data);
        }
    }
}
