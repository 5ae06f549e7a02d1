/*
 * Adds users to the account blacklist or removes them from it. Each request first shows
 * LoadingDialog on the activity, then posts a JSON body with the other user's id under "bid"
 * through ApiClient.postWithTag. The caller's callback is handed straight to that post. Adding
 * always goes through confirmBlock, which asks the user with a titled alert, and only a confirmed
 * answer reaches the private addToBlacklist.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑名单相关请求
 */
public class BlacklistApi {

    /**
     * 从黑名单中移除
     *
     * @param activity  activity
     * @param blockedId 被移除的用户ID
     * @param callback  回调
     */
    public static void removeFromBlacklist(Activity activity, long blockedId, HttpTask.HttpTaskCallback callback){
        // The loading dialog is shown before the request is sent, and nothing in this class
        // dismisses it.
        LoadingDialog.show(activity);
        JSONObject joParam = new JSONObject();
        try {
            joParam.put("bid", blockedId);
        } catch (JSONException e) {
        }

        ApiClient.postWithTag(activity, "/account/black/del", joParam, callback);
    }

    /**
     * 添加到黑名单中
     *
     * @param activity  activity
     * @param member    成员
     * @param remark    备注
     * @param callback  回调
     */
    public static void confirmBlock(final Activity activity, final GroupMember member,
                                    final String remark, final HttpTask.HttpTaskCallback callback){
        // The prompt text picks teacher or student wording from member.isTutor(); a declined
        // dialog sends nothing and never calls the callback.
        SDAlertDlg.showWithTitle(activity.getString(AppResources.StringRes.block_confirm),
                activity.getString(member.isTutor() ? AppResources.StringRes.block_teacher_prompt : AppResources.StringRes.block_student_prompt),
                activity, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            addToBlacklist(activity, member, remark, callback);
                        }
                    }
                });
    }


    /**
     * Reached only from a confirmed confirmBlock dialog.
     */
    private static void addToBlacklist(Activity activity, GroupMember member, String remark,
                                       HttpTask.HttpTaskCallback callback){
        LoadingDialog.show(activity, true);
        JSONObject joParam = new JSONObject();

        try {
            joParam.put("bid", member.getId());
            // org.json's put with a null value removes the key, so a null remark leaves "remark"
            // out of the request.
            joParam.put("remark", remark);
        } catch (JSONException e) {
        }

        ApiClient.postWithTag(activity, "/account/black/add", joParam, callback);
    }
}
