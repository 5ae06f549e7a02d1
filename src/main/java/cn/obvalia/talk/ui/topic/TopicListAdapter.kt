/*
 * Turns each topic in the data source into a list row. A row view is inflated once, and its child
 * views are cached in a ViewHolder stored as the view's tag. Recycled rows reuse that holder and
 * skip the lookups. Every bind then fills in the member count, a two-line name with the English
 * title at a 14dp size, and the preview image, and sets a click that opens the topic's detail
 * screen. The joined badge appears only in the servicer app, and only when the data source is a
 * TopicListRequest that contains the topic.
 */
package cn.obvalia.talk.ui.topic

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.BaseListAdapter
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.model.topic.Topic
import cn.obvalia.talk.model.topic.TopicListRequest
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.text.SpanUtils

class TopicListAdapter(context: Context?, dataSource: DataSource<out Topic>?) : BaseListAdapter<Topic>(context, dataSource) {
    override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: ViewHolder
        var convertView = convertView
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_topic_list, null)
            holder.imvPreface = convertView.findViewById<View>(R.id.imvPreface) as ImageView
            holder.tvJoined = convertView.findViewById<View>(R.id.tvJoined) as TextView
            holder.tvTopicName = convertView.findViewById<View>(R.id.tvTopicName) as TextView
            holder.tvTopicMembers = convertView.findViewById<View>(R.id.tvTopicMembers) as TextView
            holder.itemRootView = convertView.findViewById(R.id.itemRootView)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val topic = getItem(position) as Topic
        holder.tvTopicMembers.text = context.getString(R.string.topic_detail_member, topic.users)
        // The `!!` throws NullPointerException for a topic with no English title.
        val nameEn = topic.titleEn!!
        val name = topic.titleCn + "\n" + nameEn
        // The English title's start and length let SpanUtils size only that part. For example,
        // titleCn "AB" and titleEn "Cats" give "AB\nCats", so the start is 3 and the length is 4.
        val nameEnStart = name.indexOf(nameEn)
        holder.tvTopicName.text = SpanUtils.setSize(nameEnStart, nameEn.length, name, DisplayUtils.dip2px(14f, context))
        ServiceLocator.getPushService().display(topic.image?.originUrl, holder.imvPreface)
        // The listener is replaced on every bind so that a recycled row opens its current topic,
        // not the one it showed before.
        holder.itemRootView.setOnClickListener {
            if (!TextUtils.isEmpty(emptyHint)) {
                EventReporter.reportEvent(context, emptyHint, loadingHint)
            }
            TopicDetailActivity.start(context, topic.topicId)
        }
        // Both branches set the badge's visibility because a reused view may still carry the
        // previous row's state.
        if (BaseApplication.isServicerApp() && dataSource is TopicListRequest) {
            if ((dataSource as TopicListRequest).containsTopic(topic.topicId)) {
                holder.tvJoined.visibility = View.VISIBLE
                return convertView
            }
        }
        holder.tvJoined.visibility = View.GONE
        return convertView
    }

    private class ViewHolder {
        lateinit var imvPreface: ImageView
        lateinit var tvJoined: TextView
        lateinit var tvTopicName: TextView
        lateinit var tvTopicMembers: TextView
        lateinit var itemRootView: View
    }
}
