/*
 * Models one course purchase order parsed from a server JSON object by fromJson, with hour,
 * section and expiry figures derived from the raw minute, count and second fields. Linked objects
 * (course, class, buyer info, schedule, level) are not in the JSON and are attached afterwards
 * through setters. needsConfirm combines the attached course with the parsed level and service
 * type, so setCourse must be called before it can return true. toJson writes back only part of the
 * parsed state.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.chat.ServicerStatus;

public class ClassOrder implements Serializable {
    public enum OrderStatus {
        kUnclosed(0),
        kClosed(1),
        kRefunded(2),
        kExpired(3);

        OrderStatus(int value) {
            mValue = value;
        }

        int mValue;

        /**
         * Unknown codes fall back to kUnclosed, which is also what a missing "finflag" (read as 0)
         * yields.
         */
        public static OrderStatus fromValue(int value) {
            for (OrderStatus status : OrderStatus.values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return kUnclosed;
        }
    }

    public ClassOrder(){}

    /**
     * Builds an order with no order id, so isValid is false until fromJson reads a non-zero "sid".
     */
    public ClassOrder(long courseId, CourseType type){
        mCourseId = courseId;
        mType = type;
    }

    public long getFinishTime(){
        return mFinishTime;
    }

    /**
     * Unlike most parsers here, a null object returns null instead of this, so callers must check
     * the result. An unknown "ctype" becomes kOrdinary through CourseType.fromValue.
     */
    public ClassOrder fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mOrderId = jsonObject.optLong("sid");
            mUserId = jsonObject.optLong("uid");
            mBuyerId = jsonObject.optLong("buyer");
            mCourseId = jsonObject.optLong("kid");
            mDuration = jsonObject.optInt("duration");
            mPrice = jsonObject.optInt("price");
            mLeftMinutes = jsonObject.optInt("left");
            mConsumed = jsonObject.optInt("consum");
            mChargeType = jsonObject.optInt("ct");
            mFinFlag = jsonObject.optInt("finflag");
            mFinishTime = jsonObject.optLong("finstamp");
            mExpireSeconds = jsonObject.optLong("expire");
            mLevelId = jsonObject.optLong("clid");
            mType = CourseType.fromValue(jsonObject.optInt("ctype"));
            mServiceType = jsonObject.optInt("stype");
            mClassId = jsonObject.optLong("classid");
            mSectionCount = jsonObject.optInt("sectioncn");
            mLeftSectionCount = jsonObject.optInt("leftsectioncn");
        } else {
            return null;
        }

        return this;
    }

    /**
     * Writes mServicerStatus, the value getService maps, not the "stype" value read by fromJson.
     */
    public void setServiceType(int serviceType) {
        mServicerStatus = serviceType;
    }

    public void setLevelId(long levelId) {
        mLevelId = levelId;
    }

    public void setSchedule(Lesson schedule) {
        mSchedule = schedule;
    }

    public void setUserInfo(GroupMember userInfo) {
        mUserinfo = userInfo;
    }

    public void setCourse(Course course) {
        mCourse = course;
    }

    public void setCourseClass(CourseClass courseClass) {
        mCourseClass = courseClass;
    }

    public long getLevelId() {
        return mLevelId;
    }

    /**
     * No lower bound is applied: with 30 minutes left, deducting 45 leaves -15.
     */
    public void deductLeftMinutes(int courseLen) {
        mLeftMinutes -= courseLen;
    }

    /**
     * True only when a course is attached, it has at least one level, no level has been chosen yet
     * (id 0) and the service type is not 1. Example: course with 3 levels, "clid" 0, "stype" 2
     * gives true; "stype" 1 gives false.
     */
    public boolean needsConfirm() {
        return getCourse() != null && getCourse().getLevels().size() != 0 && getLevelId() == 0 && mServiceType != 1;
    }

    public CourseType getCourseType() {
        return mType;
    }

    public int getServiceTypeId() {
        return mServiceType;
    }

    public boolean isValid() {
        return mOrderId != 0;
    }

    /**
     * Writes eleven of the parsed keys; "finflag", "finstamp", "expire", "ctype", "classid" and
     * the section counts are omitted, so parsing this output yields order status kUnclosed and
     * type kOrdinary. A JSONException is only printed, and the partly filled object is still
     * returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", mOrderId);
            jsonObject.put("uid", mUserId);
            jsonObject.put("buyer", mBuyerId);
            jsonObject.put("kid", mCourseId);
            jsonObject.put("duration", mDuration);
            jsonObject.put("price", mPrice);
            jsonObject.put("left", mLeftMinutes);
            jsonObject.put("consum", mConsumed);
            jsonObject.put("ct", mChargeType);
            jsonObject.put("clid", mLevelId);
            jsonObject.put("stype", mServiceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public Course getCourse() {
        return mCourse;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public long getClassId(){
        return mClassId;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getBuyerId() {
        return mBuyerId;
    }

    public long getCourseId() {
        return mCourseId;
    }

    /**
     * Integer division drops leftover minutes: 90 minutes gives 1 hour.
     */
    public int getDurationHours() {
        return mDuration / 60;
    }

    public int getLeftHours() {
        return mLeftMinutes / 60;
    }

    public int getLeftMinutes() {
        return mLeftMinutes;
    }

    /**
     * Minutes used are duration minus minutes left, then truncated: 300 and 130 give 170 minutes,
     * so 2 hours.
     */
    public int getUsedHours() {
        return (mDuration - mLeftMinutes) / 60;
    }

    public int getChargeType() {
        return mChargeType;
    }

    public ServicerStatus getService() {
        return ServicerStatus.fromValue(mServicerStatus);
    }

    public CourseClass getCourseClass() {
        return mCourseClass;
    }

    public GroupMember getUserInfo() {
        return mUserinfo;
    }

    /**
     * Converts the "expire" seconds to milliseconds: 1500 seconds gives 1,500,000.
     */
    public long getExpireMillis() {
        return mExpireSeconds * 1000;
    }

    public OrderStatus getOrderStatus(){
        return OrderStatus.fromValue(mFinFlag);
    }

    public int getSectionCount() {
        return mSectionCount;
    }

    public int getLeftSectionCount() {
        return mLeftSectionCount;
    }

    /**
     * Sections used: "sectioncn" 10 and "leftsectioncn" 4 give 6.
     */
    public int getUsedSections() {
        return mSectionCount - mLeftSectionCount;
    }

    /**
     * 订单编号
     */
    private long mOrderId;

    /**
     * 服务人ID
     */
    private long mUserId;

    /**
     * 购买人ID
     */
    private long mBuyerId;

    /**
     * 购买的课程ID
     */
    private long mCourseId;

    /**
     * 总时长，单位：分钟
     */
    private int mDuration;

    /**
     * 总价
     */
    private int mPrice;

    /**
     * 剩余时长，单位：分钟
     */
    private int mLeftMinutes;

    /**
     * 已经扣除的时长，单位：分钟
     */
    private int mConsumed;

    /**
     * Read from "ct" and echoed unchanged by toJson; the shown code gives its values no meaning.
     */
    private int mChargeType;

    /**
     * 课程类别
     */
    private CourseType mType;

    private Lesson mSchedule;

    private Course mCourse;

    /**
     * 购买人信息
     */
    private GroupMember mUserinfo;

    /**
     * 年龄段
     */
    private long mLevelId;

    /**
     * Set only through setServiceType and read only by getService; fromJson never touches it.
     */
    private int mServicerStatus;
    /**
     * Raw completion flag that getOrderStatus maps to an OrderStatus.
     */
    private int mFinFlag;
    private long mFinishTime;
    private long mExpireSeconds;

    /**
     * Parsed from "stype"; a value of 1 exempts the order from needsConfirm.
     */
    private int mServiceType;

    private CourseClass mCourseClass;
    private long mClassId;

    private int mSectionCount;
    private int mLeftSectionCount;
}
