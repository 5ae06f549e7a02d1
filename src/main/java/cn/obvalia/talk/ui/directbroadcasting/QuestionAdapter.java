/*
 * Binds audience questions to list rows showing the asker's name and avatar from the record store,
 * the question text, and, if enabled at construction, answer and ignore buttons. Each button
 * reports an event and calls LivecastApi.answerQuestion with 2 for answer or 1 for ignore. It then
 * tells the optional listener, answering from onSuccess and ignoring from onAnswered, while the
 * other callbacks do nothing.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.MipmapResources;
import cn.obvalia.talk.broadcast.QuestionInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.LivecastApi;

public class QuestionAdapter extends BaseListAdapter<QuestionInfo> {
    /**
     * Set once at construction; decides whether the two buttons are visible on every row.
     */
    private boolean showActions;
    /**
     * May be null; each callback checks it before calling.
     */
    private OnQuestionActionListener listener;

    public QuestionAdapter(Context context, DataSource<? extends QuestionInfo> dataSource,
                           boolean showActions, OnQuestionActionListener listener) {
        super(context, dataSource);
        this.showActions = showActions;
        this.listener = listener;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        if (view == null) {
            ViewHolder viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(LayoutResources.view_item_direct_broadcasting_question, null);
            viewHolder.avatar = view.findViewById(IdResources.imvAvatar);
            viewHolder.answerButton = view.findViewById(IdResources.tvAnswer);
            viewHolder.content = view.findViewById(IdResources.tvContent);
            viewHolder.ignoreButton = view.findViewById(IdResources.tvIgnore);
            viewHolder.name = view.findViewById(IdResources.tvName);
            view.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        final QuestionInfo question = (QuestionInfo) getItem(position);
        // When the store has no member for the user id, name and avatar are left untouched, so a
        // recycled row keeps the previous asker's values.
        GroupMember member = ServiceLocator.getRecordStore().getMember(question.getUserId());
        if (null != member) {
            holder.name.setText(member.getName());
            ServiceLocator.getPushService().displayWithDefault(member.getAvatar(), holder.avatar, MipmapResources.default_avatar);
        }

        holder.content.setText(question.getQuestion());

        // Both states are set because rows are recycled.
        if (showActions) {
            holder.answerButton.setVisibility(View.VISIBLE);
            holder.ignoreButton.setVisibility(View.VISIBLE);
        } else {
            holder.answerButton.setVisibility(View.GONE);
            holder.ignoreButton.setVisibility(View.GONE);
        }

        // Click handlers are set on every bind, even while the buttons are hidden, so they always
        // capture the question now in this row.
        holder.answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, "tab_live_cast_anchor", "回答按钮点击");
                LivecastApi.answerQuestion(question.getLiveId(), question.getQuestionId(), 2, new LivecastApi.AnswerCallback() {

                    @Override
                    public void onAnswered() {

                    }

                    @Override
                    public void onSuccess() {
                        // The answer button reports to the listener only from onSuccess.
                        if (listener != null) {
                            listener.onAnswer(question);
                        }
                    }

                    @Override
                    public void onFailure(String errMsg) {

                    }
                });
            }
        });
        holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, "tab_live_cast_anchor", "忽略按钮点击");
                LivecastApi.answerQuestion(question.getLiveId(), question.getQuestionId(), 1,
                        new LivecastApi.AnswerCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(String errMsg) {
                            }

                            @Override
                            public void onAnswered() {
                                // The ignore button reports from onAnswered; its onSuccess and
                                // onFailure do nothing.
                                if (listener != null) {
                                    listener.onIgnore(question);
                                }
                            }
                        });
            }
        });

        return view;
    }

    /**
     * Implemented by the screen hosting the list; each method is called from the matching server
     * callback with the question that was acted on.
     */
    public interface OnQuestionActionListener {
        void onIgnore(QuestionInfo question);

        void onAnswer(QuestionInfo question);
    }

    private class ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView content;
        private TextView answerButton;
        private TextView ignoreButton;
    }
}
