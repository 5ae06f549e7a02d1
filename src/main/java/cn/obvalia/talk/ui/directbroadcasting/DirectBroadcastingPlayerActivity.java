package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.obvalia.talk.R;
import cn.obvalia.talk.broadcast.DirectBroadcastManager;
import cn.obvalia.talk.broadcast.LiveChannel;
import cn.obvalia.talk.broadcast.Player;
import cn.obvalia.talk.broadcast.QuestionInfo;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.live.player.DirectBroadcastPlayer;
import cn.obvalia.talk.live.player.LivePlayerView;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

/**
 * 直播观众端
 */
public class DirectBroadcastingPlayerActivity extends BaseDirectBroadcastingActivity
        implements Player.StatusListener,
                   DirectBroadcastManager.PurchaseListener {

    private TextView statusView;
    private LivePlayerView playerView;
    private DirectBroadcastPlayer player;

    /**
     * The room travels under the "RoomInfo" extra, as for the anchor screen.
     */
    public static void launch(Context context, RoomInfo roomInfo) {
        EventReporter.reportEvent(context, "tab_live_cast_player", "页面进入");
        Intent intent = new Intent(context, DirectBroadcastingPlayerActivity.class);
        intent.putExtra("RoomInfo", roomInfo);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting_player;
    }

    @Override
    protected void getViews() {
        super.getViews();
        statusView = findViewById(R.id.tvStatus);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The player view is built in code and fills videoContainer. setListener must run before
        // any other player call.
        playerView = new LivePlayerView(this);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fp.gravity = Gravity.CENTER;
        playerView.setLayoutParams(fp);
        videoContainer.addView(playerView);

        player = new DirectBroadcastPlayer();
        player.setListener(playerView);
        player.setStatusListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager.setPurchaseListener(this);
    }

    @Override
    String getEventTag() {
        return "tab_live_cast_player";
    }

    @Override
    protected String getChannelName() {
        // Sent as the player version when entering; the player view has no SDK version to give.
        return "unknown";
    }

    /**
     * The top-right menu: share the room, and hide or show the comments. Hidden comments are still
     * sent (the base class warns when sending).
     */
    @Override
    void showRoomInfo() {
        final String shareLabel = getString(R.string.direct_broadcasting_share);
        final String commentsLabel = getString(isMessageVisible ?
                R.string.direct_broadcasting_hide_comment :
                R.string.direct_broadcasting_show_comment);

        ArrayList<String> options = new ArrayList<>();
        options.add(shareLabel);
        options.add(commentsLabel);
        XCActionSheet.show(this, options, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String text) {
                if (text.equals(commentsLabel)) {
                    isMessageVisible = !isMessageVisible;
                    setMessageListVisible(isMessageVisible);
                } else if (text.equals(shareLabel)) {
                    shareRoomImage();
                }
            }
        });
    }

    /**
     * While the room is not live the time line tells the viewer the anchor has not started.
     */
    @Override
    protected void refreshView() {
        if (broadcastManager.getRoomInfo().getState() == RoomInfo.RoomState.kLive) {
            timeText.setVisibility(View.GONE);
        } else {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(R.string.direct_broadcasting_player_not_live);
        }
    }

    /**
     * Plays the channel's pull stream only while the room is live and no purchase is pending.
     */
    private void play(LiveChannel channel) {
        if (channel != null && channel.getLivePull() != null
                && !broadcastManager.isNeedPurchase()
                && broadcastManager.getRoomInfo().getState() == RoomInfo.RoomState.kLive) {
            player.setSource(channel.getLivePull());
        }
    }

    private void stopPlaying() {
        player.stop();
    }

    @Override
    public void onChannelChanged(LiveChannel channel, boolean available) {
        if (available) {
            play(channel);
        }
    }

    @Override
    public void onRoomEnterChanged(RoomInfo info, boolean entered) {
        super.onRoomEnterChanged(info, entered);
        refreshView();
    }

    @Override
    public void onStart(LiveChannel channel) {
        refreshView();
        play(channel);
    }

    @Override
    public void onStop2() {
        stopPlaying();
        refreshView();
    }

    @Override
    public void onStartError(String msg) {
    }

    @Override
    public void onEnterError(String message) {
        super.onEnterError(message);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
    }

    @Override
    public void onKicked() {
        ToastUtil.showLongToast(R.string.direct_broadcasting_player_kicked);
        finish();
    }

    /**
     * Viewers see each answered question on the question card, without the close button.
     */
    @Override
    public void onAnswerQuestion(GroupMember member, QuestionInfo question) {
        questionView.setQuestionId(question.getQuestionId());
        questionView.setQuestion(member, question.getQuestion(), false);
    }

    @Override
    public void onStatusChanged(Player.PlayerStatus status) {
        if (status == Player.PlayerStatus.connecting || status == Player.PlayerStatus.reconnecting) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.direct_broadcasting_connecting);
        } else if (status == Player.PlayerStatus.error) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.direct_broadcasting_player_error);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * The free watching time is over: the stream stops until the viewer pays. Paying re-enters the
     * room, which brings the channel back through onChannelChanged.
     */
    @Override
    public void onPurchaseNeeded() {
        stopPlaying();
        SDAlertDlg.show(getString(R.string.direct_broadcasting_player_pay_prompt), this,
                new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            broadcastManager.payToContinue(DirectBroadcastingPlayerActivity.this, null);
                        }
                    }
                });
    }

    @Override
    public void onPurchaseFailed(String errorMsg) {
        ToastUtil.showLongToast(errorMsg);
    }

    @Override
    public void onPurchaseSuccess() {
    }

    /**
     * The player is released before the room is left in super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (null != player) {
            player.setStatusListener(null);
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
