/*
 * Lists orders for one filter type, read from the fragment arguments, in a QueryListView backed by
 * MyOrderList. A prompt view toggles with the list's count. Tapping a tag in a row shows the voice
 * player and stores the tag in the companion. If the view is rebuilt while VoicePlayer still holds
 * that same uri, the player is shown again. Between onViewCreated and onDestroyView the fragment
 * is registered on EventBus for delete and commit events. Instances should come from newInstance
 * so the filter argument exists.
 */
package cn.obvalia.talk.ui.my.order.kt

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.cydevex.EnumHolder
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.account.MyOrderList
import cn.obvalia.talk.model.order.LessonOrder as Order
import cn.obvalia.talk.ui.my.order.OrderListAdapter
import cn.obvalia.talk.ui.my.order.OrderListEvent
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.widget.voice.VoicePlayViewController
import cn.obvalia.talk.ui.widget.voice.VoicePlayer

import de.greenrobot.event.EventBus

class OrderListFragment : Fragment() {
    private var voicePlayController: VoicePlayViewController? = null
    private var ordersList: QueryListView? = null
    private var orderModel: MyOrderList? = null
    private var orderAdapter: OrderListAdapter? = null
    private var promptView: TextView? = null

    /**
     * The !! throws if the framework passes a null inflater. The three view fields stay null until
     * this runs.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.view_lesson_recording_fragment, container, false)
        ordersList = view.findViewById(R.id.qvOrders) as QueryListView
        promptView = view.findViewById(R.id.tvPrompt) as TextView
        voicePlayController = view.findViewById(R.id.vpcRecordPlayController) as VoicePlayViewController
        return view
    }

    /**
     * Does nothing before onCreateView has set ordersList. ServicerOrderActivity calls it from
     * onActivityResult.
     */
    fun refreshOrders() {
        if (null != ordersList) {
            ordersList!!.refresh()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the Int stored by newInstance. With no arguments Bundle at all, getArguments()
        // returns null and this call throws.
        orderModel = MyOrderList(getArguments().getInt(OrderListFragment.Companion.readFilterKey()))
        // Only the servicer app replaces the prompt text; the default text comes from the layout.
        if (BaseApplication.isServicerApp()) {
            promptView?.text = getString(R.string.order_lesson_record_no_wait)
        }

        // Registered before bind and refresh, so the first load already updates the prompt. If
        // orderModel were null, the count comparison would be false and the prompt would be
        // hidden.
        orderModel?.addObserver(object : DataSource.Observer {
            override fun onDataChanged() {
                if (orderModel?.count == 0) {
                    promptView?.visibility = View.VISIBLE
                } else {
                    promptView?.visibility = View.GONE
                }
            }
        })

        orderAdapter = OrderListAdapter(getActivity(), orderModel, object : OnTagSelectListener {
            override fun onTagSelected(tag: String) {
                EventReporter.reportEvent(getActivity(), "Schedule_Kid_Page", "听录音")
                voicePlayController?.visibility = View.VISIBLE
                voicePlayController?.setData(tag)
                // Stored in the companion rather than on the instance, so the tag outlives this
                // view.
                saveLastTag(tag)
            }
        })

        orderAdapter?.setHints("order_list", "点击_待评分")
        ordersList?.bind(orderModel, orderAdapter)
        refreshOrders()
        // Restores the player only when VoicePlayer's current uri is non-empty and equals the last
        // tag saved here.
        if (!TextUtils.isEmpty(VoicePlayer.getInstance().getUri()) && VoicePlayer.getInstance().getUri() == readLastTag()) {
            voicePlayController!!.visibility = View.VISIBLE
            voicePlayController!!.setData(readLastTag())
        }
        // The check avoids registering twice when the same fragment instance builds its view
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Pairs with the registration in onViewCreated, so events stop once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * EventBus calls this by name on the main thread for EnumHolder events. A delete removes one
     * order from the model in place; a commit reloads the whole list. Other enum values are
     * ignored.
     */
    fun onEventMainThread(event: EnumHolder) {
        when (event.enumValue) {
            OrderListEvent.kDelete -> {
                // The cast accepts null, which is skipped below. A non-null value of another type
                // throws ClassCastException.
                val order = event.value as Order?
                if (null != order) {
                    orderModel?.removeOrder(order)
                }
            }
            OrderListEvent.kCommit -> ordersList?.refresh()
        }
    }

    companion object {
        // Last recording handed to the player, shared by all instances
        private var lastTag: String = ""
        /**
         * The same key is used to write the argument in newInstance and to read it in
         * onViewCreated.
         */
        private var filterKey: String = "filter"

        private fun readLastTag(): String {
            return OrderListFragment.Companion.lastTag
        }

        private fun saveLastTag(tag: String) {
            OrderListFragment.Companion.lastTag = tag
        }

        private fun readFilterKey(): String {
            return OrderListFragment.Companion.filterKey
        }

        /**
         * Wraps filterType in the arguments Bundle; ServicerOrderActivity passes 1 for its first
         * tab and 0 for its second.
         */
        fun newInstance(filterType: Int): OrderListFragment {
            val f = OrderListFragment()
            val args = Bundle()
            args.putSerializable(OrderListFragment.Companion.readFilterKey(), filterType)
            f.setArguments(args)
            return f
        }
    }
}
