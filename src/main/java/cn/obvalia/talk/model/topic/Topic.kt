/*
 * Describes one topic parsed from JSON. It exposes a title chosen by display language and a
 * reduced JSON form for writing back out. Each parseFromJson call overwrites every parsed field
 * and returns the same instance, so calls can be chained.
 */
package cn.obvalia.talk.model.topic

import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.image.MediaInfo
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class Topic : Serializable {
    var price: Long = 0
        private set
    var titleEn: String? = null
        private set
    var titleCn: String? = null
        private set
    var topicId: Long = 0
        private set
    var introduction: String? = null
        private set
    private var topicType: String? = null
    private val pictures = ArrayList<MediaInfo>()
    var users: Int = 0
        private set
    var image: MediaInfo? = null
        private set
    var image2: MediaInfo? = null
        private set

    /**
     * Picks titleCn when the display is Chinese and titleEn otherwise, with no fallback to the
     * other title.
     */
    val localizedTitle: String?
        get() = if (DisplayUtils.isChinese()) titleCn else titleEn

    /**
     * With a null object, numeric fields become 0 and string fields become null. With an object
     * present, optString returns a default string rather than null for missing keys.
     */
    fun parseFromJson(`object`: JSONObject?): Topic {
        topicId = `object`?.optLong("topicid") ?: 0
        titleCn = `object`?.optString("titlecn")
        titleEn = `object`?.optString("titleen")
        introduction = `object`?.optString("introduction")
        topicType = `object`?.optString("topictype")
        users = `object`?.optInt("users") ?: 0
        price = `object`?.optLong("price") ?: 0

        image = MediaInfo().fromJson(`object`?.optJSONObject("image"))
        image2 = MediaInfo().fromJson(`object`?.optJSONObject("image2"))

        return this
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("topicid", topicId)
        jsonObject.put("titlecn", titleCn)
        jsonObject.put("titleen", titleEn)
        return jsonObject
    }
}
