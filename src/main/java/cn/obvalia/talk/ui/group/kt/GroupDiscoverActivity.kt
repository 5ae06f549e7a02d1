/*
 * Shows a pull-to-refresh list of hot groups, loaded through a GroupMemberRequest on
 * "/im/group/hot" and shown by a SearchGroupAdapter. Two list headers sit above the rows: a search
 * bar that opens SearchGroupActivity, and a plain "recommend groups" label. BaseActivity drives
 * setup, and initViews depends on getViews having run first, because it reads the lateinit
 * recommendGroupsView. The nav bar's right button opens group creation. Entry through start
 * reports analytics events.
 */
package cn.obvalia.talk.ui.group.kt

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.TextView

import cn.cydevex.ui.widget.queryview.QueryListView
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.chat.group.GroupMemberRequest
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.group.GroupCreateActivity
import cn.obvalia.talk.ui.search.SearchGroupActivity
import cn.obvalia.talk.ui.search.SearchGroupAdapter
import cn.obvalia.talk.ui.utils.EventReporter

class GroupDiscoverActivity : BaseActivity() {

    /**
     * Assigned in getViews; any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var recommendGroupsView: QueryListView

    private var hotGroupRequest: GroupMemberRequest? = null
    private var searchAdapter: SearchGroupAdapter? = null

    override fun getViews() {
        recommendGroupsView = findViewById(R.id.qvRecommendGroups)
    }

    /**
     * Built in code rather than inflated. It gets AbsListView.LayoutParams because it is added as
     * a ListView header: full width, height wrapping the 14dp text, with 15dp padding on the left
     * and right only.
     */
    private fun createRecommendHeader(): TextView {
        val headerView = TextView(this)

        val layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT)
        val padding = DisplayUtils.dpToPx(15f, this)
        headerView.layoutParams = layoutParams
        headerView.setTextColor(resources.getColor(R.color.text_color_92))
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        headerView.setPadding(padding, 0, padding, 0)
        headerView.setBackgroundColor(resources.getColor(R.color.white))
        headerView.text = getString(R.string.recommend_groups)

        return headerView
    }

    private fun createSearchHeader(): View {
        val layoutInflater = LayoutInflater.from(this)
        // Inflated with a null parent, so the layout's root params are dropped; they are set again
        // below as full width and 48dp high.
        val searchHeaderView = layoutInflater.inflate(R.layout.view_search_title, null)
        val title = searchHeaderView.findViewById(R.id.searchViewTitle) as TextView
        title.setText(R.string.im_group_search_hint)
        searchHeaderView.setOnClickListener { }
        searchHeaderView.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48f, this))
        searchHeaderView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SearchGroupActivity.start(this@GroupDiscoverActivity)
            }
        })
        return searchHeaderView
    }

    override fun initData(): Boolean {
        return true
    }

    override fun initViews() {
        // The order of these two calls sets the on-screen order: the search bar first, then the
        // recommend label, then the rows.
        recommendGroupsView.refreshableView.addHeaderView(createSearchHeader())
        recommendGroupsView.refreshableView.addHeaderView(createRecommendHeader())
        hotGroupRequest = GroupMemberRequest("/im/group/hot")
        // The same request object goes to both the adapter and the list view, so both work on one
        // data source.
        searchAdapter = SearchGroupAdapter(this, hotGroupRequest)
        searchAdapter?.setHints("message_tab", "热门群组-点击")
        recommendGroupsView.bind(hotGroupRequest, searchAdapter)
        // Starts the first load; until it returns, the list shows only the two headers.
        recommendGroupsView.refresh()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_group_discover
    }

    /**
     * Nothing is registered here; the search header's click listener is set when that header is
     * built.
     */
    override fun registerListeners() {

    }

    /**
     * The event is reported before the create screen is launched.
     */
    override fun onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "message_tab","点击创建群")
        GroupCreateActivity.start(this)
    }

    companion object {

        /**
         * Reports page entry, launches the activity, then reports a second event whose key depends
         * on which app variant is running.
         */
        fun start(context: Context) {
            EventReporter.reportEvent(context, "message_tab","发现群组-页面进入")
            val intent = Intent(context, GroupDiscoverActivity::class.java)
            context.startActivity(intent)
            // In the servicer app the key is "group_servicer", otherwise "group_customer"; this
            // event is reported against the application instance rather than the caller's context.
            val eventKey: String
            if (BaseApplication.isServicerApp()) {
                eventKey = "group_servicer"
            } else {
                eventKey = "group_customer"
            }
            EventReporter.reportEvent(BaseApplication.getInstance(), eventKey, "群搜索界面进入")
        }
    }

}
