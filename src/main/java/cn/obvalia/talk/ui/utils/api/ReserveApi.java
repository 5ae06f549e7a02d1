/*
 * Wraps the course reservation requests: holding and releasing section or classroom times,
 * checking and reserving curricula, reserving and cancelling lessons, fetching fees and share
 * pictures. Most methods build a JSON body keyed by curriculum id "kid" and a time "stamp", post
 * it through ApiClient, and reduce the reply to one of the small callback interfaces. Data is read
 * from the reply's "ent" object and extra text from "ext". The lesson flows chain dialogs:
 * getReserveMargin fetches the fine and alert text, then showReserveConfirm asks before posting
 * /reserve/subscribe, and tryUnsubscribe falls back to cancelWithReasonConfirm when the server
 * answers code 3.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.dialog.MakeAppointmentDlg;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.cydevex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于约课请求
 */
public class ReserveApi {

    /**
     * Result of checkReservable: the "ok" flag of the reply's "ent", plus Chinese and English
     * descriptions taken from "ext".
     */
    public interface CheckCallback {

        /**
         * 检查完约课状态回调
         *
         * @param subscribable 是否允许约课
         * @param descCn       中文说明
         * @param descEn       英文说明
         */
        void onChecked(boolean subscribable, String descCn, String descEn);

        /**
         * 请求失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    public interface SubscribeCallback {

        /**
         * 约课成功回调
         */
        void onSucceed();

        /**
         * 约课失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    public interface ActionCallback {

        /**
         * 请求成功回调
         */
        void onSucceed();

        /**
         * 请求失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    public interface CancelCallback {

        /**
         * 取消约课成功回调
         */
        void onSucceed();

        /**
         * 取消约课失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    /**
     * Result of shareHoldTimes: isShare and the picture come from "isshare" and "sharepic" in the
     * reply's "ent".
     */
    public interface ShareCallback {

        /**
         * 约课后分享回调
         *
         * @param isShare        是否分享
         * @param pictureContent 分享图片
         */
        void onShared(boolean isShare, PictureContent pictureContent);

        /**
         * 获取分享信息失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    /**
     * Result of getReserveFee: the value is the "fee" field of "ent" read as an int.
     */
    public interface FeeCallback {

        /**
         * 获取费用回调
         *
         * @param reserveMargin 费用数值
         */
        void onFeeLoaded(int reserveMargin);

        /**
         * 获取费用失败
         *
         * @param reason 原因
         */
        void onFailed(String reason);
    }

    /**
     * Result of checkHoldTime: hasTime is the "hastime" field of the reply's "ent".
     */
    public interface HoldTimeCallback {
        /**
         * 获取约课时间成功
         */
        void onHasTime(boolean hasTime);

        /**
         * 获取约课时间失败
         */
        void onFailed(String reason);
    }

    /**
     * 占用课程时间，回调是否有时间
     *
     * @param kid         kid
     * @param filter      过滤时间
     * @param reserve     roll 标记
     * @param timeStape   timeStape
     * @param callback    回调
     */
    public static void checkHoldTime(long kid, int filter, boolean reserve, long timeStape, final HoldTimeCallback callback){
        // The filter is sent under the key "filt" here, while subscribeCurriculum uses "filter".
        JSONObject request = new JSONObject();
        try {
            request.put("kid", kid);
            request.put("filt", filter);
            request.put("stamp", timeStape);
            // reserve true sends roll 1 and false sends roll 0; cancelSectionTime maps its flag
            // the other way round.
            request.put("roll", reserve ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/section/hold/time", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null){
                        // optBoolean yields false when "hastime" is missing or not a boolean, so
                        // such a reply reports no time.
                        JSONObject msg = task.response.json.optJSONObject("ent");
                        callback.onHasTime(
                                msg.optBoolean("hastime"));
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
     * 获取某一课程是否可被约课
     *
     * @param curriculumId 课程ID
     * @param callback     回调
     */
    public static void checkReservable(long curriculumId, final CheckCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("kid", curriculumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/reserve/curriculum/check", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        JSONObject msg = task.response.json.optJSONObject("ent");
                        // The flag comes from "ent" and the descriptions from "ext"; optString
                        // yields an empty string for a missing description.
                        boolean suc = msg.optBoolean("ok");
                        msg = task.response.json.optJSONObject("ext");
                        callback.onChecked(suc,
                                msg.optString("desccn"),
                                msg.optString("descen"));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 释放时间
     * @param timeStape    timeStape
     * @param hasSubscribe 为 true 时 roll 为 0，否则为 1
     * @param callback     回调
     */
    public static void cancelSectionTime(
            long timeStape, boolean hasSubscribe, final ActionCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("stamp", timeStape);
            // Example: hasSubscribe true sends roll 0, false sends roll 1.
            request.put("roll", hasSubscribe ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/section/cancel/time", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        callback.onSucceed();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 预约课程
     *
     * @param activity     Activity
     * @param curriculumId 课程ID
     * @param filter       过滤时间
     * @param type         预约类型
     * @param holdTime     时间戳
     * @param subCb        回调
     */
    public static void subscribeCurriculum(final Activity activity, long curriculumId, int filter,
                                            int type, long holdTime,
                                           final SubscribeCallback subCb) {
        JSONObject request = new JSONObject();
        try {
            request.put("kid", curriculumId);
            // The key here is "filter", not the "filt" used by checkHoldTime.
            request.put("filter", filter);
            request.put("rtype", type);
            request.put("stamp", holdTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/reserve/curriculum/sub", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (subCb != null) {
                        subCb.onSucceed();
                    }
                } else {
                    // 错误码 2 或 4 时弹出充值提示
                    if (task.response.code == 2 || task.response.code == 4) {
                        // On these codes subCb gets neither onSucceed nor onFailed; the user sees
                        // the server message with a top-up button that opens RechargeActivity only
                        // when confirmed.
                        SDAlertDlg.show(task.response.getErrorMessage(), activity, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    RechargeActivity.open(activity);
                                }
                            }
                        }).setConfirmText(activity.getString(AppResources.StringRes.top_up))
                                .setConfirmColor(AppResources.ColorResources.main_green);
                    } else {
                        if (subCb != null) {
                            // Any other failure code reaches the caller as the server's error
                            // message.
                            subCb.onFailed(task.response.getErrorMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * 取消课堂约课时间
     *
     * @param context  context
     * @param timeStap 时间戳
     * @param callback 回调
     */
    public static void cancelClassroomTime(final Context context, long timeStap,
                                           HttpTask.HttpTaskCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("stamp", timeStap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The caller gets the raw task and reads the outcome from it.
        ApiClient.postWithTag(context, "/ugc/curriculum/classroom/cancel/time", request, callback);
    }

    /**
     * 获取约课保证金
     *
     * @param context  context
     * @param lesson   课程
     * @param courseId 课程ID
     * @param callback 回调
     */
    public static void getReserveMargin(final Context context, final Lesson lesson,
                                        final long courseId, final HttpTask.HttpTaskCallback callback) {
        JSONObject request = new JSONObject();
        // The request body is empty; lesson and courseId are only carried forward to the confirm
        // dialog.
        ApiClient.post("/reserve/getstu/margin", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    Logger.info("mCourseId = " + courseId);
                    JSONObject object = task.response.json.optJSONObject("ent");
                    JSONObject ext = task.response.json.optJSONObject("ext");
                    // The "alert" text of "ext" becomes the dialog message, and the "fine" of
                    // "ent" is later sent back unchanged in the subscribe request.
                    showReserveConfirm(context, lesson, courseId, ext.optString("alert"), object.optLong("fine"), callback);
                } else {
                    // On failure only a toast is shown and the caller's callback is never invoked.
                    ToastUtil.showLongToast(task.response.getErrorMessage());
                }
            }
        });
    }

    /**
     * 确认排课
     *
     * @param context    context
     * @param lesson     课程
     * @param courseName 课程名
     * @param courseId   课程ID
     * @param callback   回调
     */
    public static void confirmClassroomHold(final Context context, final Lesson lesson,
                                            String courseName, final long courseId,
                                            final HttpTask.HttpTaskCallback callback) {
        String appointmentTip = context.getString(
                AppResources.StringRes.appointment_single_appointment_tip);
        // The prompt is the formatted tip built from the course name and lesson time, followed by
        // a newline and the single-appointment tip.
        String appointmentPrompt = context.getString(AppResources.StringRes.official_class_reserve_tip,
                courseName + lesson.timeText());
        appointmentPrompt += "\n" + appointmentTip;
        // The tip's start index is found in the combined text, so SpanUtils colours just that
        // trailing tip in main_yellow; context is cast to Activity, so callers must pass one.
        MakeAppointmentDlg.show(SpanUtils.setColor(appointmentPrompt.indexOf(appointmentTip),
                appointmentTip.length(), appointmentPrompt, context.getResources()
                        .getColor(AppResources.ColorResources.main_yellow)), (Activity) context,
                new MakeAppointmentDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed, boolean cancelable) {
                        if (confirmed) {
                            JSONObject request = new JSONObject();
                            try {
                                request.put("teaid", lesson.getUid());
                                request.put("stamp", lesson.getStamp());
                                // kid is sent only for a positive courseId; 0 or a negative value
                                // holds the slot by teacher id and stamp alone.
                                if (courseId > 0) {
                                    request.put("kid", courseId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The post happens only on confirm; a cancelled dialog sends nothing
                            // and never calls the callback, and the cancelable flag is not read.
                            ApiClient.postWithTag(context, "/ugc/curriculum/classroom/hold/time", request, callback);
                        }
                    }
                }).setConfirmColor(AppResources.ColorResources.main_green)
                .setCancelColor(AppResources.ColorResources.text_color_80);
    }

    /**
     * 尝试取消约课
     *
     * @param context        context
     * @param lesson         课程
     * @param cancelPrompt   取消约课原因
     * @param requestHandler 回调
     */
    public static void tryUnsubscribe(final Context context, final Lesson lesson,
                                      String cancelPrompt, HttpTask.HttpTaskCallback requestHandler) {
        // A final copy lets the anonymous callback below capture the handler, because
        // requestHandler itself is not declared final.
        final HttpTask.HttpTaskCallback callback = requestHandler;
        JSONObject request = new JSONObject();
        try {
            request.put("owner", lesson.getUid());
            request.put("stamp", lesson.getStamp());
            request.put("occupy", lesson.getOccupy());
            request.put("reason", cancelPrompt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(context, "/reserve/tryunsubscribe", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    // Success is logged under the cancel_reserve event before the caller is told.
                    EventReporter.reportEvent(context, "cancel_reserve", "6小时外成功取消预约");
                    callback.onTaskFinish(task);
                } else {
                    if (task.response.code == 3) {
                        // On code 3 the caller is not told yet: a dialog shows the server message,
                        // and only if confirmed /reserve/unsubscribe is posted, whose task then
                        // reaches the callback instead of this one.
                        cancelWithReasonConfirm(context, lesson, task.response.getErrorMessage(), callback);
                    } else {
                        callback.onTaskFinish(task);
                    }
                }
            }
        });
    }

    /**
     * 获取费用
     *
     * @param lesson   课程
     * @param url      请求url
     * @param callback 回调
     */
    public static void getReserveFee(Lesson lesson, String url, final FeeCallback callback) {
        // Only the lesson stamp is sent; the url comes from the caller, so the same parsing serves
        // different fee endpoints.
        JSONObject request = new JSONObject();
        try {
            request.put("stamp", lesson.getStamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(url, request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        JSONObject object = task.response.json.optJSONObject("ent");
                        // optInt yields 0 when "fee" is missing or not numeric.
                        int fee = object.optInt("fee");
                        callback.onFeeLoaded(fee);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 取消约课
     *
     * @param lesson       课程
     * @param url          URL
     * @param cancelPrompt 取消原因
     * @param callback     回调
     */
    public static void cancelWithReason(Lesson lesson, String url, String cancelPrompt, final CancelCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("stamp", lesson.getStamp());
            request.put("reason", cancelPrompt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // As in getReserveFee, the endpoint is supplied by the caller; the reply is reduced to
        // success or the error message.
        ApiClient.post(url, request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        callback.onSucceed();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取约课分享图片
     * @param timeSets 约课时间戳
     */
    public static void shareHoldTimes(ArrayList<Long> timeSets, long kid, final ShareCallback callback) {
        JSONObject request = new JSONObject();
        JSONArray stamps = new JSONArray();
        try {
            // A null timeSets sends an empty "stamps" array together with kid.
            if (null != timeSets) {
                for (Long time : timeSets) {
                    // Each Long is unboxed so the array holds plain long values in list order.
                    stamps.put((long) time);
                }
            }
            request.put("stamps", stamps);
            request.put("kid", kid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/section/hold/time/sharepic", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        JSONObject object = task.response.json.optJSONObject("ent");
                        // The picture is parsed from the "sharepic" string of "ent" by
                        // PictureContent.fromJson.
                        callback.onShared(object.optBoolean("isshare"), new PictureContent().fromJson(object.optString("sharepic")));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 显示约课确认框
     * @param context  context
     * @param lesson   课程
     * @param courseId 课程ID
     * @param margin   提示内容
     * @param fine     保证金
     * @param callback 回调
     */
    private static void showReserveConfirm(final Context context, final Lesson lesson, final long courseId, String margin, final long fine, final HttpTask.HttpTaskCallback callback) {
        // The title carries the lesson time, and the message is the alert text fetched by
        // getReserveMargin.
        String title = context.getString(AppResources.StringRes.servicer_reverse_confirm_prompt, lesson.timeText());
        SDAlertDlg.showWithTitle(title, margin, (Activity) context, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed){
                    // 约课alert的确认按钮
                    EventReporter.reportEvent(context, "reserve_teacher", "点击alert的确认预约");
                    JSONObject request = new JSONObject();
                    try {
                        request.put("owner", lesson.getUid());
                        request.put("stamp", lesson.getStamp());
                        request.put("fine", fine);
                        // kid is sent only for a positive courseId, as in confirmClassroomHold.
                        if (courseId > 0){
                            request.put("kid", courseId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 约课
                    ApiClient.postWithTag(context, "/reserve/subscribe", request, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.response.success){
                                callback.onTaskFinish(task);
                            }else {
                                // Only code 2 triggers the top-up prompt here, while
                                // subscribeCurriculum also accepts 4; on code 2 the callback is
                                // not called, and every other failure is passed to it.
                                if (task.response.code == 2){
                                    // 充值alert弹出
                                    EventReporter.reportEvent(context, "reserve_teacher", "充值alert弹出");
                                    SDAlertDlg.show(task.response.getErrorMessage(), (Activity) context, new SDAlertDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirmed) {
                                            if (confirmed) {
                                                // 点击立即充值
                                                EventReporter.reportEvent(context, "reserve_teacher", "点击立即充值");
                                                RechargeActivity.open(context);
                                            }
                                        }
                                    }).setConfirmText(context.getString(AppResources.StringRes.top_up))
                                            .setConfirmColor(AppResources.ColorResources.main_green);
                                }else {
                                    callback.onTaskFinish(task);
                                }
                            }
                        }
                    });
                }
            }
        }).setConfirmColor(AppResources.ColorResources.main_green)
                .setCancelColor(AppResources.ColorResources.text_color_80);
    }

    /**
     * 取消约课提示
     * @param context        context
     * @param lesson         课程
     * @param cancelPrompt   提示内容
     * @param requestHandler 回调
     */
    private static void cancelWithReasonConfirm(final Context context, final Lesson lesson, final String cancelPrompt, final HttpTask.HttpTaskCallback requestHandler) {
        // The message shown is the error text that /reserve/tryunsubscribe returned with code 3.
        SDAlertDlg.showWithTitle(context.getString(AppResources.StringRes.servicer_reverse_cancel_title),
                cancelPrompt, (Activity) context, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("owner", lesson.getUid());
                        request.put("stamp", lesson.getStamp());
                        // The cancel reason given to tryUnsubscribe is not repeated in this
                        // request; only owner, stamp and occupy are sent.
                        request.put("occupy", lesson.getOccupy());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ApiClient.postWithTag(context, "/reserve/unsubscribe", request, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.response.success) {
                                EventReporter.reportEvent(context, "cancel_reserve", "6小时内成功取消预约");
                            }
                            // The handler receives the task whether or not the cancellation
                            // succeeded; success additionally logs the cancel_reserve event.
                            requestHandler.onTaskFinish(task);
                        }
                    });
                }
            }
        }).setCancelText(((DisplayUtils.isChinese()) ? "否" : "No"))
                .setConfirmText(((DisplayUtils.isChinese()) ? "是" : "Yes"));
    }
}
