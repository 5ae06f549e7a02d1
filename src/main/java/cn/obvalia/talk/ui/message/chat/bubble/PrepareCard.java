/*
 * Renders a course-preparation bubble whose button opens the detail page of the course named in
 * the message content, marked as bought, and posts a start-prepare event. hideAvatarInCall looks
 * up the button, so it must run before bindContent, which shows the container and attaches the
 * click handler.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepareCard extends BaseMessageItem {
    private TextView prepareText;
    private Button commandButton;

    public PrepareCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        // The content is parsed only on tap, not at bind time. Malformed JSON just logs the
        // exception, and nothing opens.
        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject content = new JSONObject(message.getContent());
                    cn.obvalia.talk.ui.course.detail.CourseDetailState state = new CourseDetailState();
                    state.courseType = HomeModuleType.kAppLogic;
                    state.isBought = true;
                    // The course is identified by the kid and ctype fields. optLong and optInt
                    // return 0 for a missing field instead of throwing.
                    CourseDetailActivity.start(context, new Course(content.optLong("kid"), CourseType.fromValue(content.optInt("ctype"))), state);
                    // The event is posted, and the tap reported, after the activity start is
                    // requested.
                    de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventStartPrepare));
                    EventReporter.reportEvent(context, "PreviewPage", "完成预习点击试听");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        prepareText = rootView.findViewById(R.id.tvPrepareMessage);
        commandButton = rootView.findViewById(R.id.btnPrepareCommand);
    }

    @Override
    protected void setupLongClick(){
        super.setupLongClick();
        // Long-presses on the command container are forwarded to this item.
        prepareCommandContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        prepareCommandContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
