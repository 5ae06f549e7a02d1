/*
 * Uploads a recorded audio file to the server as a multipart form and reports the outcome through
 * UploadCallback. Both methods build one file part named "data" with type audio/amr and a JSON
 * body holding a fixed business-type field. They post it through ApiClient.postMulti and turn the
 * task's success flag into onSucceed or onFailed. uploadOnceAudio differs in three ways: its path
 * argument is a serialized MediaInfo rather than a file path, it returns the running task, and its
 * success payload merges that MediaInfo with the server's reply.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.utils.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频上传专用Api
 */
public class AudioUploadApi {

    /**
     * Receives the result of an upload: onSucceed gets a JSON string and onFailed gets the
     * response's error message.
     */
    public interface UploadCallback {

        /**
         * 上传语音成功
         * @param amr 返回结果
         */
        void onSucceed(String amr);

        /**
         * 上传语音失败
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    /**
     * 上传音频
     *
     * @param path 语音路径
     * @param callback 回调
     */
    public static void uploadLiveAudio(String path, final UploadCallback callback){
        // Here path is used directly as the file location.
        ArrayList<NetClient.FormPart> files = new ArrayList<>();
        files.add(new NetClient.FormPart(new File(path), "data", "audio/amr"));
        JSONObject request = new JSONObject();
        try {
            request.put("busstype", "palfish_im_audio");
        } catch (JSONException e) {

        }
        // The HttpTask that postMulti returns is dropped here, so the caller learns of this upload
        // only through the callback.
        ApiClient.postMulti("/upload/liveaudio", files, request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success){
                    if (callback != null){
                        // The whole response JSON is passed on as a string, not any single field
                        // of it.
                        callback.onSucceed(task.response.json.toString());
                    }
                }else {
                    if (callback != null){
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 上传单次语音
     *
     * @param path 语音信息
     * @param callback 回调
     */
    public static HttpTask uploadOnceAudio(final String path, final UploadCallback callback){
        ArrayList<NetClient.FormPart> audios = new ArrayList<>();
        // Here path is a MediaInfo JSON string, and the file actually sent is the one named by its
        // getPath().
        MediaInfo mediaInfo = new MediaInfo().fromJson(path);
        audios.add(new NetClient.FormPart(new File(mediaInfo.getPath()), "data", "audio/amr"));
        JSONObject request = new JSONObject();
        try {
            request.put("busstype", "palfish_im_audio");
        } catch (JSONException e) {

        }
        // The task is returned so the caller keeps a handle on the running request.
        return ApiClient.postMulti("/upload/onceaudio", audios, request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success){
                    if (callback != null){
                        // The original MediaInfo JSON and the server reply go through mergeJson
                        // and are serialized again, so the caller gets the local media data and
                        // the upload result in one string.
                        callback.onSucceed(new MediaInfo().mergeJson(path, task.response.json.toString()).toJson().toString());
                    }
                }else {
                    if (callback != null){
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }
}
