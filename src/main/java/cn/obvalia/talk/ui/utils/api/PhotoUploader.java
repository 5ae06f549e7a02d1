/*
 * Prepares local photos and uploads them to the server one at a time. prepareImages copies each
 * picked file into the account's picture directory and writes a compressed thumbnail next to it,
 * giving MediaInfo entries with local paths. uploadPhoto and uploadCover send the original file as
 * a multipart form part and report a MediaInfo built from the server's tiny and origin entries;
 * items that are not local are passed back unchanged. uploadPictures walks a list through
 * uploadPhoto while showing progress in a loading dialog. It collects each result's JSON in static
 * fields that the whole chain of calls shares.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;

public class PhotoUploader {

    /**
     * Returns null for a null or empty list. Each non-empty path is copied into the picture
     * directory under the current time in milliseconds, and the thumbnail gets the same name with
     * thumb appended. The first failed copy or compression ends the loop, so the list holds only
     * the entries made before it. Empty paths are skipped without stopping the loop.
     */
    public static ArrayList<MediaInfo> prepareImages(ArrayList<String> pathList) {
        ArrayList<MediaInfo> mediaList = null;
        if (pathList != null && pathList.size() > 0) {
            mediaList = new ArrayList<>();
            for (String photoPath : pathList) {
                if (!TextUtils.isEmpty(photoPath)) {
                    long t = System.currentTimeMillis();
                    String originPath = ServiceLocator.getAccountStore().getPicDir() + t;
                    if (DrawableUtils.copyFile(new File(photoPath), new File(originPath), DrawableUtils.COPY_MODE)) {
                        String tinyPath = originPath + "thumb";
                        if (PictureUploader.compressPicture(new File(originPath), new File(tinyPath))) {
                            mediaList.add(new MediaInfo(tinyPath, originPath));
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return mediaList;
    }

    /**
     * Same flow as uploadPhoto but posted to the cover endpoint. Only the origin file is uploaded;
     * both the tiny and origin entries of the reply come from the server, and a failed task
     * reports its error message.
     */
    public static void uploadCover(final Object tag, final MediaInfo mediaInfo, final UploadCallback callback) {
        if (mediaInfo.isLocal()) {
            ArrayList<NetClient.FormPart> formPart = new ArrayList<>();
            formPart.add(new NetClient.FormPart(new File(mediaInfo.getOriginUrl()), "data", "image/jpeg"));
            JSONObject putData = new JSONObject();
            try {
                putData.put("busstype", "palfish_photo");
            } catch (JSONException e) {
            }
            ApiClient.postMulti("/upload/curriculum/cover", formPart, putData, new HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        MediaInfo info = null;
                        // a non-null tag takes the "url" fields, otherwise the "uri" fields
                        if (tag != null) {
                            info = new MediaInfo(task.result.data.optJSONObject("tiny").optString("url"), task.result
                                    .data.optJSONObject("origin").optString("url"));
                        } else {
                            info = new MediaInfo(task.result.data.optJSONObject("tiny").optString("uri"), task.result
                                    .data.optJSONObject("origin").optString("uri"));
                        }
                        if (callback != null) {
                            callback.onUploaded(info);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(task.result.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onUploaded(mediaInfo);
            }
        }
    }

    public interface BatchCallback {
        void onAllUploaded(JSONArray pictures);
    }

    /**
     * Results collected so far in a batch. It is replaced when each new batch starts and appended
     * to by every step, and being static it is shared by all callers.
     */
    private static JSONArray cachedUploads;
    /**
     * Number of pictures in the current batch, fixed when the batch starts and used for the
     * progress label.
     */
    private static int totalCount = 0;

    /**
     * Handles one picture per call, then recurses with the remaining list and continueUpload true.
     * The progress label shows the current picture's position: with totalCount 3 and 3 remaining
     * it reads 1 / 3, and after one success, with 2 remaining, it reads 2 / 3. A null or empty
     * list calls onAllUploaded(null) at once, so callback must be non-null. On an upload failure
     * the dialog is dismissed, the error is toasted, and onAllUploaded is not called.
     */
    public static void uploadPictures(final Activity activity, final ArrayList<MediaInfo> pictureList, final Object tag, boolean continueUpload, final BatchCallback callback) {
        if (pictureList == null || pictureList.size() == 0) {
            callback.onAllUploaded(null);
            return;
        }
        // The copy lets each step remove its picture without changing the caller's list.
        final ArrayList<MediaInfo> remainList = new ArrayList<>(pictureList);
        // a continued upload keeps the results and the total count of the earlier calls
        if (!continueUpload) {
            cachedUploads = new JSONArray();
            totalCount = pictureList.size();
        }
        final MediaInfo currentUpload = remainList.get(0);
        LoadingDialog.show(activity, activity.getString(AppResources.StringRes.uploading, (totalCount - remainList.size() + 1) + " / " + totalCount));
        if (currentUpload.isLocal()) {
            uploadPhoto(tag, currentUpload, new UploadCallback() {
                @Override
                public void onUploaded(MediaInfo mediaInfo) {
                    try {
                        cachedUploads.put(mediaInfo.toJson());
                        remainList.remove(currentUpload);
                        if (remainList.size() > 0) {
                            uploadPictures(activity, remainList, tag, true, callback);
                        } else {
                            LoadingDialog.dismiss(activity);
                            callback.onAllUploaded(cachedUploads);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    LoadingDialog.dismiss(activity);
                    ToastUtil.showLongToast(error);
                }
            });

        } else {
            // A picture that is already remote is added as its existing JSON, and no request is
            // made for it.
            try {
                cachedUploads.put(currentUpload.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                remainList.remove(currentUpload);
                if (remainList.size() > 0) {
                    uploadPictures(activity, remainList, tag, true, callback);
                } else {
                    LoadingDialog.dismiss(activity);
                    callback.onAllUploaded(cachedUploads);
                }
            }
        }
    }

    /**
     * Deletes both the origin file and the thumbnail file of one entry. The boolean results of
     * delete are not checked, so a missing file is passed over.
     */
    public static void deletePictureFiles(MediaInfo mediaInfo) {
        new File(mediaInfo.getOriginUrl()).delete();
        new File(mediaInfo.getTinyUrl()).delete();
    }

    public static void deletePictures(ArrayList<MediaInfo> pictureList) {
        for (MediaInfo mediaInfo : pictureList) {
            deletePictureFiles(mediaInfo);
        }
    }

    public interface UploadCallback {
        void onUploaded(MediaInfo mediaInfo);

        void onFailure(String error);
    }

    /**
     * For a local item, the origin file is sent as the data form part with busstype set, and the
     * reply's tiny and origin objects supply the new paths. A non-local item goes straight to
     * onUploaded without a request.
     */
    public static void uploadPhoto(final Object tag, final MediaInfo mediaInfo, final UploadCallback callback) {
        if (mediaInfo.isLocal()) {
            ArrayList<NetClient.FormPart> formPart = new ArrayList<>();
            formPart.add(new NetClient.FormPart(new File(mediaInfo.getOriginUrl()), "data", "image/jpeg"));
            JSONObject putData = new JSONObject();
            try {
                putData.put("busstype", "palfish_photo");
            } catch (JSONException e) {
            }
            ApiClient.postMulti("/upload/photo", formPart, putData, new HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        MediaInfo info = null;
                        // a non-null tag takes the "url" fields, otherwise the "uri" fields
                        if (tag != null) {
                            info = new MediaInfo(task.result.data.optJSONObject("tiny").optString("url"), task.result
                                    .data.optJSONObject("origin").optString("url"));
                        } else {
                            info = new MediaInfo(task.result.data.optJSONObject("tiny").optString("uri"), task.result
                                    .data.optJSONObject("origin").optString("uri"));
                        }
                        if (callback != null) {
                            callback.onUploaded(info);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(task.result.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onUploaded(mediaInfo);
            }
        }
    }

}
