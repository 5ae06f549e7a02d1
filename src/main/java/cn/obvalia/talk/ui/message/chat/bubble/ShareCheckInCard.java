/*
 * Renders a check-in share bubble: who checked in, their total check-in count, an optional daily
 * count and accumulated study minutes, with each number highlighted in yellow. A rounded wave
 * bitmap is built once when the class loads and is shared by all instances. hideAvatarInCall looks
 * up the views and sets the logo. bindContent then shows the container, enables long-press and
 * calls bindViews, which parses the content and fills the views. A parsing exception leaves the
 * views as they were.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCheckInCard extends BaseMessageItem {
    private GroupMember sender;
    private ImageView waveImage;
    private ImageView logoImage;
    private PictureView avatarView;
    private TextView nameText;
    private TextView timesText;
    private TextView durationText;

    private String shareIcon;
    private String shareTitle;
    private String shareText;
    private int signCount;
    private int dailyCount;
    private int lessonDuration;
    private int accDuration;
    private static Bitmap waveBitmap;

    static{
        waveBitmap = BitmapUtils.drawableToBitmap(BaseApplication.getInstance().getResources().getDrawable(R.drawable.share_check_in_wave));
        // Corners are rounded with a 7 dp radius, converted to pixels through the application
        // instance because a static initializer has no view context.
        waveBitmap = BitmapUtils.roundCorners(waveBitmap, DisplayUtils.toPixels(7, BaseApplication.getInstance()));
    }

    public ShareCheckInCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    /**
     * Styles subString in the main yellow at 14 dp. The span covers the first occurrence of
     * subString, so if the same digits appear earlier in the formatted text, that earlier spot is
     * the one highlighted.
     */
    private SpannableString buildHighlightText(String subString, String string) {
        int start = string.indexOf(subString);
        return cn.obvalia.talk.ui.utils.text.SpanUtils.setColorAndSize(start,
                subString.length(), string,
                context.getResources().getColor(R.color.main_yellow),
                DisplayUtils.toPixels(14, context));
    }

    private void bindViews() {

        try {
            JSONObject content = new JSONObject(message.getContent());
            // A user object in the content overrides the chat peer as the sender shown on received
            // messages.
            if (content.has("user")) {
                sender = new GroupMember().fromJson(content.optJSONObject("user"));
            } else {
                sender = message.getPeer();
            }

            JSONObject data = content.optJSONObject("check_in");

            shareText = data.optString("share_text");
            shareTitle = data.optString("share_title");
            shareIcon = data.optString("share_icon");
            // Any missing count defaults to 0.
            signCount = data.optInt("signcn", 0);
            dailyCount = data.optInt("daily_check_in", 0);
            lessonDuration = data.optInt("duration", 0);
            accDuration = data.optInt("acc_duration", 0);

            // When the static bitmap could not be produced, the unrounded drawable is used
            // instead.
            if (null != waveBitmap) {
                waveImage.setImageBitmap(waveBitmap);
            } else {
                waveImage.setImageResource(R.drawable.share_check_in_wave);
            }

            boolean fromMe = message.isSent();
            // For the user's own message, the avatar, name and profile target come from the HTTP
            // client's current user, not from sender.
            if (fromMe) {
                avatarView.setData(ServiceLocator.getHttpClient().createImageCache());
                nameText.setText(ServiceLocator.getHttpClient().getUserName());
                checkInShareContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileLauncher.launchProfile(context, new GroupMember(ServiceLocator.getHttpClient().getUserId()));
                    }
                });
            } else {
                avatarView.setData(sender.getAvatarImage());
                nameText.setText(sender.getName());
                checkInShareContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileLauncher.launchProfile(context, sender);
                    }
                });
            }

            timesText.setText(buildHighlightText(Integer.toString(signCount),
                    context.getString(R.string.rating_share_check_in_check_count, signCount)));

            // The daily count is appended only when it is positive. In non-Chinese locales the
            // container then also gets fixed 240x165 dp layout params.
            if (dailyCount > 0) {
                timesText.append(buildHighlightText(Integer.toString(dailyCount),
                        context.getString(R.string.rating_share_daily_check_in_check_count,
                                dailyCount)));

                if (!DisplayUtils.isChinese()) {
                    checkInShareContainer.setLayoutParams(new FrameLayout.LayoutParams(
                            DisplayUtils.toPixels(240, context), DisplayUtils.toPixels(165, context)));
                }
            }

            // acc_duration is divided by 60 with integer division and shown with the minute
            // string, so 150 becomes 2.
            durationText.setText(buildHighlightText(Integer.toString(accDuration / 60),
                    context.getString(R.string.rating_share_check_in_study_minute, accDuration / 60)));

        } catch (JSONException e) {
        }

    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        avatarView = rootView.findViewById(R.id.pvCheckInAvatar);
        nameText = rootView.findViewById(R.id.tvCheckInName);
        timesText = rootView.findViewById(R.id.tvCheckInTimes);
        waveImage = rootView.findViewById(R.id.imvWave);
        logoImage = rootView.findViewById(R.id.imvLogo);
        durationText = rootView.findViewById(R.id.tvCheckInAccountDuration);

        // The logo is set once, at lookup time, not on each bind.
        logoImage.setImageResource(BaseApplication.getInstance().getSplashTab());
    }

    @Override
    protected void bindContent() {
        checkInShareContainer.setVisibility(View.VISIBLE);
        // Long-press is wired here, because this class does not override setupLongClick.
        checkInShareContainer.setOnLongClickListener(this);
        bindViews();
    }
}
