/*
 * Reads or sets the current user's referrer on the server and returns that referrer as a
 * GroupMember. Both calls parse the reply the same way: the referrer id comes from ent.uid, the
 * users listed in ext.users are collected into a map keyed by id, and the referrer is looked up
 * there. The result, possibly null, is delivered to onUser, and failures go to onError with the
 * server's message.
 */
package cn.obvalia.talk.ui.utils.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;

public class ReferApi {

    /**
     * 获取推荐人信息
     * @param callback
     */
    public static void getReferUser(final ReferUserCallback callback) {
        JSONObject data = new JSONObject();
        ApiClient.post("/specialoffer/user/refer", data, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    long uid;
                    GroupMember referUser = null;
                    Map<Long, GroupMember> users = new HashMap<>();
                    JSONObject entObj = task.result.data.optJSONObject("ent");
                    JSONObject extObj = task.result.data.optJSONObject("ext");
                    // optLong yields 0 when uid is absent, and 0 is treated as having no referrer,
                    // so onUser then receives null without reading ext.
                    uid = entObj.optLong("uid");
                    if (0 != uid) {
                        JSONArray array = extObj.optJSONArray("users");
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                Logger.info("user"+array.optJSONObject(i));
                                GroupMember user = new GroupMember().fromJson(array.optJSONObject(i));
                                // If two listed users share an id, the later entry replaces the
                                // earlier one in the map.
                                users.put(user.getId(), user);
                            }
                        }
                        // Null when the referrer's id is not among the listed users, e.g. uid 42
                        // with users 7 and 9 gives null.
                        referUser = users.get(uid);
                    }
                    if (null != callback) {
                        callback.onUser(referUser);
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
     * onUser may receive null when there is no referrer or the referrer is not in the returned
     * user list.
     */
    public interface ReferUserCallback {
        void onUser(GroupMember user);
        void onError(String error);
    }

    /**
     * 设置推荐人
     * @param referCode
     * @param callback
     */
    public static void setReferCode(String referCode, final ReferCodeCallback callback) {
        // The post below runs even if adding the code fails, in which case the body is sent
        // without a code field.
        JSONObject object = new JSONObject();
        try {
            object.put("code", referCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/specialoffer/set/refer", object, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    long uid;
                    GroupMember referUser = null;
                    Map<Long, GroupMember> users = new HashMap<>();
                    JSONObject entObj = task.result.data.optJSONObject("ent");
                    // The reply is parsed exactly as in getReferUser, so the callback gets the
                    // referrer that is now set.
                    JSONObject extObj = task.result.data.optJSONObject("ext");
                    uid = entObj.optLong("uid");
                    if (0 != uid) {
                        JSONArray array = extObj.optJSONArray("users");
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                Logger.info("user"+array.optJSONObject(i));
                                GroupMember user = new GroupMember().fromJson(array.optJSONObject(i));
                                users.put(user.getId(), user);
                            }
                        }
                        referUser = users.get(uid);
                    }
                    if (null != callback) {
                        callback.onUser(referUser);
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
     * Same methods as ReferUserCallback, kept as a separate type for the set call.
     */
    public interface ReferCodeCallback {
        void onUser(GroupMember user);
        void onError(String error);
    }
}
