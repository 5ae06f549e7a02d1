/*
 * Shows the user's lesson orders from the MyOrderList returned by ServiceLocator.getAlarmService.
 * When an item reports a tag, the screen shows a voice play controller for it and remembers that
 * tag. On later openings the controller is shown again if VoicePlayer is still on that same uri.
 * EventBus messages either remove a deleted order locally or reload the whole list.
 */
package cn.obvalia.talk.ui.my.order;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.MyOrderList;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.order.kt.OnTagSelectListener;
import cn.obvalia.talk.ui.widget.voice.VoicePlayViewController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

public class OrdersActivity extends BaseActivity {

    private QueryListView ordersList;
    private MyOrderList myOrderList;
    private OrderListAdapter adapter;
    /**
     * Static, so it outlives this activity instance and lets a new instance restore the
     * controller. It starts empty, and the non-empty check in initViews keeps an empty path from
     * ever matching.
     */
    private static String lastPlayedPath = "";

    private VoicePlayViewController voicePlayController;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_orders;
    }

    @Override
    protected void getViews() {
        ordersList = findViewById(R.id.qvOrders);
        voicePlayController = findViewById(R.id.vpcRecordPlayController);
    }

    @Override
    protected boolean initData() {
        myOrderList = ServiceLocator.getAlarmService();
        return true;
    }

    @Override
    protected void initViews() {
        adapter = new OrderListAdapter(this, myOrderList, new OnTagSelectListener() {
            @Override
            public void onTagSelected(String tag) {

                voicePlayController.setVisibility(View.VISIBLE);
                voicePlayController.setData(tag);
                // Recorded so initViews can compare it with VoicePlayer's current uri the next
                // time the screen opens.
                lastPlayedPath = tag;
            }
        });
        adapter.setHints("order_list", "点击_待评分");
        ordersList.init(myOrderList, adapter);
        ordersList.refresh();

        // The controller is restored only when the player's uri is non-empty and equal to the last
        // tag chosen here; otherwise it keeps its layout visibility.
        if (!TextUtils.isEmpty(VoicePlayer.getInstance().getUri())
                && VoicePlayer.getInstance().getUri().equals(lastPlayedPath)) {
            voicePlayController.setVisibility(View.VISIBLE);
            voicePlayController.setData(lastPlayedPath);
        }
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        if (OrderListEvent.kDelete == event.getEnumValue()) {
            // The event value is expected to be a LessonOrder, and a null value is ignored. The
            // order is removed from the local list without a reload.
            LessonOrder lessonOrder = (LessonOrder) event.getValue();
            if (null != lessonOrder) {
                myOrderList.removeOrder(lessonOrder);
            }
        } else if (OrderListEvent.kCommit == event.getEnumValue()) {
            // A commit reloads the full list from the data source instead of editing it locally.
            ordersList.refresh();
        }
    }

}
