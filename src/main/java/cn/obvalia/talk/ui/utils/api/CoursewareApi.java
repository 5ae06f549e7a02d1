/*
 * Wraps the server's courseware endpoints as static calls. Each method packs its arguments into a
 * JSONObject and posts it through ApiClient.post to a fixed path. In all but recordCourseware, the
 * finished HttpTask is then turned into a call on one of the three nested callback interfaces.
 * Success is read from httpTask.result.success, and on failure the callback receives
 * result.errorMessage(). Every handler checks for a null callback first, and no state is kept
 * between calls, so the methods can be called in any order.
 */
package cn.obvalia.talk.ui.utils.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.course.ClassRemark;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.image.MediaInfo;

public class CoursewareApi {
    /* 设置课件当前状态 */
    public static void setCoursewareStatus(long classId, long lessonId, long slessonId, long currentPageId, int
            currentPageIndex, final SimpleCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // A JSONException from put is ignored and the request is posted anyway with whatever keys
        // were already set.
        try {
            jsonObject.put("classid", classId);
            jsonObject.put("lessonid", lessonId);
            jsonObject.put("pid", currentPageId);
            jsonObject.put("pidx", currentPageIndex);
            // The section lesson id is sent only as a fallback. For example, lessonId 0 with
            // slessonId 7 adds sectionlessonid 7, while lessonId 5 with slessonId 7 sends only
            // lessonid 5. An slessonId of zero or below is never sent.
            if (lessonId == 0 && slessonId > 0) {
                jsonObject.put("sectionlessonid", slessonId);
            }
        } catch (JSONException e) {
        }
        ApiClient.post("/ugc/curriculum/class/courseware/status/set", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取课件列表
     */
    public static void getCourseware(long kid, long classId, long lessonid, final CoursewareListCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", kid);
            jsonObject.put("clid", classId);
            // lessonid is left out when it is zero or negative, so a call with lessonid 0 posts
            // only kid and clid.
            if (lessonid > 0) {
                jsonObject.put("lessonid", lessonid);
            }
        } catch (JSONException ignored) {
        }

        ApiClient.post("/ugc/curriculum/courseware/get", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    // The list sits under data.ent.info.courseware, one level deeper than in
                    // getBaseCourseware, which reads data.info.pictures.
                    JSONObject json = httpTask.result.data.optJSONObject("ent").optJSONObject("info");
                    ArrayList<MediaInfo> coursewares = new ArrayList<>();
                    // A missing info object or courseware array still ends in onSuccess with an
                    // empty list rather than onFailure.
                    if (json != null) {
                        JSONArray array = json.optJSONArray("courseware");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // Elements are parsed into fresh MediaInfo objects in server
                                // order, so list index i matches array element i.
                                MediaInfo mediaInfo = new MediaInfo().fromJson(array.optJSONObject(i));
                                coursewares.add(mediaInfo);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(coursewares);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 添加或更新课件
     */
    public static void setCourseware(long kid, long classId, JSONArray coursewares, final SimpleCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", kid);
            jsonObject.put("clid", classId);
            // The caller's array is put into the request under courseware as given; the same
            // endpoint serves both adding and updating entries.
            jsonObject.put("courseware", coursewares);
        } catch (JSONException ignored) {

        }

        ApiClient.post("/ugc/curriculum/courseware/set", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取点评
     */
    public static void getCoursewareRemark(long pid, final RemarkCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pid", pid);
        } catch (JSONException ignored) {

        }

        ApiClient.post("/ugc/curriculum/courseware/remark/get", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        // The remark is parsed only when a callback exists to receive it, so with
                        // a null callback the response body is not read.
                        JSONObject json = httpTask.result.data.optJSONObject("ent").optJSONObject("info");
                        ClassRemark remark = new ClassRemark().fromJson(json);
                        callback.onSuccess(remark);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取基础课件信息
     */
    public static void getBaseCourseware(long cid, final CoursewareListCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", cid);
        } catch (JSONException ignored) {

        }

        ApiClient.post("/ugc/curriculum/base/courseware/get", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    // Base courseware has no ent wrapper; the pictures array is read straight from
                    // data.info.
                    JSONObject json = httpTask.result.data.optJSONObject("info");
                    ArrayList<MediaInfo> coursewares = new ArrayList<>();
                    if (json != null) {
                        JSONArray array = json.optJSONArray("pictures");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                MediaInfo mediaInfo = new MediaInfo().fromJson(array.optJSONObject(i));
                                coursewares.add(mediaInfo);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(coursewares);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 课件播放记录
     */
    public static void recordCourseware(long photoSetId, String pictureUrl, long lessonId, long pictureId, long pageIndex) {
        // Records which page of a picture set was shown. sid, record, lessonid, pid and pidx carry
        // the set id, picture URL, lesson id, picture id and page index.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", photoSetId);
            jsonObject.put("record", pictureUrl);
            jsonObject.put("lessonid", lessonId);
            jsonObject.put("pid", pictureId);
            jsonObject.put("pidx", pageIndex);
        } catch (JSONException ignored) {
        }

        // A null task callback means the caller never learns whether the record was stored.
        ApiClient.post("/ugc/curriculum/courseware/record/set", jsonObject, null);
    }

    //课件列表回调
    public interface CoursewareListCallback {
        /**
         * The list handed over by getCourseware and getBaseCourseware is newly built and never
         * null, though it may be empty.
         */
        void onSuccess(ArrayList<MediaInfo> coursewares);

        /**
         * reason is the errorMessage() of the failed HttpTask result.
         */
        void onFailure(String reason);
    }

    /**
     * 简单的回调
     */
    public interface SimpleCallback {
        /**
         * Used by the status and set calls, where the caller only needs to know whether the post
         * succeeded.
         */
        void onSuccess();

        void onFailure(String reason);
    }

    /**
     * 获取点评回调
     */
    public interface RemarkCallback {
        /**
         * remark is built by ClassRemark.fromJson from the data.ent.info object of the response.
         */
        void onSuccess(ClassRemark remark);

        void onFailure(String reason);
    }
}
