/*
 * Shows a money transfer message as a card with a send or receive prompt, plus the avatar and
 * amount read from the message's JSON content, and opens the transfer detail screen on tap.
 * hideAvatarInCall finds the card's views after the base step. bindContent needs those views, so
 * the lookup runs first. bindContent then shows the card and fills it.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.pay.TransferDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCardHolder extends BaseMessageItem {
    private PictureView avatarView;
    private TextView promptView;
    private TextView amountView;

    public TransferCardHolder(Context context, MessageListAdapter.ChatMode mode, View rootView,
                              ChatMessageList.ChatItem message) {
        super(context, mode, rootView, message);
    }

    private void bindViews() {
        try {
            // Invalid JSON stops the bind before any view changes; the card is then hidden and its
            // listener cleared.
            final JSONObject json = new JSONObject(message.getContent());
            if (message.isSent()) {
                promptView.setText(context.getString(AppResources.StringRes.transfer_card_prompt_send));
            } else {
                promptView.setText(context.getString(AppResources.StringRes.transfer_card_prompt_receive));
            }
            // Missing "avatar" or "amount" keys give empty strings through optString rather than
            // an exception, so only malformed JSON hides the card.
            avatarView.setData(ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kAvatar,
                    json.optString("avatar")));
            amountView.setText(json.optString("amount"));
            transferContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the local user's id for a sent transfer and the chat
                    // id for a received one, plus the amount text from the content.
                    TransferDetailActivity.start(context, message.isSent() ? ServiceLocator.getHttpClient().getUserId() :
                            message.getChatId(), json.optString("amount"));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            transferContainer.setOnClickListener(null);
            transferContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        avatarView = rootView.findViewById(AppResources.IdResources.transferAvatar);
        amountView = rootView.findViewById(AppResources.IdResources.transferAmount);
        promptView = rootView.findViewById(AppResources.IdResources.tvTransfer);
    }

    @Override
    protected void setupLongClick() {
        super.setupLongClick();
        transferContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        // Shown first so a card hidden after an earlier parse failure reappears for valid content.
        transferContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
