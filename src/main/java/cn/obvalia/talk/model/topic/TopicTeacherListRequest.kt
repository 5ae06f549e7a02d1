/*
 * Requests the teachers of one topic, always sending the topic id and sometimes a limit. parseExt
 * fills two maps keyed by user id, one of members and one of their statuses. parseTeacher builds
 * each TeacherInfo from those maps, so the ext arrays must be parsed before the items for teachers
 * to carry member data.
 */
package cn.obvalia.talk.model.topic

import cn.obvalia.talk.chat.TeacherInfo
import cn.obvalia.talk.net.GroupMember
import cn.obvalia.talk.net.JsonCache
import cn.obvalia.talk.net.UserStatus
import org.json.JSONObject

class TopicTeacherListRequest(private val topicId: Long) : JsonCache<TeacherInfo>() {

    protected override fun getKey(): String = "/topic/gettopicteacherlist"
    private var limit: Long = 0
    /**
     * Both maps persist across responses, and a repeated id overwrites the earlier entry.
     */
    private val userMap = HashMap<Long, GroupMember?>()
    private val userViewMap = HashMap<Long, UserStatus>()

    fun setLimit(limit: Long) {
        this.limit = limit
    }

    protected override fun putOffset(data: JSONObject) {
        super.putOffset(data)
        data!!.put("topicid", topicId)
        if (limit > 0) {
            data!!.put("limit", limit)
        }
    }

    override fun parseItem(o: JSONObject): TeacherInfo {
        return parseTeacher(o)
    }

    protected override fun parseExt(o: JSONObject?) {
        val users = o?.optJSONArray("users")
        if (users != null && users!!.length() > 0) {
            for (i in 0 until users!!.length()) {
                val member = GroupMember().fromJson(users!!.optJSONObject(i))
                userMap[member.id] = member
            }
        }
        val userViews = o?.optJSONArray("userviews")
        if (userViews != null && userViews!!.length() > 0) {
            for (i in 0 until userViews!!.length()) {
                val userStatus = UserStatus().fromJson(userViews!!.optJSONObject(i))
                userViewMap[userStatus.uid] = userStatus
            }
        }
    }

    /**
     * Example: an item with uid 7 becomes TeacherInfo(member 7) with whatever status is mapped for
     * 7, possibly null. An unknown uid yields an empty TeacherInfo, never null.
     */
    protected fun parseTeacher(o: JSONObject): TeacherInfo {
        val member = userMap[o.optLong("uid")]
        val teacher: TeacherInfo
        if (member != null) {
            teacher = TeacherInfo(member)
            teacher.setUserStatus(userViewMap[teacher.id])
        } else {
            teacher = TeacherInfo()
        }

        return teacher
    }
}
