/*
 * Shows one topic with its comment thread and lets the user comment on it or, outside the servicer
 * build, open the teacher list for it. start fetches the topic and passes it in the intent, and
 * initData reads it back and builds the comment paging model. initViews binds that model to the
 * list under a topic header view and refreshes it. List clicks post a kStartComment event over
 * EventBus, which onEventMainThread handles by opening the comment input. Submits, deletes and
 * audio uploads go through helper APIs whose callbacks update the model, which the activity
 * observes from registerListeners until onDestroy.
 */
package cn.obvalia.talk.ui.topic

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import de.greenrobot.event.EventBus
import cn.cydevex.EnumHolder
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.widget.LoadingDialog
import cn.cydevex.ui.widget.XCEditSheet
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.comment.Comment
import cn.obvalia.talk.comment.CommentListRequest
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.model.topic.Topic
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.comment.CommentAdapter
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.FormatUtils
import cn.obvalia.talk.ui.utils.api.AudioUploadApi
import cn.obvalia.talk.ui.utils.api.CommentHelper
import cn.obvalia.talk.ui.utils.api.topic.TopicApi
import cn.obvalia.talk.ui.widget.CommentView
import java.io.Serializable
import java.util.ArrayList

class TopicDetailActivity : BaseActivity(), DataSource.Observer, CommentView.CommentViewListener {

    private lateinit var commentList: QueryListView
    private lateinit var commentView: CommentView
    private lateinit var callGroup: View
    private lateinit var callText: TextView
    /**
     * Null until initData succeeds, so every use goes through ?. instead of lateinit.
     */
    private var commentsModel: CommentListRequest? = null
    /**
     * Set only in the submit success callback; onDataChanged clears it so a single added comment
     * triggers one scroll, not every later change.
     */
    private var shouldScroll = false
    private lateinit var headerHolder: TopicHeaderView
    private var topic: Topic? = null
    private val handler = Handler()

    override fun onDataChanged() {
        if (shouldScroll) {
            shouldScroll = false
            // Posted instead of run inline so the selection happens on a later main-loop turn,
            // after this change notification returns.
            handler.post(object : Runnable {
                override fun run() {
                    // Position 2 is the first row after the two non-comment rows the click
                    // handlers skip, so this shows the top comment.
                    commentList.refreshableView.setSelection(2)
                }
            })
        }
    }

    override fun onCommentDismissed() {

    }

    override fun getLayoutResId() = layoutId

    private val layoutId = R.layout.activity_topic_detail

    override fun getViews() {
        commentList = findViewById(R.id.qlComments) as QueryListView
        commentView = findViewById(R.id.cvComment) as CommentView
        callText = findViewById(R.id.tvCall) as TextView
        callGroup = findViewById(R.id.vgCall)
    }

    override fun initData(): Boolean {
        // The key must match the one start writes. A missing or non-Topic extra makes
        // initData fail.
        topic = intent.getSerializableExtra(extraKey()) as? Topic
        topic ?: return false

        // Requires topic to be set, because topicId throws on a null topic; the return above
        // guarantees that.
        commentsModel = CommentListRequest(Comment.CommentType.kTopic, topicId)
        return true
    }

    override fun initViews() {
        mNavBar!!.setRightTextColor(resources.getColor(R.color.text_color_clickable))


        // The servicer build shows the comment input permanently; other builds show the call
        // button and only swap to the input on a kStartComment event.
        if (BaseApplication.isServicerApp()) {
            callGroup.visibility = View.GONE
            commentView.visibility = View.VISIBLE
        } else {
            callGroup.visibility = View.VISIBLE
            commentView.visibility = View.GONE
        }

        // The price is stored in cents and formatted into the button label; a null price throws
        // here.
        callText.text = getString(R.string.topic_detail_call_btn, FormatUtils.formatCents(topic?.price!!))

        commentView.setAudioEnabled(false)
        commentView.setAddPhotoButtonImageDrawable(resources.getDrawable(R.drawable.selector_add_photo))

        headerHolder = TopicHeaderView(this)
        headerHolder.setTopic(topic)

        commentList.prepare()
        // The header is added before bind, so it sits above the comment rows and accounts for the
        // offset used by the click listeners.
        commentList.refreshableView.addHeaderView(headerHolder.headerView)
        val adapter = CommentAdapter(this, commentsModel)
        commentList.bind(commentsModel, adapter)
        // Starts the first page load; results reach onDataChanged through the observer added in
        // registerListeners.
        commentsModel?.refresh()
    }

    override fun needMonitorKeyboard(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addObserver from registerListeners.
        commentsModel?.removeObserver(this)
    }

    override fun onEventMainThread(event: EnumHolder) {
        if (event.enumValue == CommentAction.kStartComment) {

            // A non-null value is the comment being replied to; a null value opens the input for a
            // plain top-level comment.
            if (event.value != null) {
                commentView.setCurrentComment(event.value as Comment)
            }

            commentView.visibility = View.VISIBLE
            callGroup.visibility = View.GONE
            commentView.focusInput(this)
        } else {
            super.onEventMainThread(event)
        }
    }

    override fun onKeyboardStateChange(show: Boolean) {
        if (!show) {
            commentView.onKeyboardHidden()
        }

        if (!show) {
            commentView.onKeyboardHidden()
            // When the keyboard closes and the input is no longer shown, non-servicer builds fall
            // back to the call button.
            if (!commentView.isInputShown() && !BaseApplication.isServicerApp()) {
                commentView.visibility = View.GONE
                callGroup.visibility = View.VISIBLE
            }
        }
    }

    override fun onNavBarRightViewClick() {
        TopicListActivity.start(this)
    }

    override fun registerListeners() {
        commentsModel?.addObserver(this)

        commentView.setCommentViewListener(this)

        callGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                EventReporter.reportEvent(this@TopicDetailActivity, "Topic_Detail_Page", "点击底部呼叫按钮")
                TopicTeacherListActivity.launch(this@TopicDetailActivity, topic)
            }
        })

        commentList.refreshableView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Rows below 2 are not comments. Position 5, for example, maps to comment index 3.
                if (position >= 2) {
                    val holder = EnumHolder(CommentAction.kStartComment)
                    holder.setValue(commentsModel?.getItem(position - 2))
                    EventBus.getDefault().post(holder)
                }
            }
        })

        commentList.refreshableView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                // Returning false for header rows leaves the long press unconsumed.
                if (position < 2) {
                    return false
                }

                val comment = commentsModel?.getItem(position - 2)

                // Only the signed-in user's own comments get the delete sheet.
                if (comment?.userId == ServiceLocator.getHttpClient().getUserId()) {
                    val items = ArrayList<XCEditSheet.SheetItem>()
                    items.add(XCEditSheet.SheetItem(topicTypeValue(), getString(R.string.delete)))
                    XCEditSheet.show(this@TopicDetailActivity, null, items, object : XCEditSheet.EditSheetListener {
                        override fun onEditItemSelected(type: Int) {
                            // The sheet reports the id given to its item, so this matches the
                            // single delete entry built above.
                            if (topicTypeValue() == type) {
                                CommentHelper.deleteGeneralComment(Comment.CommentType.kTopic, topicId, comment!!.courseId,
                                        object : CommentHelper.ReplyDeleteCallback {
                                            override fun onSuccess() {
                                                // On success the comment is removed from the local
                                                // model, not reloaded from the server.
                                                commentsModel?.removeComment(comment)
                                            }

                                            override fun onError(msg: String) {
                                                ToastUtil.showLongToast(msg)
                                            }
                                        })
                            }
                        }
                    })
                }

                // Consumes the long press on every comment row, even when no sheet is shown, so it
                // does not also count as a click.
                return true
            }
        })
    }

    override fun onCommentSubmit(replyTo: Comment?,
                                    audioUrl: String?,
                                    audioLength: Int,
                                    text: String?,
                                    urls: ArrayList<String>?) {
        DisplayUtils.hideKeyboard(this)
        // Each callback below dismisses this dialog first, on both success and error.
        LoadingDialog.show(this)

        CommentHelper.addGeneralComment(Comment.CommentType.kTopic, topicId, replyTo, audioUrl, audioLength, text, object : CommentHelper.ReplyAddCallback {
            override fun onReplyAdded(newComment: Comment) {
                LoadingDialog.dismiss(this@TopicDetailActivity)

                // Set before addComment so the change notification it causes scrolls the list to
                // the newest comment.
                shouldScroll = true
                commentsModel?.addComment(newComment)
                commentView.clearInput()
            }

            override fun onError(msg: String) {
                LoadingDialog.dismiss(this@TopicDetailActivity)

                ToastUtil.showLongToast(msg)
            }
        })
    }

    override fun onAudioRecorded(filePath: String?) {
        // Only the uploaded URL is handed to the comment view; the audio is sent with the comment
        // when it is submitted.
        AudioUploadApi.uploadLiveAudio(filePath, object : AudioUploadApi.UploadCallback {
            override fun onSucceed(url: String) {
                commentView.setAudioUrl(url)
            }

            override fun onFailed(msg: String) {
                ToastUtil.showLongToast(msg)
            }
        })
    }

    /**
     * Valid only after initData has set topic, otherwise it throws.
     */
    private val topicId: Long
        get() = topic?.topicId!!

    companion object {
        private var topicKey = " topic"
        /**
         * Used as the id of the delete sheet item.
         */
        private val topicType = 1

        private fun extraKey() = topicKey

        private fun topicTypeValue() = topicType

        fun start(context: Context, topicId: Long) {
            // The topic is fetched before the activity exists, so initData always receives a full
            // Topic; on failure only a toast is shown and nothing is launched.
            TopicApi.fetchTopic(topicId, object : TopicApi.TopicCallback {
                override fun onTopicLoaded(topic: Topic) {
                    EventReporter.reportEvent(context, "Topic_Detail_Page", "页面进入")
                    val intent = Intent(context, TopicDetailActivity::class.java)
                    // Written under the same key initData reads back.
                    intent.putExtra(extraKey(), topic as Serializable)
                    context.startActivity(intent)
                }

                override fun onLoadFailed(msg: String) {
                    ToastUtil.showLongToast(msg)
                }
            })
        }
    }
}
