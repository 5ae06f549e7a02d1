/*
 * Holds a one-text row inflated from the chat time layout and tagged with itself, so a recycled
 * view leads back to this holder; setTime changes the shown text and is used for both time
 * separators and tips.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;

public class TimeItemView {

    private TextView timeText;
    private View view;

    public TimeItemView(Context context) {
        view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_chat_time, null);
        view.setTag(this);
        findViews();
    }

    private void findViews() {
        timeText = view.findViewById(AppResources.IdResources.tvTime);
    }

    public View getView() {
        return view;
    }

    public void setTime(String text) {
        timeText.setText(text);
    }

}
