/*
 * Builds the JSON bodies for group actions keyed by a dialog id and posts them through ApiClient.
 * Methods that take a Context hand the caller's HttpTaskCallback straight to
 * ApiClient.postWithTag, so the caller reads the raw task result itself. Methods that take a
 * GroupInfo or plain ids use ApiClient.post with an inner callback. That callback reduces the
 * result to success, or to failure with the server's error message, and calls the caller's
 * callback only when it is non-null. In every method a JSONException while filling the body is
 * printed, and the request is still sent.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.chat.group.GroupApplyMessage;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupInfo;

public class GroupApi {

    /**
     * Sends only the dialog id, and the response reaches the caller's callback unchanged.
     */
    public static void askAddGroup(Context context, long dialogId, final HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", dialogId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/im/group/askadd", postData, callback);
    }

    /**
     * Applies op to the single applicant carried by the message. Its user id goes into a
     * one-element opuids array and the dialog id comes from the message's group, so getUser() and
     * getGroup() must both be non-null.
     */
    public static void askOperate(Context context, GroupApplyMessage message, int op, final HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        JSONArray opUids = new JSONArray();
        opUids.put(message.getUser().getId());
        try {
            postData.put("dialogid", message.getGroup().getDialogId());
            postData.put("op", op);
            postData.put("opuids", opUids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/im/group/askop", postData, callback);
    }

    /**
     * Result of an action with no payload: onSuccess when the task result reports success,
     * otherwise onFailure with the text from task.result.getErrorMessage().
     */
    public interface DoneCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    /**
     * The reply is reduced to the DoneCallback outcome; with a null callback the request is still
     * sent, but no one is told the result.
     */
    public static void dismissGroup(GroupInfo groupInfo, final DoneCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupInfo.getDialogId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/dismiss", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Same shape as DoneCallback, used by the methods that flip a group setting.
     */
    public interface SwitchCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    /**
     * Sends the opposite of the current quiet flag, so a group whose isQuiet() is true is posted
     * with quiet false. groupInfo itself is not changed here, so two calls made before the local
     * flag is updated send the same value twice.
     */
    public static void setQuiet(GroupInfo groupInfo, final SwitchCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupInfo.getDialogId());
            postData.put("quiet", !groupInfo.isQuiet());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/setquiet", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Posts only the dialog id from groupInfo and reports the outcome through DoneCallback, in the
     * same way as dismissGroup.
     */
    public static void exitGroup(GroupInfo groupInfo, final DoneCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupInfo.getDialogId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/exit", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Name and sign are trimmed, and a null for either becomes an empty string; fast is always
     * sent as true. avatar is dereferenced for both its tiny and origin URLs, so it must be
     * non-null, and those values are sent exactly as the MediaInfo holds them.
     */
    public static void createGroup(Context context, String groupName, String groupSign, int ctype, MediaInfo avatar, HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();

        try {
            postData.put("name", groupName == null ? "" : groupName.trim());
            postData.put("sign", groupSign == null ? "" : groupSign.trim());
            postData.put("ctype", ctype);
            postData.put("avatar", avatar.getTinyUrl());
            postData.put("origavatar", avatar.getOriginUrl());
            postData.put("fast", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/im/group/create", postData, callback);
    }

    /**
     * Unlike createGroup, the sign is sent as given, with no trimming or null replacement; groupId
     * is posted under the dialogid key.
     */
    public static void changeGroupSign(Context context, String groupSign, long groupId, HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupId);
            postData.put("sign", groupSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/im/group/chgsign", postData, callback);
    }

    /**
     * Same body shape as changeGroupSign, with name in place of sign, and also sent untrimmed.
     */
    public static void changeGroupName(Context context, String groupName, long groupId, HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupId);
            postData.put("name", groupName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/im/group/chgname", postData, callback);
    }

    /**
     * Outcome of deleteMember, with the same two calls as DoneCallback.
     */
    public interface DelMemberCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    /**
     * Posts the opposite of isFast(), in the way setQuiet flips the quiet flag, and it likewise
     * leaves groupInfo unchanged.
     */
    public static void setFast(GroupInfo groupInfo, final SwitchCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", groupInfo.getDialogId());
            postData.put("fast", !groupInfo.isFast());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/setfast", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * The single memberId is wrapped in a one-element opuids array, the same list shape askOperate
     * sends, and the reply is reduced to DelMemberCallback.
     */
    public static void deleteMember(long groupId, long memberId, final DelMemberCallback callback) {
        JSONObject postData = new JSONObject();
        JSONArray opUids = new JSONArray();
        opUids.put(memberId);
        try {
            postData.put("dialogid", groupId);
            postData.put("opuids", opUids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/del", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }
}
