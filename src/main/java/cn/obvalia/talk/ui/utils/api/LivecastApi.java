/*
 * Wraps the livecast HTTP endpoints as static methods. Each method builds a JSON body from its
 * arguments, posts it through ApiClient, and either turns the HttpTask result into calls on a
 * small callback interface or hands the raw HttpTask to the caller's HttpTaskCallback. No state is
 * kept between calls; every request stands alone and its outcome arrives later in onTaskFinish.
 * Some methods first ask the user through SDAlertDlg or BuyDirectBroadcastingDialog and post only
 * after confirmation, and enrollOrBuy chains the purchase dialog into enroll. JSON building errors
 * are caught, and the request is still sent with whatever fields were added before the failure.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.LiveCategory;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.ui.dialog.BuyDirectBroadcastingDialog;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and nested callback interfaces and has no fields, so any method can be
 * called without setup or ordering.
 */
public class LivecastApi {

    /**
     * Result of createLivecast: onSuccess receives the room parsed from the reply with the current
     * account attached as teacher, and onFailure receives the server's error message.
     */
    public interface CreateCallback {
        void onSuccess(RoomInfo info);
        void onFailure(String reason);
    }

    /**
     * Creates a livecast room. Title and desc are trimmed, and a null becomes an empty string.
     * Category, lessions and coursewarePics are optional, and their keys are left out when null.
     * Avatar must be non-null because its origin URL is read unconditionally. lessionType is sent
     * under the key ltype.
     */
    public static void createLivecast(String title, String desc, MediaInfo avatar,
                                      JSONArray coursewarePics,
                                      long beginSt, int duration, int price, int priceQues,
                                      JSONArray lessions, int lessionType,
                                      LiveCategory category, final CreateCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", null == title ? "" : title.trim());
            jsonObject.put("desc", null == desc ? "" : desc.trim());
            jsonObject.put("avatar", avatar.getOriginUrl());
            jsonObject.put("beginst", beginSt);
            jsonObject.put("duration", duration);
            jsonObject.put("price", price);
            jsonObject.put("priceques", priceQues);
            jsonObject.put("ltype", lessionType);

            if (category != null) {
                jsonObject.put("category", category.getCategoryId());
            }

            if (null != lessions) {
                jsonObject.put("lessions", lessions);
            }

            if (null != coursewarePics) {
                jsonObject.put("coursewarepics", coursewarePics);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback may be null; both branches check it before use.
        ApiClient.post("/ugc/livecast/create", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // The teacher is not read from the reply. It is built from the logged-in
                    // account, with the avatar URL passed for both avatar arguments of GroupMember
                    // and the role taken from BaseApplication.
                    AccountManager accountManager = ServiceLocator.getHttpClient();
                    // The room data is read from ent.info in the reply JSON.
                    RoomInfo info = new RoomInfo().parse(task.result.json.optJSONObject("ent").
                            optJSONObject("info"));
                    info.setTeacher(new TeacherInfo(
                            new GroupMember(accountManager.getUserId(), accountManager.getUserName(),
                                    accountManager.getAvatarUrl(), accountManager.getAvatarUrl(),
                                    BaseApplication.getRoleType())));
                    if (null != callback) {
                        callback.onSuccess(info);
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });

    }

    /**
     * Plain success or failure result for updateDetails, with the server's error message on
     * failure.
     */
    public interface UpdateCallback {
        void onSuccess();
        void onFailure(String reason);
    }

    /**
     * Edits the title, description, cover and category of the existing room lid. Unlike
     * createLivecast, this method dereferences both category and mediaInfo, so callers must pass
     * non-null values; coursewarePics is still optional.
     */
    public static void updateDetails(long lid, String title, String desc, MediaInfo mediaInfo,
                                     LiveCategory category ,
                                     JSONArray coursewarePics , final UpdateCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("desc", null == desc ? "" : desc.trim());
            jsonObject.put("title", null == title ? "" : title.trim());
            jsonObject.put("avatar", mediaInfo.getOriginUrl());
            jsonObject.put("category", category.getCategoryId());

            if (null != coursewarePics) {
                jsonObject.put("coursewarepics", coursewarePics);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/updatedetails", jsonObject,
                new HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            if (null != callback) {
                                callback.onSuccess();
                            }
                        } else {
                            if (null != callback) {
                                callback.onFailure(task.result.getErrorMsg());
                            }
                        }
                    }
                });
    }

    public interface WhiteboardCallback {
        void onSuccess();
        void onFailure(String reason);
    }

    /**
     * Saves the whiteboard state of room lid. The top level carries lid, url and a fixed version
     * of 1, plus a drawstate that is serialised to a string before being added, so the server
     * receives JSON text nested inside JSON. imageUrl is written twice: as url, and inside
     * drawstate as imageurl.
     */
    public static void setWhiteboard(long lid, ArrayList<DrawPath> paths, ViewRect rect,
                                     String imageUrl, long seq,
                                     final WhiteboardCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonDrawState = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("url", imageUrl);
            jsonObject.put("version", 1);
            // viewarea is left out of drawstate when no rect is given.
            if (rect != null) {
                jsonDrawState.put("viewarea", rect.toJson());
            }
            jsonDrawState.put("imageurl", imageUrl);
            jsonDrawState.put("seq", seq);

            // With null or empty paths, neither drawinfos nor drawstate.paths is written, so
            // drawstate then holds only viewarea, imageurl and seq.
            if (null != paths && !paths.isEmpty()) {

                JSONArray jDrawInfos = new JSONArray();
                JSONArray jPaths = new JSONArray();
                // Each path becomes an object holding its points in order, the drawing uid and
                // cate. For example, two paths of 3 and 5 points give two entries holding 3 and 5
                // point objects.
                for (DrawPath path : paths) {
                    JSONObject jsonPath = new JSONObject();
                    JSONArray jsonPoints = new JSONArray();
                    for (int i = 0; i < path.getPointCount(); ++i) {
                        jsonPoints.put(path.getPoint(i).toJson());
                    }
                    jsonPath.put("path", jsonPoints);
                    jsonPath.put("uid", path.getUid());
                    jsonPath.put("cate", path.getCategory());

                    // The same path object is stored as a string in both arrays, so each entry is
                    // JSON text rather than an object. drawinfos goes to the top level and paths
                    // goes into drawstate.
                    jDrawInfos.put(jsonPath.toString());
                    jPaths.put(jsonPath.toString());
                }
                jsonObject.put("drawinfos", jDrawInfos);
                jsonDrawState.put("paths", jPaths);
            }

            jsonObject.put("drawstate", jsonDrawState.toString());

        } catch (JSONException e) {
        }

        ApiClient.post("/ugc/livecast/whiteboard/set", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Closes question qid in room lid. Only success is reported: CloseCallback has no failure
     * method, so a failed request produces no callback at all.
     */
    public static void closeQuestion(long lid, long questionId, final CloseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("qid", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/question/close", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }
            }
        });
    }

    public interface CloseCallback {
        void onSuccess();
    }

    /**
     * Single result method for askQuestion. ret is true with an empty reason on success, and false
     * with the server message otherwise.
     */
    public interface AskCallback {
        void onResult(boolean ret, String reason);
    }

    /**
     * Posts a question to room lid together with the price offered for it; the question text is
     * sent as given, without trimming.
     */
    public static final void askQuestion(long lid, String question, int price,
                                         final AskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("ques", question);
            jsonObject.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/question/ask", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onResult(true, "");
                    }
                } else {
                    if (null != callback) {
                        callback.onResult(false, task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * img is null when the reply has no image URL. shareRule and title are passed as read, and
     * optString turns a missing key into an empty string.
     */
    public interface ShareImageCallback {
        void onSuccess(PictureContent img, String shareRule, String title);
        void onFailure(String reason);
    }

    /**
     * Fetches share data for room lid; all three values are read from the ent object of the reply.
     */
    public static void getShareImage(long lid, final ShareImageCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/appshare/img", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    String img = task.result.json.optJSONObject("ent").optString("img");
                    String title = task.result.json.optJSONObject("ent").optString("title");
                    String shareRule = task.result.json.optJSONObject("ent").optString("sharerule");
                    PictureContent picture = null;
                    // An empty or missing img gives a null picture rather than a PictureContent
                    // without a URL.
                    if (!TextUtils.isEmpty(img)) {
                        picture = new PictureContent().setImageUrl(img);
                    }
                    if (null != callback) {
                        callback.onSuccess(picture, shareRule, title);
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    public interface DeleteCallback {
        void onSuccess();
        void onFailure(String reason);
    }

    /**
     * Deletes room lid and reports the outcome through DeleteCallback, with the server's message
     * on failure.
     */
    public static void deleteLivecast(long lid, final DeleteCallback callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/del", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Which success method fires depends on the answer code sent (see answerQuestion); onFailure
     * covers any failed request.
     */
    public interface AnswerCallback {
        void onSuccess();
        void onFailure(String reason);
        void onAnswered();
    }

    /**
     * Sends answer code answer for question qid. On success the code picks the callback: 1 calls
     * onAnswered, 2 calls onSuccess, and any other value reports nothing even though the request
     * succeeded. answer is final because the anonymous callback reads it after the request
     * returns.
     */
    public static void answerQuestion(long lid, long qid, final int answer,
                                      final AnswerCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("qid", qid);
            jsonObject.put("ans", answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/livecast/question/answer", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        if (answer == 1) {
                            callback.onAnswered();
                        } else if (answer == 2) {
                            callback.onSuccess();
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Receives the top-up side of the purchase dialog: onCancel when the top-up is cancelled, and
     * onAmountChanged with the new balance when it is confirmed. The enroll result itself goes to
     * the separate HttpTaskCallback.
     */
    public interface BuyCallback {
        void onCancel();
        void onAmountChanged(double amount);
    }

    /**
     * Enrols the user in room lId, showing a purchase dialog unless isFree is true. A free room is
     * enrolled at once with no coupons. Otherwise the dialog shows price, lessionId and
     * lessonCount, and only a positive onPurchaseResult calls enroll, passing the chosen coupon if
     * any. A negative result does nothing further. In both paths the final server reply reaches
     * callback through enroll.
     */
    public static void enrollOrBuy(final Activity context, float price, boolean isFree, long refer,
                                   final long lId, long lessionId, int lessonCount,
                                   final BuyCallback buyCallback,
                                   final HttpTaskCallback callback) {
        if (isFree) {
            enroll(context, refer, lId, new ArrayList<Long>(), callback);
        } else {
            // cancelFlag is formatted into tip so that its position can be found again with
            // indexOf below, where that substring becomes the clickable part of the checkbox
            // label.
            String cancelFlag = context.getString(R.string.cancel_lesson_tip_1);

            String tip = context.getString(R.string.buy_lesson_tip_1, cancelFlag);
            BuyDirectBroadcastingDialog.show(BaseApplication.getInstance()
                    .getString(R.string.direct_broadcasting_buy_confirm_prompt),
                price, false, lessionId, context, lessonCount,
                    new BuyDirectBroadcastingDialog.Callback() {
                @Override
                public void onPurchaseResult(boolean ret, Coupon couponSelected) {
                    // A selected coupon becomes the single id in the list. Without a selection the
                    // empty list is passed, and enroll replaces it with a single 0.
                    if (ret) {
                        ArrayList<Long> coupons = new ArrayList<>();
                        if (couponSelected != null) {
                            coupons.add(couponSelected.getCouponId());
                        }
                        enroll(context, refer, lId, coupons, callback);
                    }
                }

                @Override
                public void onTopUpCancelled() {
                    if (null != buyCallback) {
                        buyCallback.onCancel();
                    }
                }

                @Override
                public void onTopUpConfirmed(double balance) {
                    if (null != buyCallback) {
                        buyCallback.onAmountChanged(balance);
                    }
                }
            }).setConfirmTextColor(R.color.main_green)
                    .setCheckBox(true, false,
                            SpanUtils.setClickable(tip.indexOf(cancelFlag), cancelFlag.length(), tip,
                                    context.getResources().getColor(R.color.text_color_clickable), true,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            WebViewActivity.open(context,
                                                    WebUrlType.kRefundRoleUrl.getUrl());
                                        }
                                    }));
        }
    }

    /**
     * Asks for confirmation first and posts the report for room lid only if the user confirms. A
     * declined dialog sends nothing and never calls callback. The callback is passed straight to
     * ApiClient, so it sees both successful and failed replies.
     */
    public static void reportLivecast(final Activity context, final long lid,
                                      final HttpTaskCallback callback) {
        SDAlertDlg.show(context.getString(R.string.direct_broadcasting_report_confirm),
                context, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lid", lid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiClient.postWithTag(context, "/ugc/livecast/report",
                            jsonObject, callback);
                }
            }
        }).setConfirmText(context.getString(R.string.ok));
    }

    /**
     * Removes user opuid from room lid after a confirmation dialog. The title, message and confirm
     * label are chosen between Chinese and English text by DisplayUtils.isChineseLanguage(), not
     * taken from string resources. Declining sends nothing and never calls callback.
     */
    public static void kickUser(final Activity context, final long lid, final long opuid,
                                final HttpTaskCallback callback) {
        SDAlertDlg.showWithTitle(DisplayUtils.isChineseLanguage() ? "提示" : "Confirm",
                DisplayUtils.isChineseLanguage() ? "移出后对方将永远不能加入该直播间，确认移出？" :
                        "The person will never be able to join the classroom after being removed. " +
                                "Confirm to remove?",
                context, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lid", lid);
                        jsonObject.put("opuid", opuid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiClient.postWithTag(context, "/ugc/livecast/kick", jsonObject,
                            callback);
                }
            }
        }).setConfirmText(DisplayUtils.isChineseLanguage() ? "确认移出" : "Remove");
    }

    /**
     * Enrols in room lId with refer and the given coupon ids. couponId must be non-null because it
     * is iterated. callback must also be non-null, since it is called without a check on success
     * and on most failures.
     */
    public static void enroll(final Activity context, long refer, long lId,
                              ArrayList<Long> couponId, final HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jCoupons = new JSONArray();

        try {
            jsonObject.put("lid", lId);
            jsonObject.put("refer", refer);

            for (Long item : couponId) {
                jCoupons.put(item);
            }
            // An empty coupon list is sent as [0] rather than []. For example, enroll with no
            // coupons posts coupons:[0], and with a single coupon 17 it posts coupons:[17].
            if (jCoupons.length() == 0) {
                jCoupons.put(0);
            }
            jsonObject.put("coupons", jCoupons);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/enroll", jsonObject,
                new HttpTaskCallback() {
            @Override
            public void onTaskFinish(final HttpTask task) {
                if (task.result.success) {
                    callback.onTaskFinish(task);
                } else {
                    // Result code 4 is handled here instead of by the caller. The server's message
                    // is shown in a dialog whose confirm button opens RechargeActivity, and
                    // callback is not called at all in this case.
                    if (task.result.code == 4) {
                        SDAlertDlg.show(task.result.getErrorMsg(), context, new SDAlertDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        RechargeActivity.start(context);
                                    }
                                }
                        }).setCancelText(context.getString(R.string.cancel))
                                .setConfirmText(context.getString(R.string.top_up))
                                .setConfirmColor(R.color.main_green);
                    } else {
                        callback.onTaskFinish(task);
                    }
                }
            }
        });
    }

    /**
     * Enters room lid. A teacher uses the anchor endpoint and everyone else uses the regular one,
     * both with the same body. party is fixed at 1, and sessionTag is sent under ver.
     */
    public static void enterLivecast(Context context, boolean isTeacher, long lid, String sessionTag,
                                     HttpTaskCallback taskCallback) {
        String api = isTeacher
                ? "/ugc/livecast/anchor/enter"
                : "/ugc/livecast/enter";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("party", 1);
            jsonObject.put("ver", sessionTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, api, jsonObject, taskCallback);
    }

    /**
     * Requests room info for lid with rank fixed at 1; the raw reply goes to taskCallback.
     */
    public static void getLivecastInfo(Context context, long lid, HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("rank", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/get/info", jsonObject, taskCallback);
    }

    /**
     * Reports the anchor's state for room lid. reason is added only when non-empty, so both null
     * and an empty string leave the key out.
     */
    public static void setAnchorHeartState(Context context, long lid, int state, String reason,
                                           HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("state", state);
            if (!TextUtils.isEmpty(reason)) {
                jsonObject.put("reason", reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/heartanchor", jsonObject, taskCallback);
    }

    /**
     * Viewer counterpart of setAnchorHeartState; it sends no reason field.
     */
    public static void setUserHeartState(Context context, long lid, int state,
                                         HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/heartuser", jsonObject, taskCallback);
    }

    /**
     * Posts the courseware index with a null callback, so the caller learns nothing about the
     * outcome. A JSON error is shown as a long toast instead of being logged, and the request is
     * still sent.
     */
    public static void setCoursewareIndex(long lid, int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("idx", index);
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }
        ApiClient.post("/ugc/livecast/courseware/setidx", jsonObject, null);
    }

    /**
     * Grants or revokes the assistant role of uid in room lid. isAssistant is sent as a JSON
     * boolean under action.
     */
    public static void setAssistant(Context context, long lid, long uid, boolean isAssistant,
                                    HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("opuid", uid);
            jsonObject.put("action", isAssistant);
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }
        ApiClient.postWithTag(context, "/ugc/livecast/setassistant",
                jsonObject, taskCallback);
    }

    /**
     * Start, exit and stop share one shape: a body holding only lid, posted to each one's own
     * endpoint, with the raw reply passed to taskCallback.
     */
    public static void startLivecast(Context context, long lid, HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/start", jsonObject, taskCallback);
    }

    public static void exitLivecast(Context context, long lid, HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/exit", jsonObject, taskCallback);
    }

    public static void stopLivecast(Context context, long lid, HttpTaskCallback taskCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/livecast/stop", jsonObject, taskCallback);
    }

    /**
     * Sends a reward of amount to the anchor of room lid. Failure code 4 is handled as in enroll,
     * by opening a top-up dialog and withholding callback, but here the labels are hard-coded
     * Chinese or English text. That branch casts context to Activity, so callers must pass an
     * Activity for it to work.
     */
    public static void rewardAnchor(final Context context, long lid, int amount,
                                    final HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(context, "/ugc/livecast/reward", jsonObject,
                new HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(final HttpTask task) {
                        if (task.result.success) {
                            callback.onTaskFinish(task);
                        } else {
                            if (task.result.code == 4) {
                                SDAlertDlg.show(task.result.getErrorMsg(), (Activity) context, new SDAlertDlg.ResultListener() {
                                    @Override
                                    public void onResult(boolean confirmed) {
                                        if (confirmed) {
                                            RechargeActivity.start(context);
                                        }
                                    }
                                }).setCancelText(DisplayUtils.isChineseLanguage() ? "取消" : "Cancel")
                                        .setConfirmText(DisplayUtils.isChineseLanguage() ? "立即充值" : "Top up")
                                        .setConfirmColor(R.color.main_green);
                            } else {
                                callback.onTaskFinish(task);
                            }
                        }
                    }
                });
    }

    /**
     * Posts lid and hands the raw reply to callback unchanged, without the code 4 handling that
     * enroll and rewardAnchor apply.
     */
    public static void popFee(final Context context, long lid, final HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(context, "/ugc/livecast/popfee", jsonObject, callback);
    }

    /**
     * Result of changeBeginTime: onSuccess receives the updated lesson parsed from the reply, and
     * onFailure receives the server's message.
     */
    public interface ChangeBeginCallback {
        void onSuccess(LessonItem lessonItem);
        void onFailure(String reason);
    }

    /**
     * Moves lesson lessionId of room lid to beginst and sends title with it. On success the lesson
     * is parsed from ent.info. When info is missing or callback is null, no callback is called.
     */
    public static void changeBeginTime(long lid, long lessionId, long beginst,
                                                               String title,
                                             final ChangeBeginCallback callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lid", lid);
            jsonObject.put("lessionid", lessionId);
            jsonObject.put("beginst", beginst);
            jsonObject.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/livecast/chg/lession/beginst", jsonObject,
                new HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            JSONObject obj = task.result.json.optJSONObject("ent");
                            JSONObject info = obj.optJSONObject("info");
                            if (null != callback && null != info) {
                                LessonItem lesson = new LessonItem().parse(info);
                                callback.onSuccess(lesson);
                            }
                        } else {
                            if (null != callback) {
                                callback.onFailure(task.result.getErrorMsg());
                            }
                        }
                    }
                });
    }

}
