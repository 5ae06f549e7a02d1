/*
 * Shows the ringing screen for an outgoing or incoming call: the peer's avatar and name, a status
 * line, and hang-up, answer and receive-mode buttons chosen from the session state. newInstance
 * passes the peer through the arguments bundle. onActivityCreated reads the peer and the current
 * session, fills the views and registers as a session listener, so each onSessionUpdate redraws
 * the status until the session closes. Hang-up clicks close the session through the call monitor,
 * in some states only after a confirmation dialog, and answer clicks set the speaker mode.
 */
package cn.obvalia.talk.ui.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * 等待接听状态页面
 */
public class StartCallFragment extends Fragment
        implements View.OnClickListener,CallSession.Listener {

    /** 通话会话 */
    private CallSession session;

    /** 通话对方的信息 */
    private GroupMember peerInfo;

    /**
     * Bound in onCreateView; showPeerInfo loads the peer's avatar into it, with a default
     * placeholder.
     */
    private ImageView avatarView;

    /** 昵称文字 */
    private TextView nicknameView;

    /** 当前状态 */
    private TextView statusView;

    /** 提示文字 */
    private TextView promptView;

    /** 挂断按钮 */
    private TextView hangUpView;

    /** 中间挂断按钮 */
    private TextView hangUpCenterView;

    /** 转语音通话按钮 */
    private View changeReceiveModeView;

    /** 通话回答按钮 */
    private TextView answerView;

    /** 提示对话框 */
    private SDAlertDlg alertDialog;

    /**
     * 重置页面状态views
     */
    private void resetStatusViews() {
        // The receive-mode row is not reset here; it keeps its visibility until the received-call
        // branch or a click changes it.
        statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        statusView.setText("");

        promptView.setVisibility(View.GONE);
        hangUpView.setVisibility(View.GONE);
        hangUpCenterView.setVisibility(View.GONE);
        answerView.setVisibility(View.GONE);
    }

    /**
     * 更新通话状态
     */
    private void updateCallStatus() {
        // Every redraw starts from the reset state, so only the views turned on below for the
        // current state stay visible.
        resetStatusViews();
        switch (session.getCallState()) {
            // An outgoing call that is not yet answered shows the waiting text, the prompt and the
            // centre hang-up button.
            case kSendingCall:
            case kWaitingCallAnswer:
                statusView.setText(getString(R.string.call_activity_waiting_answer));
                promptView.setVisibility(View.VISIBLE);
                hangUpCenterView.setVisibility(View.VISIBLE);
                break;
            // For an incoming call, both hang-up and answer are shown; the status text and icon
            // depend on video height and the audio-only flag, and only the audio-only case shows
            // the receive-mode row and wires its click.
            case kReceivedCall:
                if (session.getVideoHeight() == 4) {
                    statusView.setText(getString(R.string.call_activity_evaluation_tip));
                } else {
                    if (session.isAudioOnly()) {
                        statusView.setText(getString(R.string.call_activity_received_video_call));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.receive_call_video), null, null, null);
                        changeReceiveModeView.setVisibility(View.VISIBLE);
                        changeReceiveModeView.setOnClickListener(this);
                    } else {
                        statusView.setText(getString(R.string.call_activity_received_call));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.receive_call_phone), null, null, null);
                        changeReceiveModeView.setVisibility(View.GONE);
                    }
                }
                hangUpView.setVisibility(View.VISIBLE);
                answerView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Reconnecting and connecting are not matched in the switch; they fall to default and are
        // handled here after the reset, each showing its own text and the centre hang-up button.
        if (CallState.kReconnecting == session.getCallState()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getString(R.string.call_activity_reconnecting));
            hangUpCenterView.setVisibility(View.VISIBLE);
        }
        if (CallState.kConnecting == session.getCallState()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getString(R.string.call_activity_connecting));
            hangUpCenterView.setVisibility(View.VISIBLE);
        }
    }

    private void fetchPromptText() {
        JSONObject json = new JSONObject();
        try {
            // The server returns the prompt for this key in a "text" field; optString yields an
            // empty string if the field is missing, and a failed request clears the prompt.
            json.put("key", "TALK_TIPS_SHOW");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(this, "/share/loctext", json,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask taskResult) {
                        if (taskResult.response.success) {
                            String text = taskResult.response.json.optString("text");
                            promptView.setText(text);
                        } else {
                            promptView.setText("");
                        }
                    }
                });
    }

    /**
     * 创建对象
     *
     * @param peer 对方用户信息
     * @return 对象
     */
    public static StartCallFragment newInstance(GroupMember peer) {
        // The peer goes into the arguments bundle so that it survives the framework recreating the
        // fragment.
        StartCallFragment f = new StartCallFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("peer_info", peer);
        f.setArguments(bundle);
        return f;
    }

    /**
     * 读取参数
     */
    private void readArguments() {
        // The session is taken from the call monitor at this point rather than passed in, so it is
        // whichever session is current when the activity is created.
        peerInfo = (GroupMember) getArguments().getSerializable("peer_info");
        session = ServiceLocator.getCallMonitor().getCurrentSession();
    }

    /**
     * 显示接听方个人信息
     */
    private void showPeerInfo() {
        ServiceLocator.getPushService().displayWithPlaceholder(peerInfo.getAvatar(), avatarView,
                R.drawable.default_avatar);
        nicknameView.setText(peerInfo.getRemarkOrEnName());
        // The servicer app gets an empty prompt; the client app fetches it from the server.
        if (BaseApplication.isServicerApp()) {
            promptView.setText("");
        } else {
            fetchPromptText();
        }
        updateCallStatus();
    }

    /**
     * 设置监听事件回调
     */
    private void setListeners() {
        hangUpView.setOnClickListener(this);
        hangUpCenterView.setOnClickListener(this);
        answerView.setOnClickListener(this);
        // Removed again in onDestroy(). That method checks for null because the session can be missing.
        session.addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Views are only bound here; filling them waits for onActivityCreated, which needs the
        // session.
        View view = inflater.inflate(R.layout.fragment_start_call, container, false);
        avatarView = (PictureView)view.findViewById(R.id.pvAvatar);
        nicknameView = view.findViewById(R.id.tvNickname);
        statusView = view.findViewById(R.id.tvCallStatus);
        hangUpView = view.findViewById(R.id.tvHangUp);
        hangUpCenterView = view.findViewById(R.id.tvHangUpCenterHorizontal);
        promptView = view.findViewById(R.id.tvPrompt);
        changeReceiveModeView = view.findViewById(R.id.vgChangeReceiveMode);
        answerView = view.findViewById(R.id.tvAnswer);
        return view;
    }

    /**
     * 读取参数并初始化页面
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: readArguments sets session and peerInfo, which showPeerInfo and
        // setListeners both use.
        readArguments();
        showPeerInfo();
        setListeners();
    }

    @Override
    public void onQualityChanged(CallSession.NetworkQuality networkQuality) {

    }

    @Override
    public void onSessionUpdate() {
        // Updates after the session closes are ignored, and the screen is left as it was.
        if (CallState.kClosed == session.getCallState()) {
            return;
        }

        // Any dialog opened from this screen is detached whenever the new state is anything other
        // than waiting for an answer.
        if (CallState.kWaitingCallAnswer != session.getCallState()) {
            if (alertDialog != null) {
                alertDialog.detach();
            }
        }

        updateCallStatus();
    }

    @Override
    public void onError(int errorCode, String message, int category) {

    }

    @Override
    public void onRecovered() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tvHangUp == id) {
            // Hanging up an incoming call asks first, and the session closes only if the user
            // confirms; the dialog cannot be dismissed without a choice. In every other state, the
            // tap closes the session at once.
            if (CallState.kReceivedCall == session.getCallState()) {
                alertDialog = SDAlertDlg.showWithTitle(getString(
                                R.string.call_activity_close_alert),
                        getString(R.string.call_activity_close_alert_msg), getActivity(),
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    ServiceLocator.getCallMonitor().onSessionClosed(session);
                                    EventReporter.reportEvent(getActivity(), "call", "老师点击\"确认挂断\"");
                                }
                            }
                        })
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.call_activity_close_alert_confirm))
                        .setCancelable(false);
                EventReporter.reportEvent(getActivity(), "call", "老师挂断alert弹出");
            } else {
                ServiceLocator.getCallMonitor().onSessionClosed(session);
            }
        } else if (R.id.tvHangUpCenterHorizontal == id) {
            // The centre button asks first only while waiting for an answer with a room id of 10
            // or less, using text from the task service. The cancel button (call_activity_give_up)
            // closes the session, and confirm (call_activity_hold_more) keeps waiting. Otherwise
            // the tap closes the session directly.
            if (CallState.kWaitingCallAnswer == session.getCallState()
                    && session.getRoomId() <= 10) {
                alertDialog = SDAlertDlg.showWithTitle(getString(
                                R.string.call_activity_close_prompt),
                        ServiceLocator.getTaskService().getRtcHandupConfirm(), getActivity(),
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (!confirm) {
                                    ServiceLocator.getCallMonitor().onSessionClosed(session);
                                    EventReporter.reportEvent(getActivity(), "call", "点击\"不等了\"");
                                } else {
                                    EventReporter.reportEvent(getActivity(), "call", "点击\"坚持一下\"");
                                }
                            }
                        })
                        .setCancelText(getString(R.string.call_activity_give_up))
                        .setConfirmText(getString(R.string.call_activity_hold_more))
                        .setCancelable(false);
                EventReporter.reportEvent(getActivity(), "call", "学生挂断alert弹出");
            } else {
                ServiceLocator.getCallMonitor().onSessionClosed(session);
            }
        } else if (R.id.tvAnswer == id) {
            changeReceiveModeView.setVisibility(View.GONE);
            // Answering turns the speaker on for audio-only sessions and off otherwise, and hides
            // the receive-mode row.
            session.setSpeakerOn(session.isAudioOnly());
        } else if (R.id.vgChangeReceiveMode == id) {
            EventReporter.reportEvent(getActivity(), "call", "点击语音接听");
            changeReceiveModeView.setVisibility(View.GONE);
            // The receive-mode tap turns the speaker off and hides the row.
            session.setSpeakerOn(false);
        } else if (R.id.imvSwitchCamera == id) {
            session.getVideoWidth();
            EventReporter.reportEvent(getActivity(), "call", "点击“切换摄像头”");
        }
    }

    /**
     * 移除会话监听
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session stays null if onActivityCreated never ran or no call was current; removing
        // the listener stops a destroyed fragment from receiving updates.
        if (null != session) {
            session.removeListener(this);
        }
    }
}
