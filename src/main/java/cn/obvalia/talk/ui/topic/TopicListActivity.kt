/*
 * Shows a paged list of topics. initData creates the request model, initViews binds it to the list
 * through an adapter given analytics hints and starts the first load, and start reports a
 * page-entry event before launching.
 */
package cn.obvalia.talk.ui.topic

import android.content.Context
import android.content.Intent
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.obvalia.talk.R
import cn.obvalia.talk.model.topic.TopicListRequest
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.EventReporter

class TopicListActivity : BaseActivity() {

    private var topicModel: TopicListRequest? = null
    private var topicList: QueryListView? = null

    override fun getLayoutResId(): Int {
        return layoutId
    }

    private val layoutId = R.layout.activity_topic_list

    override fun getViews() {
        topicList = findViewById(R.id.qvTopics) as QueryListView
    }

    override fun initData(): Boolean {
        topicModel = TopicListRequest()
        return true
    }

    override fun initViews() {
        val adapter = TopicListAdapter(this, topicModel)
        // These labels are passed to the adapter for reporting topic clicks.
        adapter.setHints("Topic_List_Page","点击话题")
        topicList?.bind(topicModel, adapter)
        // Triggers the first load; the view is nullable, so this is skipped if getViews did not
        // find it.
        topicList?.refresh()
    }

    override fun registerListeners() {

    }

    companion object {
        fun start(context: Context) {
            EventReporter.reportEvent(context,"Topic_List_Page","页面进入")
            context.startActivity(Intent(context, TopicListActivity::class.java))
        }
    }
}
