package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

/**
 * The card of the question being answered in a live broadcast: the asker's avatar and name and the
 * question. Where closing is allowed, its close button reports the question id to the listener; the
 * card itself stays until its owner hides it.
 */
public class DirectBroadcastingQuestionView extends FrameLayout {

    public interface OnCloseListener {
        void onClose(long questionId);
    }

    private ImageView avatarView;
    private TextView nameView;
    private TextView questionView;
    private View closeView;
    private long questionId;
    private OnCloseListener closeListener;

    public DirectBroadcastingQuestionView(Context context) {
        this(context, null);
    }

    public DirectBroadcastingQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutResources.view_direct_broadcasting_question, this);
        avatarView = findViewById(IdResources.imvAvatar);
        nameView = findViewById(IdResources.tvName);
        questionView = findViewById(IdResources.tvQuestion);
        closeView = findViewById(IdResources.imvClose);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != closeListener) {
                    closeListener.onClose(questionId);
                }
            }
        });
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    /**
     * Shows the card. A null member, not known yet, leaves the default avatar and no name.
     */
    public void setQuestion(GroupMember member, String question, boolean closable) {
        ServiceLocator.getPushService().displayWithDefault(null == member ? null : member.getAvatar(),
                avatarView, ImageResources.default_avatar);
        nameView.setText(null == member ? "" : member.getRemarkName());
        questionView.setText(question);
        closeView.setVisibility(closable ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }
}
