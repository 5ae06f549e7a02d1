/*
 * Holds one lesson's ids parsed from JSON, plus a course and a teacher that callers attach
 * afterward. The teacher getter looks up teaId in a map that setTeacher fills, so it returns null
 * until a teacher with that id has been set.
 */
package cn.obvalia.talk.course

import cn.obvalia.talk.chat.TeacherInfo
import org.json.JSONObject
import java.io.Serializable

class LessonInfo : Serializable {
    var lessonId: Long = 0
      private set
    var stamp: Long = 0
      private set
    var kid: Long = 0
      private set
    var teaId: Long = 0
      private set
    /**
     * Keyed by teacher id; a later setTeacher call with the same id replaces the earlier entry.
     */
    private var teacherMap: HashMap<Long, TeacherInfo> = HashMap()
    private var mCourse: Course? = null

    val course: Course?
        get() = mCourse

    val teacher: TeacherInfo?
        get() = teacherMap!![teaId]

    /**
     * A null object leaves every id unchanged, and missing keys read as 0 through optLong.
     */
    fun parseFromJson(`object`: JSONObject?): LessonInfo {
        if (`object` != null) {
            lessonId = `object`!!.optLong("lessonid")
            stamp = `object`!!.optLong("stamp")
            kid = `object`!!.optLong("kid")
            teaId = `object`!!.optLong("teaid")
        }
        return this
    }

    fun setCourse(course: Course) {
        mCourse = course
    }

    fun setTeacher(teacherInfo: TeacherInfo?) {
        if (teacherInfo != null) {
            if (teacherMap == null) {
                teacherMap = HashMap<Long, TeacherInfo>()
            } else if (teacherMap!!.containsKey(teacherInfo!!.id)) {
                teacherMap!!.remove(teacherInfo!!.id)
            }
            teacherMap!![teacherInfo!!.id] = teacherInfo
        }
    }
}
