/*
 * Carries a course id and a course type; the init block replaces the kOrdinaryClass default with
 * the constructor's type.
 */
package cn.obvalia.talk.ui.course.classroom

import cn.obvalia.talk.course.CourseType

class ClassroomParams(val courseId: Long,
                      mCourseType: CourseType) {
    var courseType: CourseType = CourseType.kOrdinaryClass
        private set

    init {
        courseType = mCourseType
    }

}
