/*
 * Turns each teacher in a topic into a list row, reusing inflated views through a ViewHolder kept
 * in the view's tag. Each bind resets and then sets the avatar, the country flag, the medal, the
 * status, the verified badge and the remark name. It also rebinds the clicks. Tapping the avatar
 * opens the teacher's profile. Tapping the call button starts a call for this adapter's topic and
 * may report an event.
 */
package cn.obvalia.talk.ui.topic

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.BaseListAdapter
import cn.cydevex.ui.widget.PictureView
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.chat.TeacherInfo
import cn.obvalia.talk.model.topic.Topic
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.ProfileLauncher
import cn.obvalia.talk.ui.utils.api.CallHelper
import cn.obvalia.talk.ui.widget.StatusView

/**
 * The topic is kept only to pass to CallHelper.callTopic; it may be null and is passed on
 * unchanged.
 */
class TopicTeacherAdapter(context: Context?, dataSource: DataSource<out TeacherInfo>?,
                          private var topic: Topic?)
    : BaseListAdapter<TeacherInfo>(context, dataSource) {
    override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var convertView = convertView
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_topic_teacher, null)
            holder.pvAvatar = convertView.findViewById<View>(R.id.pvAvatar) as ImageView
            holder.pvFlag = convertView.findViewById<View>(R.id.pvFlag) as PictureView
            holder.pvMedal = convertView.findViewById<View>(R.id.pvMedal) as ImageView
            holder.pvCall = convertView.findViewById<View>(R.id.pvCall) as ImageView
            holder.vStatus = convertView.findViewById<View>(R.id.vStatus) as StatusView
            holder.tvNickname = convertView.findViewById<View>(R.id.tvNickname) as TextView
            holder.vgPalFishTeacher = convertView.findViewById(R.id.vgPalFishTeacher)
            convertView.tag = holder
            // The call button is hidden only when the view is first inflated. No later bind makes
            // it visible again, so reused rows in the servicer app keep it hidden.
            if (BaseApplication.isServicerApp()) {
                holder.pvCall.visibility = View.GONE
            }
        } else {
            holder = convertView.tag as ViewHolder
        }
        val teacher = getItem(position) as TeacherInfo
        ServiceLocator.getPushService().displayWithPlaceholder(teacher.avatarImage.url, holder.pvAvatar, R.mipmap.default_avatar)
        // The flag is hidden first so that a recycled row never shows the previous teacher's flag.
        // It becomes visible only when a cached country matches and has a non-null uri.
        holder.pvFlag.visibility = View.GONE
        if (!TextUtils.isEmpty(teacher.country)) {
            // The loop stops at the first country equal to the teacher's. If that country's uri is
            // null, the flag stays hidden.
            for (country in ServiceLocator.getCacheStore().countries) {
                if (country.country == teacher.country) {
                    if (null != country.uri) {
                        holder.pvFlag.visibility = View.VISIBLE
                        holder.pvFlag.setData(country.uri)
                    }
                    break
                }
            }
        }
        // These visibilities are set on every bind for the same reason: a reused row must not keep
        // the earlier teacher's medal or verified badge.
        holder.pvMedal.visibility = if (teacher.hasLevel()) View.VISIBLE else View.GONE
        holder.vStatus.setData(teacher.status)
        holder.vgPalFishTeacher.visibility = if (teacher.isVerified) View.VISIBLE else View.GONE
        holder.tvNickname.text = teacher.remarkName
        holder.pvAvatar.setOnClickListener { ProfileLauncher.launchProfileAsServicer(context, teacher) }
        holder.pvCall.setOnClickListener {
            // The cast throws ClassCastException unless the adapter was built with an Activity
            // context. The event is reported only after the call has been started.
            CallHelper.callTopic(context as Activity, teacher, topic)
            if (!TextUtils.isEmpty(emptyHint)) {
                EventReporter.reportEvent(context, emptyHint, loadingHint)
            }
        }
        return convertView
    }

    private class ViewHolder {
        lateinit var pvAvatar: ImageView
        lateinit var pvFlag: PictureView
        lateinit var pvMedal: ImageView
        lateinit var pvCall: ImageView
        lateinit var vStatus: StatusView
        lateinit var vgPalFishTeacher: View
        lateinit var tvNickname: TextView
    }
}
