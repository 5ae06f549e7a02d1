/*
 * Creates and updates targets on the server, using requests tagged with the calling activity.
 * addTarget first saves the categories listed in the reply into CourseCategoryManager, then
 * collects the listed users into a map keyed by id, parses the new target from ent.info and
 * attaches the user whose id matches the target's uid as its teacher. changeTarget only reports
 * success or the server's error message.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.target.Target;

public class UgcTargetApi {

    /**
     * 添加方向
     *
     * @param activity    activity
     * @param category    分类
     * @param subCategory 第二分类
     * @param text        文本
     * @param duration    时长
     * @param state       状态
     * @param callback    回调
     */
    public static void addTarget(Activity activity, int category, int subCategory, String text,
                                 int duration, int state,
                                 final TargetCallback callback) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("category", category);
            obj.put("subcategory", subCategory);
            obj.put("text", text);
            obj.put("duration", duration);
            obj.put("state", state);
        } catch (JSONException e) {
        }

        // The activity is passed to postWithTag together with the request; the body carries the
        // numbers and text exactly as given.
        ApiClient.postWithTag(activity, "/ugc/target/add", obj, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject entObj = task.result.data.optJSONObject("ent");
                    JSONObject extObj = task.result.data.optJSONObject("ext");
                    Map<Long, GroupMember> users = new HashMap<>();

                    JSONArray array = extObj.optJSONArray("categorys");
                    if (null != array && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Categories are stored before the target is parsed, so they are
                            // already in the manager when onTarget runs.
                            CourseCategoryManager.getInstance().saveCategory(new CourseCategory().parse(array.optJSONObject(i)));
                        }
                    }

                    array = extObj.optJSONArray("users");
                    if (null != array && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            GroupMember user = new GroupMember().fromJson(array.optJSONObject(i));
                            // A later user with the same id replaces an earlier one in the map.
                            users.put(user.getId(), user);
                        }
                    }

                    Target target = new Target().parse(entObj.optJSONObject("info"));
                    // The teacher is null when the target's uid is not among the listed users.
                    target.setTeacher(users.get(target.getUid()));

                    if (null != callback) {
                        callback.onTarget(target);
                    }

                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * onTarget receives the created target with its teacher attached when one was found.
     */
    public interface TargetCallback {
        void onTarget(Target target);

        void onError(String error);
    }

    /**
     * Note the parameter order differs from addTarget: duration comes before text here.
     */
    public static void changeTarget(Activity activity, long tid, int category, int subCategory,
                                    int duration, String text, int state,
                                    final ChangeCallback callback) {

        JSONObject obj = new JSONObject();
        try {
            // tid names the existing target being changed; the other fields replace its values on
            // the server.
            obj.put("tid", tid);
            obj.put("category", category);
            obj.put("subcategory", subCategory);
            obj.put("duration", duration);
            obj.put("text", text);
            obj.put("state", state);
        } catch (JSONException e) {
        }

        ApiClient.postWithTag(activity, "/ugc/target/change", obj, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }

    public interface ChangeCallback {
        void onSuccess();

        void onError(String error);
    }
}
