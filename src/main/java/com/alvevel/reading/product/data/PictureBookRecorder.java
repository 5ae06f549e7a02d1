/*
 * Records one picture-book page to an AMR file in the app cache, uploads that file, then posts the
 * returned URL to the server with the product id, page id and duration. startRecord moves status
 * from 0 to 1. stopRecord releases the recorder and starts the multipart upload at status 2, and
 * its callback calls submitRecord. Success ends in notifyResult; upload and submit failures end in
 * fail. Both delete the page file, clear pageId and return status to 0. cancelRecord can be called
 * at any stage: it bumps uploadSession, and each pending callback compares that with the session
 * it captured and returns early.
 */
package com.alvevel.reading.product.data;

import android.content.Context;
import android.media.MediaRecorder;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.widget.voice.MediaRecorderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookRecorder {
    public interface RecordListener {
        void onStatusChanged(int status);
        void onFinished(String voiceUrl);
        void onError(String message);
    }

    private MediaRecorder recorder = null;
    private long productId;
    private long pageId = 0;
    private RecordListener listener;
    // 0: idle, 1: recording, 2: uploading
    private int status = 0;
    private long startTime = 0;
    private Context appContext;
    // Bumped on cancel so replies to an abandoned upload are ignored.
    private int uploadSession = 0;

    public PictureBookRecorder(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * Status 2 (uploading) also counts, so startRecord refuses a new recording until the upload
     * finishes, fails or is cancelled.
     */
    public boolean isRecording() {
        return status != 0;
    }

    /**
     * The name depends only on pageId, so recording the same page again reuses and overwrites one
     * file.
     */
    private File getPageFile(long pageId) {
        File cache = appContext.getCacheDir();
        File audioDir = new File(cache, "audio");
        if (!audioDir.exists()) {
            audioDir.mkdir();
        }
        return new File(audioDir, "picturebook_page_" + pageId + ".amr");
    }

    /**
     * The listener hears only real changes, so a repeated setStatus(0) from fail or cancelRecord
     * produces no extra callback.
     */
    private void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            if (null != this.listener) {
                listener.onStatusChanged(this.status);
            }
        }
    }

    /**
     * deleteRecordFile reads the current pageId, so it must run before pageId is cleared to 0.
     */
    private void fail(String message) {
        deleteRecordFile(pageId);
        pageId = 0;
        setStatus(0);
        if (null != listener) {
            listener.onError(message);
        }
    }

    /**
     * Each failure returns false with status still 0. Only a null recorder is reported through the
     * listener; prepare and start errors are only logged.
     */
    public boolean startRecord(long productId, long pageId) {
        if (0 != status) {
            Logger.error("cannot start another record when some recording is proceed");
            return false;
        }

        this.productId = productId;
        recorder = MediaRecorderFactory.createRecorder();
        if (null == recorder) {
            if (null != listener) {
                listener.onError("cannot initialize recorder!");
            }
            return false;
        }

        // pageId is assigned only once a recorder exists, so a null recorder leaves the previous
        // pageId in place.
        this.pageId = pageId;
        File tmpFile = getPageFile(pageId);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {
            tmpFile.createNewFile();
        } catch (IOException e) {
            releaseRecorder();
            return false;
        }

        recorder.setOutputFile(tmpFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (Exception e) {
            Logger.error("prepare error:" + e.getMessage());
            releaseRecorder();
            return false;
        }

        try {
            recorder.start();
        } catch (Exception e) {
            Logger.error("start error:" + e.getMessage());
            releaseRecorder();
            return false;
        }

        // stopRecord derives the whole-second duration from this timestamp.
        this.startTime = System.currentTimeMillis();
        setStatus(1);
        return true;
    }

    private void submitRecord(final String voiceUrl, long time) {
        // The session is captured when the request is built, so a cancelRecord made during this
        // post makes the reply return early.
        final int session = uploadSession;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productid", productId);
            jsonObject.put("pageid", pageId);
            jsonObject.put("url", voiceUrl);
            jsonObject.put("duration", time);
        } catch (JSONException e) {
            fail("json exception:" + e.getMessage());
            return;
        }

        ApiClient.post("/ugc/picturebook/product/record/set", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (session != uploadSession) {
                    return;
                }
                if (httpTask.result.success) {
                    notifyResult(voiceUrl);
                }
                else {
                    fail(httpTask.result.errorMsg());
                }
            }
        });
    }

    /**
     * This works in any state: releaseRecorder returns early when no recorder is held, and the
     * session bump discards any upload reply still in flight.
     */
    public void cancelRecord() {
        uploadSession++;
        releaseRecorder();
        deleteRecordFile(pageId);
        pageId = 0;
        setStatus(0);
    }

    private void uploadAudio(final long time) {
        ArrayList<NetClient.FormPart> parts = new ArrayList<>();
        File tmpFile = getPageFile(pageId);
        // This check runs before status becomes 2, so an empty file fails straight from status 1
        // back to 0.
        if (0 == tmpFile.length()) {
            fail(appContext.getString(AppResources.StringRes.read_record_failed) + ": tmpFile length is zero.");
            return;
        }
        parts.add(new NetClient.FormPart(tmpFile, "data", "audio/amr"));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("busstype", "palfish_picturebook");
        } catch (JSONException e) {
            fail("json exception:" + e.getMessage());
            return;
        }

        // Status is set before the session is read, so the listener sees uploading even when
        // cancelRecord follows at once.
        setStatus(2);
        final int session = uploadSession;
        ApiClient.postMulti("/upload/picturebook/audio", parts, jsonObject,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        if (session != uploadSession) {
                            return;
                        }
                        if (httpTask.result.success) {
                            try {
                                // The uploaded file's URL is passed on together with the same
                                // duration; a reply without "url" ends in fail.
                                String url = httpTask.result.data.getString("url");
                                submitRecord(url, time);
                            } catch (JSONException e) {
                                fail("json exception:" + e.getMessage());
                            }
                        }
                        else {
                            fail(httpTask.result.errorMsg());
                        }
                    }
                });
    }

    public void stopRecord() {
        if (status != 1) {
            Logger.error("cannot complete record status error");
            return;
        }

        releaseRecorder();
        // Integer division truncates. For example, 1999 ms gives 1 and is uploaded, while 999 ms
        // gives 0 and is rejected as too short.
        long time = (System.currentTimeMillis() - startTime)/1000;
        if (time < 1) {
            fail(appContext.getString(AppResources.StringRes.read_record_too_short));
            return;
        }

        uploadAudio(time);
    }

    private void notifyResult(String result) {
        deleteRecordFile(pageId);
        pageId = 0;
        // cancelRecord bumps uploadSession, so late replies never reach here; the status check is
        // a second guard.
        boolean statusChanged = status != 0;
        setStatus(0);
        if (null != listener && statusChanged) {
            listener.onFinished(result);
        }
    }

    private void deleteRecordFile(long pageId) {
        File file = getPageFile(pageId);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Stopping can throw, for example when no audio was captured. The exception is caught so
     * release still runs and the field is nulled, which turns later calls into no-ops.
     */
    private void releaseRecorder() {
        if (null == recorder) {
            return;
        }

        try {
            recorder.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }
}
