/*
 * Static helpers that build JSON request bodies for call, whiteboard and audition endpoints, post
 * them through ApiClient, and translate each HttpTask result into calls on a small per-operation
 * callback interface. Every callback method is invoked only when the listener passed in is
 * non-null. callTeacher and callTopic share one flow. If a call session is already active, they
 * reopen the call screen. Guests are sent to login. Otherwise the private checkUserStatus shows a
 * loading dialog, fetches the callee's status, and decides whether to start the call or show a
 * busy or offline toast. A JSONException while building a body is caught, and the request is still
 * posted with whatever fields were already set.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.model.topic.Topic;
import cn.obvalia.talk.ui.call.CallNewActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.profile.ServicerProfileActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHelper {

    /**
     * Result of checkFreeTalk: onFreeMinutes receives the mins value from the response's ent
     * object, onNoFreeMinutes is reserved for result code 4, and onError covers every other
     * failure.
     */
    public interface FreeTalkCallback {
        void onNoFreeMinutes();

        void onFreeMinutes(int minutes);

        void onError(String errorMsg);
    }

    public interface ApplyAuditionCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    /**
     * Used by checkCallStatus, which calls onStatus only for statuses other than online, because
     * an online teacher starts the call directly without involving the listener.
     */
    public interface CallStatusCallback {
        void onStatus(ServicerStatus status);

        void onError(String errorMsg);
    }

    /**
     * Result of setMultiWhiteboard: onOk and onRejected both receive the whiteboardinfo string
     * from the ent object, and which one runs depends on the ok flag in that object.
     */
    public interface WhiteboardMultiCallback {
        void onOk(String wbinfo);

        void onRejected(String wbinfo);

        void onError(String errorMsg);
    }

    public interface WhiteboardSetCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    public interface WhiteboardDrawCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    /**
     * Private counterpart of CallStatusCallback, used only between checkUserStatus and the two
     * call entry points so each can react to the callee's status in its own way.
     */
    private interface UserStatusCallback {
        void onStatus(ServicerStatus status);

        void onError(String errorMsg);
    }

    /**
     * Posts callee, call type and business id to the free-talk check endpoint and reports one of
     * three outcomes: success yields the integer mins from the ent object, result code 4 yields
     * onNoFreeMinutes, and any other failure passes along the server's error message.
     */
    public static void checkFreeTalk(final long to, final int type, final long bussId, final FreeTalkCallback listener) {
        JSONObject input = new JSONObject();
        try {
            input.put("callee", to);
            input.put("calltype", type);
            input.put("bussid", bussId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/rtc/freetalk/check", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != listener) {
                        // optInt returns 0 when mins is absent, so a success response without that
                        // field is reported as zero free minutes rather than as an error.
                        listener.onFreeMinutes(this_.result.json.optJSONObject("ent").optInt("mins"));
                    }
                } else if (this_.result.code == 4) {
                    if (null != listener) {
                        listener.onNoFreeMinutes();
                    }
                } else {
                    if (null != listener) {
                        listener.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends one stroke to the draw endpoint, with drawinfo posted as a JSON string rather than a
     * nested object, holding uid, cate and the point array. With a null drawPath, drawinfo still
     * carries an empty path array but no uid or cate.
     */
    public static void sendWhiteboardPath(long roomId, int dtype, DrawPath drawPath, final WhiteboardDrawCallback callback) {
        JSONArray jsonPoints = new JSONArray();
        JSONObject input = new JSONObject();
        JSONObject jsonDrawInfo = new JSONObject();
        try {
            if (null != drawPath) {
                jsonDrawInfo.put("uid", drawPath.getUid());
                jsonDrawInfo.put("cate", drawPath.getCategory());

                // Points are serialized in index order from 0 to getPointCount() - 1, so the path
                // array keeps the stroke's point order.
                for (int i = 0; i < drawPath.getPointCount(); ++i) {
                    jsonPoints.put(drawPath.getPoint(i).toJson());
                }
            }

            jsonDrawInfo.put("path", jsonPoints);
            input.put("dtype", dtype);
            input.put("roomid", roomId);
            // Calling toString makes drawinfo a string field; sendWhiteboardDraw uses the same
            // convention for its view rectangle.
            input.put("drawinfo", jsonDrawInfo.toString());
        } catch (JSONException ignored) {
        }

        ApiClient.post("/rtc/whiteboard/draw", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Posts a view rectangle to the same draw endpoint as sendWhiteboardPath. The two requests
     * differ only in what drawinfo holds and in the dtype the caller passes. viewRect must not be
     * null because toJson is called on it without a check.
     */
    public static void sendWhiteboardDraw(final long roomId, int dtype,
                                          ViewRect viewRect, final WhiteboardDrawCallback callback) {
        JSONObject input = new JSONObject();
        try {
            input.put("dtype", dtype);
            input.put("roomid", roomId);
            JSONObject drawInfo = viewRect.toJson();
            input.put("drawinfo", drawInfo.toString());
        } catch (JSONException ignored) {
        }

        ApiClient.post("/rtc/whiteboard/draw", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Points a room's whiteboard at url for the given lesson and courseware pid. A JSON error is
     * shown to the user as a long toast, and the request is posted anyway.
     */
    public static void setWhiteboard(long roomId, long lessonId, long coursewarepid,
                                     String url, final WhiteboardSetCallback listener) {
        JSONObject input = new JSONObject();

        try {
            input.put("roomid", roomId);
            input.put("url", url);
            input.put("lessonid", lessonId);
            input.put("pid", coursewarepid);
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }

        ApiClient.post("/rtc/whiteboard/set", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != listener) {
                        listener.onSuccess();
                    }
                } else {
                    if (null != listener) {
                        listener.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Submits an audition application with area and phone. channel is sent as its numeric value,
     * channelValue is sent as refer, and the current user's id from the shared HTTP client is
     * added as uid. channel must be non-null because getValue is called on it.
     */
    public static void applyAudition(long kid, String area, String phone, HomeModuleType channel, long channelValue, final ApplyAuditionCallback listener) {
        JSONObject input = new JSONObject();

        try {
            input.put("area", area);
            input.put("phone", phone);
            input.put("kid", kid);
            input.put("channel", channel.getValue());
            input.put("refer", channelValue);
            input.put("uid", ServiceLocator.getHttpClient().getUserId());
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }

        ApiClient.post("/ugc/curriculum/official/applyaudition/add", input,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask this_) {
                        if (this_.result.success) {
                            if (null != listener) {
                                listener.onSuccess();
                            }
                        } else {
                            if (null != listener) {
                                listener.onError(this_.result.getErrorMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 多人房间，设置白板地址
     */
    public static void setMultiWhiteboard(long roomId, ArrayList<DrawPath> drawStrings, ViewRect viewRect, String url,
                                          long pid, long lessonId, long drawSeq, final WhiteboardMultiCallback listener) {
        // The request carries version equal to drawSeq. drawstate is a single string holding the
        // whole board state: an optional viewarea, the image url, seq, the lesson id as
        // coursewareid, pid and, when strokes exist, their paths.
        JSONObject input = new JSONObject();
        JSONObject drawState = new JSONObject();
        try {
            input.put("roomid", roomId);
            input.put("version", drawSeq);
            // viewarea is left out of drawstate entirely when viewRect is null, rather than being
            // sent as a null value.
            if (null != viewRect) {
                drawState.put("viewarea", viewRect.toJson());
            }
            drawState.put("imageurl", url);
            drawState.put("seq", drawSeq);
            drawState.put("coursewareid", lessonId);
            drawState.put("pid", pid);
            // A null or empty stroke list omits both drawinfos and paths, so the request then
            // contains no stroke fields at all.
            if (null != drawStrings && !drawStrings.isEmpty()) {
                JSONArray drawInfos = new JSONArray();
                JSONArray paths = new JSONArray();
                for (DrawPath drawPath : drawStrings) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonPoints = new JSONArray();

                    for (int i = 0; i < drawPath.getPointCount(); ++i) {
                        jsonPoints.put(drawPath.getPoint(i).toJson());
                    }

                    jsonObject.put("path", jsonPoints);
                    jsonObject.put("uid", drawPath.getUid());
                    jsonObject.put("cate", drawPath.getCategory());
                    // Each stroke is serialized once, and the same string is added to both arrays.
                    // As a result, the top-level drawinfos and the paths inside drawstate always
                    // hold identical entries in the same order.
                    String jsonObjectStr = jsonObject.toString();
                    drawInfos.put(jsonObjectStr);
                    paths.put(jsonObjectStr);
                }

                input.put("drawinfos", drawInfos);
                drawState.put("paths", paths);
            }

            // drawstate is stringified only after viewarea and paths have been put into it, so
            // this step must stay last; anything added to drawState afterwards would not be sent.
            input.put("drawstate", drawState.toString());
        } catch (JSONException e) {
        }

        ApiClient.post("/rtc/multi/room/whiteboard/set", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    JSONObject jsonResult = this_.result.json.optJSONObject("ent");
                    // ok defaults to false, so a success response that lacks the flag is reported
                    // through onRejected rather than onOk.
                    boolean ok = jsonResult.optBoolean("ok", false);
                    if (null != listener) {
                        if (ok) {
                            listener.onOk(jsonResult.optString("whiteboardinfo"));
                        } else {
                            listener.onRejected(jsonResult.optString("whiteboardinfo"));
                        }
                    }
                } else {
                    if (null != listener) {
                        listener.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 呼叫老师
     */
    public static void callTeacher(final Activity activity, final TeacherInfo teacherInfo, final int mode, final ClassOrder classOrder) {
        // When a call session is already active, the call screen is reopened with no teacher,
        // mode-only arguments and no order, and nothing else in this method runs.
        if (null != ServiceLocator.getCallMonitor().getCurrentSession()) {
            CallNewActivity.startCourseCall(activity, null, mode, null);
            return;
        }

        // Guests are sent to login, so only signed-in users reach the status check.
        if (ServiceLocator.getHttpClient().isGuest()) {
            LoginActivity.start(activity);
        } else {
            checkUserStatus(activity, teacherInfo, new UserStatusCallback() {
                @Override
                public void onStatus(ServicerStatus status) {
                    // Only an online teacher leads to a call. Offline and busy each show their own
                    // toast, and any other status does nothing.
                    if (status == ServicerStatus.kOnline) {
                        // Without an explicit order, the teacher's unfinished lessons are fetched
                        // so the user can pick one. When an order is given, this step is skipped
                        // and the call starts directly with that order.
                        if (null == classOrder) {
                            CurriculumApi.getUnfinishedList(teacherInfo.getId(), new CurriculumApi.LessonListCallback() {
                                @Override
                                public void onFailure(String errMessage) {

                                    // A failed lesson lookup still places the call, using the
                                    // caller's mode and a null order.
                                    CallNewActivity.startCourseCall(activity, teacherInfo, mode, classOrder);
                                }

                                @Override
                                public void onLoaded(ArrayList<ClassOrder> lessons) {
                                    if (lessons.isEmpty()) {
                                        // With no unfinished lessons, a plain call starts using
                                        // the caller's mode and no order.
                                        CallNewActivity.startCourseCall(activity, teacherInfo, mode, classOrder);
                                    } else {
                                        if (activity instanceof ServicerProfileActivity) {
                                            EventReporter.reportEvent(activity, "teacher_profile", "呼叫提醒Alert弹出");
                                        }

                                        // Sheet item ids equal their list positions: one item per
                                        // lesson, then a final free talk item at index
                                        // lessons.size(). For example, with two lessons the ids
                                        // are 0, 1 and 2, and picking 2 falls through to the else
                                        // branch below.
                                        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                                        for (int i = 0; i < lessons.size(); i++) {
                                            items.add(new XCEditSheet.SheetItem(i, lessons.get(i).getCourse().getTitle()));
                                        }

                                        items.add(new XCEditSheet.SheetItem(lessons.size(),
                                                activity.getString(AppResources.StringRes.free_talk)));
                                        String tip = activity.getString(AppResources.StringRes.call_mode_select_tip);
                                        XCEditSheet.show(activity, tip, items, new XCEditSheet.EditSheetListener() {
                                            @Override
                                            public void onEditItemSelected(int position) {
                                                if (position < lessons.size()) {
                                                    // Choosing a lesson always starts the call with mode
                                                    // 3 and that lesson, regardless of the mode the
                                                    // caller passed in.
                                                    CallNewActivity.startCourseCall(activity, teacherInfo, 3,
                                                            lessons.get(position));
                                                } else {
                                                    // classOrder is always null on this path, so the
                                                    // free talk choice starts a call with the caller's
                                                    // mode and no order.
                                                    CallNewActivity.startCourseCall(activity, teacherInfo, mode,
                                                            classOrder);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            CallNewActivity.startCourseCall(activity, teacherInfo, mode, classOrder);
                        }
                    } else if (status == ServicerStatus.kOffline) {
                        ToastUtil.showToast(activity.getString(AppResources.StringRes.tips_call_offline));
                    } else if (status == ServicerStatus.kBusy) {
                        ToastUtil.showToast(activity.getString(AppResources.StringRes.tips_call_busy));
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    // If the status request fails, the call is attempted anyway with the original
                    // arguments.
                    CallNewActivity.startCourseCall(activity, teacherInfo, mode, classOrder);
                }
            });
        }
    }

    /**
     * 图邀
     */
    public static void callTopic(final Activity activity, TeacherInfo service, Topic topic) {
        // Same short-circuit as in callTeacher: an active session reopens the topic call screen
        // with no teacher and no topic.
        if (null != ServiceLocator.getCallMonitor().getCurrentSession()) {
            CallNewActivity.startTopicCall(activity, null, null);
            return;
        }

        if (ServiceLocator.getHttpClient().isGuest()) {
            LoginActivity.start(activity);
        } else {
            // These are copied into final locals so the anonymous callback can capture the
            // non-final parameters.
            final TeacherInfo servicerInfo = service;
            final Topic topicInfo = topic;

            checkUserStatus(activity, service, new UserStatusCallback() {
                @Override
                public void onStatus(ServicerStatus status) {
                    // An online teacher starts the topic call. Offline and busy show
                    // topic-specific toasts, and any other status does nothing.
                    if (status == ServicerStatus.kOnline) {
                        CallNewActivity.startTopicCall(activity, servicerInfo, topicInfo);
                    } else if (status == ServicerStatus.kOffline) {
                        ToastUtil.showToast(activity.getString(AppResources.StringRes.topic_call_offline_tip));
                    } else if (status == ServicerStatus.kBusy) {
                        ToastUtil.showToast(activity.getString(AppResources.StringRes.topic_call_busy_tip));
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    // A failed status check still starts the topic call.
                    CallNewActivity.startTopicCall(activity, servicerInfo, topicInfo);
                }
            });
        }
    }

    /**
     * 判断老师是否忙线
     */
    private static void checkUserStatus(final Activity activity, final TeacherInfo userEntry, final UserStatusCallback listener) {
        // userEntry must be non-null, because its id is read without a check.
        JSONObject input = new JSONObject();
        try {
            input.put("user_id", userEntry.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog shown here is dismissed as the first step of the response handler, on
        // both success and failure, before the listener runs.
        LoadingDialog.show(activity, true);
        // postWithTag passes the activity along with the request; the other requests in this class
        // use plain post without an activity.
        ApiClient.postWithTag(activity, "/status/getuserstatus", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                LoadingDialog.dismiss(activity);
                if (this_.result.success) {
                    if (null != listener) {
                        // A missing status field reads as 0 through optInt and is then converted
                        // with ServicerStatus.fromValue.
                        ServicerStatus status = ServicerStatus.fromValue(this_.result.json.optInt("status"));
                        listener.onStatus(status);
                    }
                } else {
                    if (null != listener) {
                        listener.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 展示余额不足弹框
     */
    public static void showInsufficientBalance(final Context context, int remainMins) {
        // The dialog needs an Activity, so any other context returns immediately, without showing
        // anything or reporting events.
        if (!(context instanceof Activity)) {
            return;
        }

        // remainMins fills the format argument of the insufficient-balance text.
        String tips = context.getString(AppResources.StringRes.tips_call_insufficient_balance, remainMins);

        // The pop-up event is reported under a category chosen by the current screen. Activities
        // other than these two report nothing here.
        if (context instanceof CallNewActivity) {
            EventReporter.reportEvent(context, "call", "充值提示弹出");
        } else if (context instanceof ServicerProfileActivity) {
            EventReporter.reportEvent(context, "teacher_profile", "充值提示弹出");
        }

        SDAlertDlg dlg = SDAlertDlg.show(tips, (Activity) context,
                new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        // Only a confirmation reports the recharge tap and opens the recharge
                        // screen; dismissing the dialog does nothing.
                        if (confirmed) {
                            EventReporter.reportEvent(context, "call", "点击立即充值");
                            RechargeActivity.start(context);
                        }
                    }
                });
        // Confirm text and color are set after show returns, on the dialog instance it returned.
        dlg.setConfirmText(context.getString(AppResources.StringRes.top_up)).
                setConfirmColor(AppResources.ColorResources.main_green);
    }

    /**
     * 检查老师是否忙线
     */
    public static void checkCallStatus(final Context activity, final TeacherInfo teacherInfo, final int mode, final ClassOrder classOrder, final CallStatusCallback listener) {
        // Unlike checkUserStatus, this variant shows no loading dialog and starts the course call
        // itself when the teacher is online. The listener hears only about other statuses or a
        // failed request. teacherInfo must be non-null.
        JSONObject input = new JSONObject();
        try {
            input.put("user_id", teacherInfo.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/status/getuserstatus", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    int status = this_.result.json.optInt("status");
                    // The raw int is compared with kOnline's value before any conversion, so
                    // fromValue is called only for statuses other than online.
                    if (status == ServicerStatus.kOnline.getValue()) {
                        CallNewActivity.startCourseCall(activity, teacherInfo, mode, classOrder);
                    } else {
                        if (null != listener) {
                            listener.onStatus(ServicerStatus.fromValue(status));
                        }
                    }
                } else {
                    if (null != listener) {
                        listener.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }
}
