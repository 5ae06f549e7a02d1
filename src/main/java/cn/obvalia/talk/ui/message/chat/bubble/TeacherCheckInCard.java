/*
 * Renders a daily check-in bubble from JSON content. One line shows the streak with the day count
 * highlighted. Another names the teacher talked to as a clickable link to their profile, followed
 * by the highlighted minutes. hideAvatarInCall looks up the views. bindContent shows the
 * container, enables long-press, sets the logo and link movement, then fills the text through
 * bindViews. A parsing exception leaves the text as it was.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherCheckInCard extends BaseMessageItem {
    private TextView teacherText;
    private TextView checkInText;
    private ImageView logoImage;

    public TeacherCheckInCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    /**
     * Works like the share check-in helper but takes the color and size from the caller. Only the
     * first occurrence of subString is styled.
     */
    private SpannableString buildHighlightText(String subString, String string, int color, int size) {
        int start = string.indexOf(subString);
        return cn.obvalia.talk.ui.utils.text.SpanUtils.setColorAndSize(start,
                subString.length(), string,
                context.getResources().getColor(color),
                DisplayUtils.toPixels(size, context));
    }

    private void bindViews() {
        try {
            JSONObject content = new JSONObject(message.getContent());
            int cn = content.optInt("cn");
            // The unit string depends on the count: a cn of 3 takes the plural unit, while 1, and
            // 0 when cn is missing, take the singular.
            String promptString = context.getString(R.string.im_daily_check_in_prompt, cn) + (cn > 1 ? context.getString(R.string.days_unit) : context.getString(R.string.day_unit));
            checkInText.setText(buildHighlightText(Integer.toString(cn), promptString, R.color.main_yellow, 18));

            int minute = content.optInt("mins");
            final String teacherName = content.optString("callee");
            final long teacherId = content.optLong("calleeid", 0L);
            String teacherMsg = context.getString(R.string.message_talked_teacher, teacherName);
            String minuteMsg = context.getString(R.string.message_daily_check_in, minute);

            // The clickable span starts at the first occurrence of the teacher's name in the
            // formatted message.
            teacherText.setText(SpanUtils.setClickable(teacherMsg.indexOf(teacherName), teacherName.length(), teacherMsg,
                    context.getResources().getColor(R.color.text_color_clickable), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A missing calleeid yields 0; the link is still drawn, but tapping it
                            // does nothing.
                            if (teacherId != 0L) {
                                ProfileLauncher.launchProfile(context, new GroupMember(teacherId, teacherName, "", "", 2));
                            }
                        }
                    }));
            teacherText.append(buildHighlightText(Integer.toString(minute), minuteMsg, R.color.main_yellow, 18));

        } catch (JSONException e) {
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        teacherText = rootView.findViewById(R.id.tvTeacher);
        checkInText = rootView.findViewById(R.id.tvCheckInTimes2);
        logoImage = rootView.findViewById(R.id.imvLogo2);
    }

    @Override
    protected void setupLongClick() {
        super.setupLongClick();
    }

    @Override
    protected void bindContent() {
        checkInContainer.setVisibility(View.VISIBLE);
        checkInContainer.setOnLongClickListener(this);
        logoImage.setImageResource(BaseApplication.getInstance().getSplashTab());
        // LinkMovementMethod is needed for the clickable span in teacherText to receive taps.
        teacherText.setMovementMethod(LinkMovementMethod.getInstance());
        bindViews();
    }
}
