/*
 * Builds the header view of a topic detail screen and fills it when setTopic is called. The
 * constructor inflates the layout, binds child views and attaches listeners, so setTopic must come
 * after construction. setTopic loads a short teacher grid, the preface image, the member count, a
 * two-line title and the introduction text. For the introduction, showSign makes both a short and
 * a full text view visible. A pre-draw listener then measures them, keeps only the short one and
 * decides whether a "view all" link appears. Click listeners switch between the two views.
 */
package cn.obvalia.talk.ui.topic

import de.greenrobot.event.EventBus
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.EnumHolder
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.model.topic.Topic
import cn.obvalia.talk.model.topic.TopicTeacherListRequest
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.text.SpanUtils

class TopicHeaderView(context: Context) {

    /**
     * Root of the inflated layout, set once in init; its tag points back to this object.
     */
    var headerView: View? = null
        private set

    private lateinit var prefaceView: ImageView
    private lateinit var topicNameView: TextView
    private lateinit var memberCountView: TextView
    private lateinit var moreTeachersView: TextView
    private lateinit var writeCommentView: TextView
    private lateinit var signLayout: View
    private lateinit var signView: TextView
    private lateinit var moreView: TextView
    private lateinit var signLongView: TextView
    private lateinit var teachersGrid: GridView
    private lateinit var discussionLayout: ViewGroup



    /**
     * True from showSign until the user expands the text; while true, each pre-draw measures and
     * collapses the introduction again.
     */
    private var signExpanded: Boolean = false
    /**
     * Set by the pre-draw check; tapping the short text expands it only when this is true.
     */
    private var canExpand: Boolean = false
    private var topic: Topic? = null

    private var teacherListModel: TopicTeacherListRequest? = null
    private var adapter: TopicTeacherAdapter? = null
    private lateinit var context: Context
    init {
        this.context = context
        // Inflated with a null parent, so the root's own layout params are not applied at this
        // point.
        headerView = LayoutInflater.from(context).inflate(AppResources.layout.view_header_topic_detail, null)
        // Lets code holding only the view get back to this object through its tag.
        headerView?.tag = this
        // Views must be bound before listeners are attached, since bindListeners reads the
        // lateinit fields.
        bindViews()
        initEmpty()
        bindListeners()
    }

    /**
     * Both views get the same text and stay visible so the next pre-draw can measure both heights.
     */
    private fun showSign(sign: String?) {
        signExpanded = true
        signView.visibility = View.VISIBLE
        signLongView.visibility = View.VISIBLE
        signLongView.text = sign
        signView.text = sign
    }

    private fun bindViews() {
        prefaceView = headerView?.findViewById(AppResources.id.imvPreface) as ImageView
        topicNameView = headerView?.findViewById(AppResources.id.tvTopicName) as TextView
        memberCountView = headerView?.findViewById(AppResources.id.tvTopicMember) as TextView
        moreTeachersView = headerView?.findViewById(AppResources.id.tvMoreTeachers) as TextView
        writeCommentView = headerView?.findViewById(AppResources.id.tvWriteComment) as TextView
        // Taken as a plain View, so only the non-null assertion is needed and no cast.
        signLayout = headerView?.findViewById(AppResources.id.vgSign)!!
        signView = headerView?.findViewById(AppResources.id.tvSign) as TextView
        moreView = headerView?.findViewById(AppResources.id.tvMore) as TextView
        signLongView = headerView?.findViewById(AppResources.id.tvSignLong) as TextView
        teachersGrid = headerView?.findViewById(AppResources.id.gvTeachers) as GridView
        discussionLayout = headerView?.findViewById(AppResources.id.vgDiscussion) as ViewGroup

    }

    private fun bindListeners() {
        moreTeachersView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                EventReporter.reportEvent(context, "Topic_Detail_Page", "点击更多老师")
                TopicTeacherListActivity.Launcher.launch(context, topic)
            }
        })

        writeCommentView.setOnClickListener(StartCommentListener)

        // Runs before every draw of the sign layout's tree but acts only while signExpanded is
        // true; returning true never cancels the draw.
        signLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (signExpanded) {
                    // Example: full text 120 px tall, short text 40 px, text size 42 px; the 80 px
                    // gap is at least 42, so the link is shown.
                    val height = signLongView.measuredHeight
                    val signViewHeight = signView.measuredHeight

                    // Heights were read while both views were visible; only now is the full view
                    // hidden.
                    signLongView.visibility = View.GONE
                    signView.visibility = View.VISIBLE

                    // Offer "view all" only when the full text is at least one line taller than the short one
                    if (height - signViewHeight >= signView.textSize) {
                        moreView.visibility = View.VISIBLE
                        moreView.text = context.getString(AppResources.string.view_all)
                        canExpand = true
                    } else {
                        moreView.visibility = View.GONE
                        canExpand = false
                    }
                }
                return true
            }
        })

        moreView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing signExpanded stops the pre-draw check from collapsing the text again on
                // the next frame.
                signExpanded = false
                signLongView.visibility = View.VISIBLE
                signView.visibility = View.GONE
                moreView.visibility = View.GONE
            }
        })

        signView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (canExpand) {
                    signExpanded = false
                    signView.visibility = View.GONE
                    signLongView.visibility = View.VISIBLE
                    moreView.visibility = View.GONE
                }
            }
        })

        signLongView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Collapses again without re-measuring, since signExpanded stays false; canExpand
                // keeps its last value.
                signView.visibility = View.VISIBLE
                signLongView.visibility = View.GONE
                moreView.visibility = View.VISIBLE
                moreView.text = context.getString(AppResources.string.view_all)
            }
        })
    }


    private fun initEmpty() {

    }

    /**
     * A singleton with no reference to this header. It only posts the kStartComment event through
     * EventBus.
     */
    private object StartCommentListener: View.OnClickListener {
        override fun onClick(v: View?) {
            EventBus.getDefault().post(EnumHolder(CommentAction.kStartComment))
        }
    }


    fun setTopic(topic: Topic?) {
        // Stores the field, then shadows it with a local val so the null check below smart-casts.
        this@TopicHeaderView.topic = topic
        val topic = this.topic
        if (topic != null) {
            teacherListModel = TopicTeacherListRequest(topic.topicId)
            // The header asks for a limit of 3 teachers; the full list activity builds the same
            // request with no limit set.
            teacherListModel?.setLimit(3)
            adapter = TopicTeacherAdapter(context, teacherListModel!!, topic)
            adapter?.setHints("Topic_Detail_Page", "详情页点击老师呼叫")
            teachersGrid.setAdapter(adapter)
            // Loading starts only after the adapter is attached to the grid.
            teacherListModel?.refresh()

            ServiceLocator.getPushService().display(topic.image?.originUrl, prefaceView)
            memberCountView.text = context.getString(AppResources.string.topic_detail_member, topic.users)
            // Example: titleCn "AB" and titleEn "Cd" give "AB\nCd"; indexOf returns 3 and the
            // length is 2, so characters 3 and 4 get the 14 dp size. titleEn must be non-null
            // here, or the !! throws.
            val titleString = topic.titleCn + "\n" + topic.titleEn
            val startIndex = titleString.indexOf(topic.titleEn!!)
            val titleEnLength = topic.titleEn!!.length

            topicNameView.text = SpanUtils.setSize(startIndex, titleEnLength, titleString, DisplayUtils.dpToPx(14f, context))

            // Sets signExpanded, so the next pre-draw runs the measuring check.
            showSign(topic.introduction)
        }
    }
}
