/*
 * Requests the topic list through the JsonCache base, with an optional page limit. It collects the
 * ids from a topics array in the response so that containsTopic can check them.
 */
package cn.obvalia.talk.model.topic

import cn.obvalia.talk.net.JsonCache
import org.json.JSONObject

class TopicListRequest : JsonCache<Topic>() {
    /**
     * Ids are only ever appended, so they build up across responses and duplicates are kept.
     */
    private val topicIds = ArrayList<Long>()
    private var limit: Int = 0

    protected override fun getKey(): String = "/topic/gettopiclist"

    override fun parseItem(o: JSONObject): Topic {
        return parseTopic(o)
    }

    fun containsTopic(topicId: Long): Boolean {
        return topicIds.contains(topicId)
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    protected override fun putOffset(data: JSONObject?) {
        super.putOffset(data)
        // A limit of 0 or less sends no limit key.
        if (limit > 0 && data != null) {
            data!!.put("limit", limit)
        }
    }

    protected override fun parseExt(o: JSONObject?) {
        val topics = o?.optJSONArray("topics")
        if (topics != null) {
            for (i in 0 until topics.length()) {
                topicIds.add(topics.getLong(i))
            }
        }
    }

    protected fun parseTopic(o: JSONObject?): Topic {
        return Topic().parseFromJson(o)
    }
}
