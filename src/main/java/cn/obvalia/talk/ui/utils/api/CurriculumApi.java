/*
 * Static helpers for the curriculum endpoints. Each one builds a JSON request body, posts it
 * through ApiClient, and either hands the raw HttpTask to the caller or reads the reply's "ent"
 * (and "ext") objects into model types for a small callback interface. The purchase flows are
 * chained. showBuyCourseDialog either calls buyCurriculum directly or opens a BuyCourseDialog
 * whose confirmation calls it. showGroupBuyDialog leads to createOrAddGroupBuy, and
 * showExtendValidityDialog leads to extendCurriculum. No state is kept between calls. Result code
 * 4 from a buy or extend request opens a top-up alert instead of reporting back.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.view.View;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.classroom.rtc.ClassRoomStatus;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.dialog.BuyCourseDialog;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method is static, and the nested interfaces are the result contracts for
 * the individual requests.
 */
public class CurriculumApi {
    /**
     * Has only a success method, so a caller of getAuditionStatus is never told when the request
     * fails.
     */
    public interface AuditionStatusCallback {
        void onLoaded(ClassRoomStatus classRoomStatus);
    }

    /**
     * Sends an empty JSON body. The callback runs only when the request succeeds and a callback
     * was given; a failed request produces no callback at all.
     */
    public static void getAuditionStatus(final AuditionStatusCallback callback) {
        ApiClient.post("/ugc/curriculum/audition/status/get/v2", new JSONObject(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success && callback != null) {
                    // The status is read from the "info" object nested inside "ent" and parsed
                    // into a fresh ClassRoomStatus before it is handed over.
                    callback.onLoaded(new ClassRoomStatus().parse(task.result.json.optJSONObject("ent").optJSONObject("info")));
                }
            }
        });
    }


    /**
     * Result contract for loadLesson, and so for loadLessonByKey and request. Success carries one
     * parsed LessonRoom; failure carries the server's error message.
     */
    public interface LessonDetailCallback {
        void onLoaded(LessonRoom lessonRoom);

        void onFailure(String msg);
    }

    /**
     * Result contract for getUnfinishedList. The list may be empty, but on success it is never
     * null.
     */
    public interface LessonListCallback {
        void onLoaded(ArrayList<ClassOrder> list);

        void onFailure(String msg);
    }

    /**
     * Result contract for setClass. courseClass is null when the reply has no "cinfo" object, and
     * roomList holds only the lessons that parsed.
     */
    public interface ClassDetailCallback {
        void onLoaded(CourseClass courseClass, ArrayList<LessonRoom> roomList);

        void onFailure(String msg);
    }

    /**
     * Result contract for getCurriculumType. The type is built by CourseType.fromValue from the
     * reply's "ctype" number.
     */
    public interface CurriculumTypeCallback {
        void onLoaded(CourseType courseType);

        void onFailure(String msg);
    }


    /**
     * The order id goes to the server under the key "kid". postWithTag ties the request to the
     * given activity, and the raw task is passed straight to the caller's callback.
     */
    public static void deleteCurriculum(Activity activity, long orderId, HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", orderId);
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(activity, "/ugc/curriculum/del", jsonObject, callback);
    }


    /**
     * Convenience overload that passes classId 0, so the "clid" key is left out of the request.
     */
    public static void getCurriculumDetail(Activity activity, long curriculumId, HomeModuleType type, long refer, HttpTask.HttpTaskCallback callback) {
        getCurriculumDetail(activity, curriculumId, type, refer, 0, callback);
    }

    /**
     * Note the key mapping: refer is sent as "kid" and curriculumId as "sid". The request version
     * is fixed at 2, and type must not be null because its value is read. The class id is added as
     * "clid" only when it is positive; for example, 0 or -1 omits it.
     */
    public static void getCurriculumDetail(Activity activity, long curriculumId, HomeModuleType type, long refer, long classId, HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", refer);
            jsonObject.put("channel", type.getValue());
            jsonObject.put("sid", curriculumId);
            jsonObject.put("version", 2);
            if (classId > 0) {
                jsonObject.put("clid", classId);
            }
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(activity, "/ugc/curriculum/detail", jsonObject, callback);
    }

    /**
     * @param activity      页面
     * @param moduleType    类型
     * @param courseType    课程类型
     * @param isDirectBuy   是否直接购买
     * @param level         level
     * @param teacher       老师
     * @param productId     课程productId
     * @param refer         课程订单id
     * @param price         当前选择的套餐价格
     * @param product       当前选择的套餐
     * @param defaultPrice  详情的默认原价
     * @param courseClass   班级，不为空时传递classid
     * @param callback      回调
     */
    public static void showBuyCourseDialog(final Activity activity, final HomeModuleType moduleType, final CourseType courseType, final boolean isDirectBuy,
                                           final CourseLevel level, final TeacherInfo teacher, final long productId, final long refer, final float price, final Product product, final int defaultPrice,
                                           final CourseClass courseClass,
                                           final HttpTask.HttpTaskCallback callback, final BuyCallback buyCallback) {
        // Delegates to the full overload with isGroupBuy false. The result is the ordinary buy
        // prompt, with "price" or "directprice" chosen by the product's direct price in
        // buyCurriculum.
        showBuyCourseDialog(activity, moduleType, courseType, isDirectBuy, level, teacher, productId, refer, price, product, defaultPrice, courseClass, false, callback, buyCallback);
    }

    /**
     * Full purchase entry point. A direct buy goes to the request at once with no dialog and no
     * coupon choice. Otherwise a confirmation dialog is shown, and the request is sent only after
     * the user confirms. Top-up events from the dialog are relayed to buyCallback, which may be
     * null.
     */
    public static void showBuyCourseDialog(final Activity activity, final HomeModuleType moduleType, final CourseType courseType, final boolean isDirectBuy,
                                           final CourseLevel level,
                                           final TeacherInfo teacher,
                                           final long productId,
                                           final long refer,
                                           final float price,
                                           final Product product,
                                           final int defaultPrice,
                                           final CourseClass courseClass,
                                           boolean isGroupBuy,
                                           final HttpTask.HttpTaskCallback callback,
                                           final BuyCallback buyCallback) {
        String courseBuyPrompt;
        // Group buying uses its own confirmation text; every other purchase shares the ordinary
        // buy prompt.
        if (isGroupBuy) {
            courseBuyPrompt = activity.getString(R.string.group_buy_course_confirm_prompt);
        } else {
            courseBuyPrompt = activity.getString(R.string.buy_course_confirm_prompt);
        }
        if (isDirectBuy) {
            // An empty coupon list is passed here; buyCurriculum turns it into the single-element
            // array [0] before sending.
            buyCurriculum(activity, moduleType, courseType, isDirectBuy, level, teacher, productId, product, defaultPrice, refer, isGroupBuy, new ArrayList<Long>(), courseClass, callback);
        } else {
            // The dialog gets the price to show, the teacher's id (or 0 when no teacher is given),
            // whether the product's period is nonzero, and the group-buy flag. product must not be
            // null here, because its period is read before the dialog opens.
            BuyCourseDialog dialog = BuyCourseDialog.show(courseBuyPrompt, price, null == teacher ? 0 : teacher.getId(),
                    product.getPeriod() != 0, isGroupBuy, activity, new BuyCourseDialog.Callback() {
                        @Override
                        public void onPurchaseResult(boolean confirm, Coupon coupon) {
                            // Confirming sends at most one coupon id: none when the user picked no
                            // coupon, otherwise the chosen coupon's id. The purchase itself then
                            // runs through buyCurriculum with the same arguments as the direct
                            // path.
                            if (confirm) {
                                ArrayList<Long> couponIDs = new ArrayList<>();
                                if (coupon != null)
                                    couponIDs.add(coupon.getCouponId());
                                buyCurriculum(activity, moduleType, courseType, isDirectBuy, level, teacher, productId, product, defaultPrice, refer, isGroupBuy, couponIDs, courseClass, callback);
                            } else {
                                // Declining in the dialog sends no request; it only records an
                                // analytics event under the "lesson_detail" category.
                                EventReporter.reportEvent(activity, "lesson_detail", "确认购买情况下取消按钮点击");
                            }
                        }

                        @Override
                        public void onTopUpConfirmed(double charge) {
                            if (buyCallback != null)
                                buyCallback.onPriceChange(charge);
                        }

                        @Override
                        public void onTopUpCancelled() {
                            // Cancelling the top-up is reported to buyCallback as onCancel. It is
                            // a separate path from declining the purchase, which only logs an
                            // event.
                            if (buyCallback != null)
                                buyCallback.onCancel();
                        }
                    });
            // Styles the dialog's confirm and cancel buttons after it has been created, using the
            // shared green and grey colour resources.
            dialog.setConfirmTextColor(R.color.main_green)
                    .setCancelTextColor(R.color.text_color_80);

            // The refund-rule checkbox is attached only for course types other than kOfficial,
            // kJointClass and kOfficialClass. Those three types get the plain dialog.
            if (courseType != CourseType.kOfficial
                    && courseType != CourseType.kJointClass
                    && courseType != CourseType.kOfficialClass) {
                String quiteLessonString = activity.getString(R.string.cancel_lesson_tip_1);
                // The clickable label is found by locating the inserted rule text inside the
                // formatted sentence. If the template puts the rule text at index 7, the span
                // starts at 7 and covers exactly the rule text's length. If the template did not
                // contain the inserted text, indexOf would return -1.
                String checkStr = activity.getString(R.string.buy_lesson_tip_1, quiteLessonString);

                SpannableString spannableString = SpanUtils.setClickable(checkStr.indexOf(quiteLessonString), quiteLessonString.length(), checkStr,
                        activity.getResources().getColor(R.color.text_color_clickable) , true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping the rule text logs an event and then opens the
                                // refund-rule web page in WebViewActivity.
                                EventReporter.reportEvent(activity, "lesson_detail", "退课规则按钮点击");
                                WebViewActivity.open(activity, WebUrlType.kRefundRoleUrl.getUrl());
                            }
                        });

                dialog.setCheckBox(true,
                        false,
                        spannableString);
            }

        }
    }

    // 拼团购买确认弹窗，确认后开团或参团
    public static void showGroupBuyDialog(final Activity activity, final long groupId, final long productId, final float price,
                                          final TeacherInfo teacher, final Product product, final int defaultPrice, final long classId,
                                          final HttpTask.HttpTaskCallback callback, final BuyCallback buyCallback) {
        // Unlike showBuyCourseDialog, this always uses the ordinary buy prompt, always passes true
        // as the group flag, and always attaches the refund-rule checkbox whatever the course
        // type. The prompt and label strings are resolved before the dialog is built.
        String courseBuyPrompt = activity.getString(R.string.buy_course_confirm_prompt);
        String quiteLessonString = activity.getString(R.string.cancel_lesson_tip_1);
        String checkStr = activity.getString(R.string.buy_lesson_tip_1, quiteLessonString);
        BuyCourseDialog.show(courseBuyPrompt, price, null == teacher ? 0 : teacher.getId(),
                product.getPeriod() != 0, true, activity, new BuyCourseDialog.Callback() {
                    @Override
                    public void onPurchaseResult(boolean confirm, Coupon coupon) {
                        // Only confirmation is handled. Declining sends no request and, unlike the
                        // ordinary purchase dialog, records no event.
                        if (confirm) {
                            ArrayList<Long> couponIDs = new ArrayList<>();
                            if (coupon != null)
                                couponIDs.add(coupon.getCouponId());
                            // groupId decides the endpoint in createOrAddGroupBuy: 0 starts a new
                            // group, and any other id joins that group.
                            createOrAddGroupBuy(activity, groupId, productId, product, defaultPrice, classId, couponIDs, callback);
                        }
                    }

                    @Override
                    public void onTopUpCancelled() {
                        if (buyCallback != null)
                            buyCallback.onCancel();
                    }

                    @Override
                    public void onTopUpConfirmed(double charge) {
                        if (buyCallback != null)
                            buyCallback.onPriceChange(charge);
                    }
                }).setConfirmTextColor(R.color.main_green)
                .setCancelTextColor(R.color.text_color_80)
                .setCheckBox(true,
                        false,
                        SpanUtils.setClickable(checkStr.indexOf(quiteLessonString), quiteLessonString.length(), checkStr,
                                activity.getResources().getColor(R.color.text_color_clickable), true,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Unlike the ordinary purchase dialog, tapping the rule
                                        // text here opens the refund page without logging an
                                        // event.
                                        WebViewActivity.open(activity, WebUrlType.kRefundRoleUrl.getUrl());
                                    }
                                }));
    }


    /**
     * Shared by getGroupClassInfo and getGroupInfo. Both parse into a new GroupBuyInfo and report
     * failures with the server's error message.
     */
    public interface GroupInfoCallback {
        void onLoaded(GroupBuyInfo groupBuyInfo);

        void onFailure(String msg);
    }


    /**
     * Result contract for getTogetherSectionInfo. groupId is filled from the reply's "uid" field.
     */
    public interface TogetherInfoCallback {
        void onLoaded(int number, boolean isFollowed, long groupId);

        void onFailure(String msg);
    }

    /**
     * Looks up a class's group-buy state by order id ("kid") and class id ("classid").
     */
    public static void getGroupClassInfo(final long orderId, final long classId, final GroupInfoCallback callback) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", orderId);
            jsonObject.put("classid", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/group/class/group/get", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject jsonInfo = task.result.json.optJSONObject("ent");
                    JSONObject item = null;
                    // When the reply has no "ent" object, item stays null and
                    // GroupBuyInfo.fromJson receives null. The callback is still called as a
                    // success.
                    if (jsonInfo != null) {
                        item = jsonInfo.optJSONObject("info");
                    }
                    if (callback != null) {
                        callback.onLoaded(new GroupBuyInfo().fromJson(item));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }


    /**
     * Looks up one group by its id, sent as "groupid".
     */
    public static void getGroupInfo(long groupId, final GroupInfoCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupid", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/group/info", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Success with no "ent" object calls neither onLoaded nor onFailure, so the caller
                // receives no result at all in that case.
                if (task.result.success) {
                    JSONObject jsonObject = task.result.json.optJSONObject("ent");
                    if (jsonObject != null) {
                        // The info is read from "ent.info" when that key exists. Otherwise the
                        // "ent" object itself is parsed, so both reply shapes produce a
                        // GroupBuyInfo.
                        if (jsonObject.has("info")) {
                            jsonObject = jsonObject.optJSONObject("info");
                        }
                        if (callback != null) {
                            callback.onLoaded(new GroupBuyInfo().fromJson(jsonObject));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Result contract for setLessonTime; success carries no data.
     */
    public interface SetTimeCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * Receives top-up events relayed from the buy dialogs: onPriceChange with the charge the user
     * confirmed, or onCancel.
     */
    public interface BuyCallback {
        void onCancel();

        void onPriceChange(double charge);
    }

    /**
     * Fetches a teacher's unfinished orders, always the first page of at most 5 (limit 5, offset
     * 0). Users and courses sent in "ext" are indexed by id and then attached to each order item
     * from "ent". The lookup tables must be filled before the items are read, because the join
     * happens while each item is parsed.
     */
    public static void getUnfinishedList(long teacherId, final LessonListCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("teacher", teacherId);
            jsonObject.put("limit", 5);
            jsonObject.put("offset", 0);
        } catch (JSONException e) {
        }

        ApiClient.post("/ugc/curriculum/unfinishlist", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    ArrayList<ClassOrder> tempLiveLessonList = new ArrayList<>();
                    JSONObject jsonItem = task.result.json.optJSONObject("ent");
                    JSONObject jsonExt = task.result.json.optJSONObject("ext");
                    // Keyed by id. If the reply repeats an id, the later entry replaces the
                    // earlier one in the map.
                    HashMap<Long, Course> lessonMap = new HashMap<>();
                    HashMap<Long, GroupMember> userInfoMap = new HashMap<>();
                    //解析userinfo
                    JSONArray userJsonArray = jsonExt.optJSONArray("users");
                    // A missing or empty "users" array just leaves the map empty; orders then get
                    // null user info.
                    if (userJsonArray != null && userJsonArray.length() > 0) {
                        for (int i = 0; i < userJsonArray.length(); i++) {
                            GroupMember user = new GroupMember().fromJson(userJsonArray.optJSONObject(i));
                            userInfoMap.put(user.getId(), user);
                        }
                    }

                    //解析课程详情
                    JSONArray lessonArray = jsonExt.optJSONArray("curriculums");
                    // Courses are parsed with their status and keyed by course id, so orders can
                    // find them in the join below.
                    if (lessonArray != null && lessonArray.length() > 0) {
                        for (int i = 0; i < lessonArray.length(); i++) {
                            Course lesson = new Course().parseWithStatus(lessonArray.optJSONObject(i));
                            lessonMap.put(lesson.getCourseId(), lesson);
                        }
                    }

                    //解析课程订单
                    JSONArray itemJsonArray = jsonItem.optJSONArray("items");
                    // Each order is linked to its user and its course by id. For example, an order
                    // with user id 7 gets the GroupMember stored under 7, or null when "ext"
                    // carried no such user.
                    if (itemJsonArray != null && itemJsonArray.length() > 0) {
                        for (int i = 0; i < itemJsonArray.length(); i++) {
                            ClassOrder liveLesson = new ClassOrder().fromJson(itemJsonArray.optJSONObject(i));
                            liveLesson.setUserInfo(userInfoMap.get(liveLesson.getUserId()));
                            liveLesson.setCourse(lessonMap.get(liveLesson.getCourseId()));
                            tempLiveLessonList.add(liveLesson);
                        }
                    }

                    // Success always reports the list, even when "items" is missing or empty, in
                    // which case the list is empty.
                    if (callback != null) {
                        callback.onLoaded(tempLiveLessonList);
                    }

                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Result contract for queryRefundAmount: the refundable amount and the coupon count read from
     * the reply.
     */
    public interface RefundAmountCallback {
        void onAmount(int amount, int couponCount);

        void onFailure(String msg);
    }

    /**
     * Same shape as RefundAmountCallback but kept separate; applyRefund uses it to report the
     * amounts of the refund it applied.
     */
    public interface RefundCallback {
        void onAmount(int amount, int couponCount);

        void onFailure(String msg);
    }

    /**
     * Asks how much an order would refund; the order id is sent as "sid". optInt yields 0 for any
     * missing field, so a reply without "amount" reports 0.
     */
    public static void queryRefundAmount(long orderId, final RefundAmountCallback callback) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/curriculum/refund/amount/query", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        JSONObject ent = task.result.json.optJSONObject("ent");
                        callback.onAmount(ent.optInt("amount"), ent.optInt("coupon"));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Submits a refund request with the user's reason and request version 1. The reply carries the
     * same "amount" and "coupon" fields as the query and is read the same way.
     */
    public static void applyRefund(long orderId, String reason, final RefundCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", orderId);
            jsonObject.put("reason", reason);
            jsonObject.put("version", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/curriculum/applyrefund", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        JSONObject ent = task.result.json.optJSONObject("ent");
                        callback.onAmount(ent.optInt("amount"), ent.optInt("coupon"));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Result contract for setClassName; success carries no data.
     */
    public interface RenameCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * Renames a class; the body carries only "classid" and "name", and the reply's content is not
     * read.
     */
    public static void setClassName(long classId, String className, final RenameCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("classid", classId);
            jsonObject.put("name", className);
        } catch (JSONException e) {
        }
        ApiClient.post("/ugc/curriculum/class/set/name", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }


    /**
     * Asks for the shared-lesson info of one lesson. The teacher id is sent as "owner" and the
     * lesson id as "lessonid".
     */
    public static void getTogetherSectionInfo(long lessonId, long teacherId, final TogetherInfoCallback callback) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("owner", teacherId);
            jsonObject.put("lessonid", lessonId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/section/together/info", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject jsonInfo = task.result.json.optJSONObject("ent");
                    if (callback != null) {
                        // The fields are read in a different order than onLoaded takes them: "cn"
                        // becomes number, "uid" becomes groupId, and "isfollow" becomes
                        // isFollowed. Missing fields default to 0, 0 and false.
                        final int number = jsonInfo.optInt("cn");
                        final long groupId = jsonInfo.optLong("uid");
                        final boolean isFollowed = jsonInfo.optBoolean("isfollow");
                        callback.onLoaded(number, isFollowed, groupId);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Sets the start time of one lesson in an order. beginTs is sent unchanged as "begints", so
     * the caller must supply it in the unit the endpoint expects.
     */
    public static void setLessonTime(long orderId, long lessonId, long beginTs, final SetTimeCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", orderId);
            jsonObject.put("lessonid", lessonId);
            jsonObject.put("begints", beginTs);
        } catch (JSONException e) {
        }
        ApiClient.post("/ugc/curriculum/class/lesson/set/time", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }


    /**
     * Updates a purchase on the teacher side. teacherId is sent under "sid" and tuid separately as
     * "tuid". cType must not be null, and the level id is added as "clid" only when a level is
     * given. The raw task goes to the caller.
     */
    public static void updateTeacherPurchase(long kid, long teacherId, int sType, final CourseType cType, CourseLevel clid, long tuid, long buyer, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", kid);
            jsonObject.put("sid", teacherId);
            jsonObject.put("stype", sType);
            jsonObject.put("ctype", cType.getValue());
            jsonObject.put("buyer", buyer);
            jsonObject.put("tuid", tuid);
            if (clid != null)
                jsonObject.put("clid", clid.getLevelId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/curriculum/tea/buy/update", jsonObject, callback);
    }

    /**
     * Asks the server for the course type of the id given, which is sent as "kid".
     */
    public static void getCurriculumType(long sid, final CurriculumTypeCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/ugc/curriculum/ctype", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        // The number under "ent.ctype" is mapped back through
                        // CourseType.fromValue; a missing field arrives there as 0.
                        callback.onLoaded(CourseType.fromValue(task.result.json.optJSONObject("ent").optInt("ctype")));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Same request shape as updateTeacherPurchase but on the buyer-side endpoint and without
     * "buyer". "tuid" is added only when a teacher is given.
     */
    public static void updatePurchase(final long kid, long sid, int sType, final CourseType cType, CourseLevel clid, TeacherInfo teacher, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", kid);
            jsonObject.put("sid", sid);
            jsonObject.put("stype", sType);
            jsonObject.put("ctype", cType.getValue());
            if (clid != null)
                jsonObject.put("clid", clid.getLevelId());
            if (teacher != null) {
                jsonObject.put("tuid", teacher.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/buy/update", jsonObject, callback);
    }

    /**
     * Creates or sets up a class for an order; the maximum buyer count is sent as "maxnum". The
     * reply's class info and lesson list are both passed to the callback.
     */
    public static void setClass(long orderId, String className, long priceId, long maxbuycn, final ClassDetailCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", orderId);
            jsonObject.put("name", className);
            jsonObject.put("priceid", priceId);
            jsonObject.put("maxnum", maxbuycn);
        } catch (JSONException e) {
        }
        ApiClient.post("/ugc/curriculum/class/set", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    ArrayList<LessonRoom> roomList = new ArrayList<>();
                    JSONObject ent = task.result.json.optJSONObject("ent");
                    JSONArray lessons = ent.optJSONArray("lessons");
                    JSONObject cinfo = ent.optJSONObject("cinfo");
                    CourseClass courseClass = null;
                    if (cinfo != null)
                        courseClass = new CourseClass().fromJson(cinfo);
                    // Non-object entries are skipped, and any lesson whose parse throws
                    // JSONException is dropped silently. For example, 5 entries with one bad one
                    // yield 4 rooms.
                    if (lessons != null && lessons.length() > 0) {
                        for (int i = 0; i < lessons.length(); i++) {
                            try {
                                JSONObject info = lessons.optJSONObject(i);
                                if (info != null) {
                                    roomList.add(LessonRoom.parseInfo(info));
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onLoaded(courseClass, roomList);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * The caller chooses both the endpoint and the key name under which lessonId is sent. That
     * lets the same loader serve endpoints that name the id differently.
     */
    public static void loadLessonByKey(long lessonId, String url, String key, final LessonDetailCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, lessonId);
        } catch (JSONException e) {
        }
        loadLesson(url, jsonObject, callback);
    }

    /**
     * Shared by loadLessonByKey and request. The whole reply JSON, not just "ent", goes to
     * LessonRoom.parse, and parsing happens even when no callback was given.
     */
    private static void loadLesson(String url, JSONObject jsonObject, final LessonDetailCallback callback) {
        ApiClient.post(url, jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    LessonRoom room = LessonRoom.parse(task.result.json);
                    if (callback != null) {
                        callback.onLoaded(room);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Loads one lesson of a class: the class lesson path keyed by classid, with the lesson's id.
     */
    public static void request(long classId, long lessonId, final LessonDetailCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("classid", classId);
            jsonObject.put("lessonid", lessonId);
        } catch (JSONException e) {
        }
        // Reuses the shared loader, with a body that carries the class id and the lesson id
        // together.
        loadLesson("/ugc/curriculum/class/lesson/detail", jsonObject, callback);
    }

    /**
     * Deletes one class of an order, identified by class id and order id ("kid"), and reports the
     * outcome through ResultCallback.
     */
    public static void deleteClass(long orderId, long classId, final ResultCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("classid", classId);
            jsonObject.put("kid", orderId);
        } catch (JSONException e) {
        }
        ApiClient.post("/ugc/curriculum/del/class", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Plain success or failure contract, used by deleteClass.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * @param activity      页面
     * @param moduleType    类型
     * @param courseType    课程类型
     * @param isDirectBuy   是否直接购买
     * @param level         level
     * @param teacher       老师
     * @param productId     课程productId
     * @param product       当前选择的套餐
     * @param defaultPrice  详情的默认原价
     * @param refer         课程订单id
     * @param isGroupBuy    是否自主开团
     * @param couponIDs     选择的优惠券
     * @param classInfo     班级，不为空时传递classid
     * @param callback      回调
     */
    private static void buyCurriculum(final Context activity, final HomeModuleType moduleType, final CourseType courseType, final boolean isDirectBuy, final CourseLevel level,
                                      final TeacherInfo teacher, final long productId, final Product product, final int defaultPrice, final long refer,
                                      boolean isGroupBuy, final ArrayList<Long> couponIDs, CourseClass classInfo,
                                      final HttpTask.HttpTaskCallback callback) {
        // The event is recorded on entry, before the request is sent, so it counts every confirmed
        // attempt whether or not the purchase then succeeds.
        EventReporter.reportEvent(activity, "lesson_detail", "确认购买课程（确认后才算）");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // productId goes as "kid" and the order id as "refer". "stype" is 1 for a direct buy
            // and 0 otherwise.
            jsonObject.put("kid", productId);
            jsonObject.put("refer", refer);
            jsonObject.put("stype", isDirectBuy ? 1 : 0);
            jsonObject.put("ctype", courseType.getValue());
            jsonObject.put("channel", moduleType.getValue());


            // Only one price key is sent. Group buys, and products whose direct price is 0 or
            // below, send "price". Otherwise only "directprice" is sent: with a direct price of 30
            // and no group buy, "directprice" is 30 and "price" is left out.
            if (isGroupBuy || product.getDirectPrice() <= 0) {
                jsonObject.put("price", product.getPrice());
            } else {
                jsonObject.put("directprice", product.getDirectPrice());
            }

            jsonObject.put("duration", product.getDuration());
            // A product with price id 0 falls back to the default price id from the detail page.
            // For example, priceId 0 with defaultPrice 5 sends 5, while priceId 9 sends 9.
            jsonObject.put("priceid", product.getPriceId() == 0 ? defaultPrice : product.getPriceId());
            for (long couponId : couponIDs) {
                jsonArray.put(couponId);
            }

            // The coupon array is never sent empty. No coupon sends [0], and one coupon with id 12
            // sends [12].
            if (jsonArray.length() == 0) {
                jsonArray.put(0);
            }
            jsonObject.put("coupons", jsonArray);

            // Level, teacher and class are optional; each key is added only when its object is
            // given.
            if (level != null)
                jsonObject.put("clid", level.getLevelId());
            if (teacher != null) {
                jsonObject.put("tuid", teacher.getId());
            }

            if (classInfo != null) {
                jsonObject.put("classid", classInfo.getClassId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success and ordinary failures both go to the caller's callback. Result code 4 instead
        // shows an alert whose confirm button opens RechargeActivity, and the callback is not
        // called. activity is cast to Activity for that alert, so callers must pass an Activity.
        ApiClient.post("/ugc/curriculum/buy", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    callback.onTaskFinish(task);
                } else if (task.result.code == 4) {
                    SDAlertDlg.show(task.result.getErrorMsg(), (Activity) activity, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                RechargeActivity.open(activity);
                            }
                        }
                    }).setConfirmText(activity.getString(R.string.top_up)).setConfirmColor(R.color.main_green);
                } else {
                    callback.onTaskFinish(task);
                }
            }
        });
    }


    /**
     * Toggles a favourite. operType is sent as the boolean "action", together with the referring
     * order and the channel value of the module type.
     */
    public static void collectCurriculum(Context activity, long curriculumId, boolean operType, long refer, HomeModuleType type, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", curriculumId);
            jsonObject.put("action", operType);
            jsonObject.put("refer", refer);
            jsonObject.put("channel", type.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(activity, "/ugc/curriculum/collect", jsonObject, callback);
    }

    /**
     * Sets the curriculum's shut flag to operType and passes the raw task back to the caller.
     */
    public static void setCurriculumShut(Context activity, long curriculumId, boolean operType, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", curriculumId);
            jsonObject.put("shut", operType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(activity, "/ugc/curriculum/setshut", jsonObject, callback);
    }

    /**
     * Fetches the group-buy specification with request version 1; the caller reads the raw reply.
     */
    public static void getGroupSpec(Context activity, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(activity, "/ugc/curriculum/group/spec", jsonObject, callback);
    }

    /**
     * Pins a course to the top by its course id; course must not be null.
     */
    public static void topCurriculum(Context activity, Course course, HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", course.getCourseId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(activity, "/ugc/curriculum/top", jsonObject, callback);
    }

    /**
     * @param activity      页面
     * @param groupId       团id，为0时开团
     * @param productId     课程productId
     * @param product       当前选择的套餐
     * @param defaultPrice  详情的默认原价
     * @param classId       班级id，大于0时传递
     * @param couponIDs     选择的优惠券
     * @param callback      回调
     */
    private static void createOrAddGroupBuy(final Context activity, long groupId, final long productId, final Product product, final int defaultPrice, final long classId,
                                            final ArrayList<Long> couponIDs, final HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String uri = "";
        try {
            // A groupId of 0 selects the create endpoint, which sends the product id, the price id
            // (falling back to defaultPrice when the product's is 0) and, when positive, the class
            // id. Any other groupId joins through the add endpoint, which sends only "groupid" and
            // the coupons.
            if (groupId == 0) {
                uri = "/ugc/curriculum/group/buy/create";
                jsonObject.put("kid", productId);

                jsonObject.put("priceid", product.getPriceId() == 0 ? defaultPrice : product.getPriceId());
                if (classId > 0)
                    jsonObject.put("classid", classId);
            } else {
                uri = "/ugc/curriculum/group/buy/add";
                jsonObject.put("groupid", groupId);
            }
            for (long couponId : couponIDs) {
                jsonArray.put(couponId);
            }

            // As in buyCurriculum, an empty coupon list is sent as [0].
            if (jsonArray.length() == 0) {
                jsonArray.put(0);
            }
            jsonObject.put("coupons", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post(uri, jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Response handling matches buyCurriculum: code 4 opens the recharge alert and
                // skips the callback. Every other result, success or failure, goes to the
                // callback.
                if (task.result.success) {
                    callback.onTaskFinish(task);
                } else if (task.result.code == 4) {
                    SDAlertDlg.show(task.result.getErrorMsg(), (Activity) activity, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                RechargeActivity.open(activity);
                            }
                        }
                    }).setConfirmText(activity.getString(R.string.top_up)).setConfirmColor(R.color.main_green);
                } else {
                    callback.onTaskFinish(task);
                }
            }
        });
    }

    /**
     * Result contract for extendCurriculum; on success it carries the updated order parsed into a
     * ClassOrder.
     */
    public interface LessonCallback {
        void onLoaded(ClassOrder classOrder);

        void onFailure(String msg);
    }

    /**
     * Reached only through showExtendValidityDialog after the user confirms. The order id is sent
     * as "sid".
     */
    private static void extendCurriculum(final Context activity, long orderId, final LessonCallback callback) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/curriculum/extend", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // The order is read from "ent.info". When "info" is missing, or no callback
                    // was given, the call succeeds silently without notifying anyone.
                    JSONObject info = task.result.json.optJSONObject("ent").optJSONObject("info");
                    if (callback != null && info != null) {
                        ClassOrder classOrder = new ClassOrder().fromJson(info);
                        callback.onLoaded(classOrder);
                    }
                } else if (task.result.code == 4) {
                    SDAlertDlg.show(task.result.getErrorMsg(), (Activity) activity, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                RechargeActivity.open(activity);
                            }
                        }
                    }).setConfirmText(activity.getString(R.string.top_up)).setConfirmColor(R.color.main_green);
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Asks the user to confirm extending an order's validity; the validity value is formatted into
     * the prompt text. context is cast to Activity for the dialog, so it must be one.
     */
    public static void showExtendValidityDialog(Context context, final long orderId, int validity, final LessonCallback callback) {
        // A final copy of the context, captured by the listener so the extend request can run
        // after the user confirms.
        final Context activity = context;
        SDAlertDlg.showWithTitle(context.getString(R.string.my_lesson_title_extend_validity),
                context.getString(R.string.my_lesson_title_extend_validity_prompt, validity),
                (Activity) context, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirm) {
                        if (confirm) {
                            extendCurriculum(activity, orderId, callback);
                        }
                    }
                })
                .setConfirmColor(R.color.main_green)
                .setCancelColor(R.color.text_color_80)
                .setConfirmText(context.getString(R.string.buy_course_confirm));
    }

    /**
     * Publishes a new curriculum. Null title and description become empty strings, and both are
     * trimmed. The product's duration is sent both as the total "duration" and as
     * "lessonduration".
     */
    public static void addCurriculum(Activity activity, String title, String description, Product product, JSONArray mediaTown, MediaInfo cover,
                                     JSONArray extendPrices, JSONArray lessonDetails,
                                     int category, int subcategory,
                                     HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title == null ? "" : title.trim());
            jsonObject.put("text", description == null ? "" : description.trim());
            jsonObject.put("pictures", mediaTown);

            jsonObject.put("extprice", extendPrices);

            jsonObject.put("category2", category);

            // The cover is optional; without one, the "cover" key is left out.
            if (cover != null)
                jsonObject.put("cover", cover.toJson());
            jsonObject.put("subcategory2", subcategory);
            jsonObject.put("duration", product.getDuration());
            jsonObject.put("lessonduration", product.getDuration());
            jsonObject.put("maxbuycn", product.getMaxBuyCount());

            jsonObject.put("price", product.getPrice());
            // Passing lesson details marks the curriculum with ctype 2. When lessonDetails is
            // null, neither key is sent.
            if (lessonDetails != null) {
                jsonObject.put("lessondesc", lessonDetails);
                jsonObject.put("ctype", 2);
            }
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(activity, "/ugc/curriculum/add", jsonObject, callback);
    }

    /**
     * Edits an existing curriculum, identified by orderId ("kid"). The fields are the same as
     * addCurriculum, except that the per-lesson duration is derived from the lesson count.
     */
    public static void changeCurriculum(Activity activity, String title, String description, Product product, JSONArray mediaTown, MediaInfo cover,
                                        JSONArray extendPrices, boolean fixedDur, JSONArray lessonDetails,
                                        int category, int subcategory, long orderId,
                                        HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kid", orderId);
            jsonObject.put("title", title == null ? "" : title.trim());
            jsonObject.put("text", description == null ? "" : description.trim());
            jsonObject.put("pictures", mediaTown);
            jsonObject.put("duration", product.getDuration());
            jsonObject.put("price", product.getPrice());
            jsonObject.put("maxbuycn", product.getMaxBuyCount());

            jsonObject.put("extprice", extendPrices);

            jsonObject.put("category2", category);
            if (cover != null)
                jsonObject.put("cover", cover.toJson());
            jsonObject.put("subcategory2", subcategory);

            if (lessonDetails != null) {
                jsonObject.put("lessondesc", lessonDetails);
                // With fixedDur the whole duration is sent for each lesson; otherwise it is split
                // across the lessons. For example, 120 over 4 lessons gives 30, and an empty
                // lesson array divides by 1, giving 120.
                jsonObject.put("lessonduration", product.getDuration() / (fixedDur ? 1 : lessonDetails.length() > 0 ? lessonDetails.length() : 1));
                jsonObject.put("ctype", 2);
            }
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(activity, "/ugc/curriculum/change", jsonObject, callback);
    }
}
