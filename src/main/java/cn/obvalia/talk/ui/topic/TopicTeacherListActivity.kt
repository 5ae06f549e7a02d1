/*
 * Shows the teachers of one topic in a three-column refreshable grid. Launcher.launch passes the
 * topic as a serializable extra. initData reads it back and rejects a missing topic or a topicId
 * of 0. initViews relies on that check: it builds the request and adapter, attaches them to the
 * grid and starts loading.
 */
package cn.obvalia.talk.ui.topic

import android.content.Context
import android.content.Intent
import cn.cydevex.ui.widget.queryview.QueryGridView
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.model.topic.Topic
import cn.obvalia.talk.model.topic.TopicTeacherListRequest
import cn.obvalia.talk.ui.base.BaseActivity

class TopicTeacherListActivity: BaseActivity() {

    private var topic: Topic? = null

    private val layoutResId = AppResources.layout.activity_topic_teacher_list
    private lateinit var teacherGrid: QueryGridView
    private lateinit var teacherListModel: TopicTeacherListRequest
    private var adapter: TopicTeacherAdapter? = null

    override fun getLayoutResId(): Int {
        return layoutResId
    }

    override fun getViews() {
        teacherGrid = findViewById(AppResources.id.qvTeachers) as QueryGridView
    }

    override fun initData(): Boolean {
        // as? yields null when the extra is absent or not a Topic.
        topic = intent.getSerializableExtra(extraKey) as? Topic
        return !(topic == null || topic?.topicId == 0L)
    }

    override fun initViews() {
        val gridView = teacherGrid.getRefreshableView()
        gridView.setNumColumns(3)
        teacherListModel = TopicTeacherListRequest(topic!!.topicId)
        adapter = TopicTeacherAdapter(this, teacherListModel, topic)
        adapter?.setHints("Topic_Detail_Page", "更多老师列表页点击呼叫")
        // The same request object goes both to the adapter and to the grid's loader.
        teacherGrid.setLoaderAdapter(teacherListModel, adapter)
        teacherGrid.refresh()
    }

    override fun registerListeners() {

    }

    companion object Launcher {
        private var extraKey: String = "topic"

        fun launch(context: Context, topic: Topic?) {
            val intent = Intent(context, TopicTeacherListActivity::class.java)
            // A null topic is still put, and initData then rejects it.
            intent.putExtra(extraKey, topic)
            context.startActivity(intent)
        }

    }
}
