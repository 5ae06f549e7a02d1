/*
 * Adapter that shows the manager's notification messages as fixed-height rows, each built from the
 * message's JSON content. getCount and getItem read messages.getMessages() on each call, so a
 * redraw always reflects the manager's current list. A row tap reports an analytics event, saves
 * the message through the manager, schedules a redraw 500 ms later, and then opens the screen that
 * matches the message type using ids taken from the JSON payload. The sender's name is drawn in
 * one of two colours according to isReadVoice.
 */
package cn.obvalia.talk.ui.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.comment.CommentMessageManager;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.ui.album.ProgramDetailActivity;
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingDetailActivity;
import cn.obvalia.talk.ui.my.order.OrdersActivity;
import cn.obvalia.talk.ui.note.NoteDetailActivity;
import cn.obvalia.talk.ui.podcast.PodcastDetailActivity;
import cn.obvalia.talk.ui.topic.TopicDetailActivity;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessageAdapter extends BaseAdapter {

    /**
     * The adapter keeps no copy of the list; every position is looked up in this manager on
     * demand.
     */
    private CommentMessageManager messages;
    protected Context context;

    public CommentMessageAdapter(Context context, CommentMessageManager messages) {
        this.messages = messages;
        this.context = context;
    }

    /**
     * v is used only to schedule the delayed redraw; param is the JSON parsed when the row was
     * bound.
     */
    private void onMessageClick(View v, final ChatMessage message, final JSONObject param) {
        if (BaseApplication.isServicerApp()) {
            EventReporter.reportEvent(context, "podcast_comment_servicer", "点击评论提醒");
        } else {
            EventReporter.reportEvent(context, "podcast_comment_customer", "点击评论提醒");
        }
        // The save happens before the redraw, so the delayed rebind reads the state that the save
        // left in the manager.
        messages.saveMessage(message);
        // refresh the list after a short delay
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 500);

        // Podcast comments and likes both open the podcast detail, and the second event label
        // depends on which of the two types it is.
        if (message.getMessageType() == MessageType.kPodcastCommentMessage
                || message.getMessageType() == MessageType.kLikeMessage) {
            // opt("lid") is turned into a string and then parsed, so a JSON number 42 and a string
            // "42" both give 42L.
            PodcastDetailActivity.startById(context, Long.parseLong(param.opt("lid").toString()));
            String eventName = "点击赞提醒";
            if (message.getMessageType() == MessageType.kPodcastCommentMessage) {
                eventName = "点击评论提醒";
            }
            if (BaseApplication.isServicerApp()) {
                EventReporter.reportEvent(context, "podcast_comment_servicer", eventName);
            } else {
                EventReporter.reportEvent(context, "podcast_comment_customer", eventName);
            }
        } else if (message.getMessageType() == MessageType.kNoteCommentMessage) {
            NoteDetailActivity.start(context, Long.parseLong(param.opt("lid").toString()));
        } else if (message.getMessageType() == MessageType.kDirectBroadcastingComment) {
            DirectBroadcastingDetailActivity.startByRoomId(context, Long.parseLong(param.opt("lid").toString()), 0L);
        } else if (message.getMessageType() == MessageType.kProgramComment) {
            ProgramDetailActivity.startWithProgramId(context, Long.parseLong(param.opt("lid").toString()));
        } else if (message.getMessageType() == MessageType.kCourseComment) {
            // Course comments open the orders list and use nothing from the payload.
            OrdersActivity.start(context);
        } else if (message.getMessageType() == MessageType.kFollowMessage) {
            if (BaseApplication.isServicerApp()) {
                EventReporter.reportEvent(context, "podcast_comment_servicer", "点击关注提醒");
            } else {
                EventReporter.reportEvent(context, "podcast_comment_customer", "点击关注提醒");
            }
            // The profile is built only from uid and cate with empty strings for the rest; optLong
            // and optInt yield 0 when a key is missing.
            ProfileLauncher.launchProfile(context,
                    new GroupMember(param.optLong("uid"), "", "", "", param.optInt("cate")));
        } else if (message.getMessageType() == MessageType.kGeneralComment) {
            // commenttype is mapped with fromValue, and only kTopic opens a screen, using bussid
            // as the id; other general comments get only the save and the first event.
            Comment.CommentType commentType = Comment.CommentType
                    .fromValue(param.optInt("commenttype"));
            long id = param.optLong("bussid");
            if (commentType == Comment.CommentType.kTopic) {
                TopicDetailActivity.Companion.start(context, id);
            }
        }
    }

    /**
     * Called from the activity's IdCallback so that rows rebind after the manager reports a
     * change.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.getMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return messages.getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // New rows are inflated without a parent and are forced to a 70 dp height, creating
        // MATCH_PARENT-width params when the inflated view has none.
        if (convertView == null) {
            final CommentMessageViewHolder holder = new CommentMessageViewHolder();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_podcast_comment_message, null);
            holder.cover = convertView.findViewById(AppResources.IdResources.pvCover);
            holder.name = convertView.findViewById(AppResources.IdResources.tvName);
            holder.content = convertView.findViewById(AppResources.IdResources.tvContent);
            holder.time = convertView.findViewById(AppResources.IdResources.tvTime);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.divider = convertView.findViewById(AppResources.IdResources.viewDivider);
            convertView.setTag(holder);

            // Inflating with a null parent leaves the root without layout params, so the null
            // branch is the usual path here.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(70.f, context));
            } else {
                layoutParams.height = DisplayUtils.dpToPx(70.f, context);
            }
            convertView.setLayoutParams(layoutParams);
        }

        // Read back from the tag for both newly inflated and recycled rows, so the binding code
        // below runs the same way in both cases.
        final CommentMessageViewHolder holder = (CommentMessageViewHolder) convertView.getTag();
        final ChatMessage message = (ChatMessage) getItem(position);

        holder.cover.setData(message.getPeer().getAvatarImage());
        holder.name.setText(message.getPeer().getRemarkName());

        // The content field and the click target both come from the JSON payload. If parsing
        // fails, both are cleared during this bind.
        try {
            // Content that is not valid JSON throws here, which skips the setText and listener
            // calls below and goes to the catch branch.
            final JSONObject json = new JSONObject(message.getContent());
            holder.content.setText(json.optString("content"));

            // The listener captures this bind's message and parsed JSON, so the click uses the
            // same payload the row displays.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentMessageAdapter.this.onMessageClick(holder.rootView, message, json);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            holder.content.setText("");
            holder.rootView.setOnClickListener(null);
        }
        holder.time.setText(DateUtils.formatRelativeTime(message.getCreateTime()));

        // Only the last row shows its divider; with 5 messages only position 4 shows it.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // Chooses the name colour from the message's isReadVoice flag, and the delayed redraw
        // after a click reapplies it.
        if (message.isReadVoice()) {
            holder.name.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
        } else {
            holder.name.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_22));
        }

        return convertView;
    }

    /**
     * Holds one row's child views so each rebind can reuse them.
     */
    class CommentMessageViewHolder {
        public PictureView cover;
        public TextView name;
        public TextView content;
        public TextView time;
        public View rootView;
        public View divider;
    }
}
