/*
 * Declares seven course event constants for callers to pass and compare.
 */
package cn.obvalia.talk.ui.course;

public enum CourseEvent {
    kEventBuyLesson,
    kEventChangeExtendPrice,
    kEventStartPrepare,
    KUpdateCourseWareUrl,
    kEventSelectCoupon,
    kEventLevelUpdate,
    kEventRefundLesson,
}
