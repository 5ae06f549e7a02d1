/*
 * Renders a chat bubble whose message content is a JSON share card: a title, a remote image, and a
 * tap that opens the card's action or, without one, a web page. hideAvatarInCall is the only place
 * the image and title views are looked up, so it must run before bindContent. bindContent shows
 * the card container and fills it through bindViews. Content that fails to parse hides the
 * container and removes its tap handler.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.web.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bubble for a link message whose content parses into a ShareCard (model.config).
 */
public class LinkCard extends BaseMessageItem{
    private ImageView cardImage;
    private TextView titleText;

    public LinkCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        try {
            // The content is parsed again on every bind. The card is final so that the click
            // listener below captures the card from this binding.
            final ShareCard card = new ShareCard().fromJson(new JSONObject(message.getContent()));
            titleText.setText(card.getTitle());
            ServiceLocator.getPushService().display(card.getImageUrl(), cardImage);

            cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An action, when present, takes precedence over the URL. The web page
                    // receives the title, the URL and the card object itself.
                    if(card.getAction() != null){
                        ShareAction.openShare(context, card.getAction());
                    }else{
                        WebViewActivity.open(context, card.getTitle(), card.getUrl(), card);
                    }
                }
            });

        } catch (JSONException e) {
            cardContainer.setOnClickListener(null);
            cardContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        cardImage = rootView.findViewById(R.id.pvCard);
        titleText = rootView.findViewById(R.id.tvCardPrompt);
    }

    @Override
    protected void setupLongClick(){
        super.setupLongClick();
        cardContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        cardContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
