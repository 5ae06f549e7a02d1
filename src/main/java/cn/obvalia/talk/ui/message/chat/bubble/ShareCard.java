/*
 * Renders a share bubble in one of three layouts chosen by message type: an old-style course
 * share, a card share, or a generic share message. Each branch fills the same prompt, cover, tag
 * and description views from the JSON content and sets the container's tap handler. If parsing
 * throws, the container is hidden and loses its handler. hideAvatarInCall looks up the views, so
 * it must run before bindContent.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCard extends BaseMessageItem {
    private TextView descText;
    private TextView promptText;
    private TextView tagText;
    private PictureView coverView;

    public ShareCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        try {
            if (message.getMessageType() == MessageType.kShareCourseOld) {
                // The content is parsed twice, once for course_info and once for user_info. The
                // teacher from user_info supplies the prompt name and the cover avatar.
                Course course = new Course().parseWithStatus(new JSONObject(message.getContent()).optJSONObject("course_info"));
                course.setTeacher(new GroupMember().fromJson(new JSONObject(message.getContent()).optJSONObject("user_info")));

                promptText.setText(context.getString(R.string.im_share_a_course_to_you, course.getTeacher().getRemarkName()));

                coverView.setData(course.getTeacher().getAvatarImage());
                tagText.setText(course.getTitle());
                descText.setMaxLines(2);
                descText.setText(course.getBrief());
                // Old course shares take no tap. Clearing the listener keeps one set earlier on
                // this container from firing.
                shareContainer.setOnClickListener(null);
            } else if (message.getMessageType() == MessageType.kPalFishCard) {
                // The model class is fully qualified because this class's own name, ShareCard,
                // hides it.
                final cn.obvalia.talk.model.config.ShareCard card = new cn.obvalia.talk.model.config.ShareCard().fromJson(new JSONObject(message.getContent()));
                promptText.setText(card.getTitle());
                // Only in this branch is the cover loaded from a remote URL through the push
                // service.
                ServiceLocator.getPushService().displayWithDefault(card.getImageUrl(), coverView, 0);
                tagText.setVisibility(View.GONE);
                // This branch and the generic one allow three description lines and hide the tag.
                // The old course branch allows two lines.
                descText.setMaxLines(3);
                descText.setText(card.getShareDescription());

                shareContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(card.getAction() != null){
                            ShareAction.openShare(context, card.getAction());
                        }else{
                            WebViewActivity.open(context, card.getTitle(), card.getUrl(), card);
                        }

                    }
                });
            } else {
                final ShareMessage shareMessage = new ShareMessage().fromJson(new JSONObject(this.message.getContent()));
                // Chinese locales get the plain title and description; other locales get the
                // localized variants.
                promptText.setText(DisplayUtils.isChinese() ? shareMessage.getTitle() : shareMessage.getTitleLocalized());

                coverView.setData(shareMessage.getAvatarImage());
                tagText.setVisibility(View.GONE);
                descText.setMaxLines(3);
                descText.setText(DisplayUtils.isChinese() ? shareMessage.getDescription() : shareMessage.getDescriptionLocalized());
                shareContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ShareCard.this.message.getMessageType() == MessageType.kRecommendPodcast) {
                            EventReporter.reportEvent(BaseApplication.getInstance(), "podcast_recommend", "点击精选播客内播客卡片");
                        }
                        // A non-empty route takes precedence over the action. With neither, the
                        // tap only reports the podcast event where it applies. The route path
                        // casts the context to Activity, so this bubble needs an Activity context.
                        String route = shareMessage.getRoute();
                        if (route != null && route.length() > 0) {
                            Router.getInstance().open((Activity) context, route);
                        } else {
                            if (shareMessage.getAction() != null) {
                                ShareAction.openShare(context, shareMessage.getAction());
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            shareContainer.setOnClickListener(null);
            shareContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        coverView = rootView.findViewById(R.id.pvGroupAvatar);
        descText = rootView.findViewById(R.id.tvGroupDesc);
        promptText = rootView.findViewById(R.id.tvSharePrompt);
        tagText = rootView.findViewById(R.id.tvName);
    }

    @Override
    protected void setupLongClick(){
        super.setupLongClick();
        // Both the root view and the share container forward long-presses to this item.
        rootView.setOnLongClickListener(this);
        shareContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        shareContainer.setVisibility(View.VISIBLE);
        bindViews();
    }


}
