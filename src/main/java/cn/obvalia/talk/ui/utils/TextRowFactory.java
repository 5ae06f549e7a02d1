/*
 * Builds a full-width white row holding one centred 14sp text. The outer FrameLayout carries
 * AbsListView.LayoutParams so a ListView can host it, and the inner TextView gets 15dp margins top
 * and bottom.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

/**
 * 创建纯文本行的工厂类
 */
public class TextRowFactory {
    public static View createTextRow(Context context, CharSequence text) {
        Resources r = context.getResources();
        FrameLayout fl = new FrameLayout(context);
        fl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Frame and text both use the white colour, so the margins show the same background as the
        // text.
        fl.setBackgroundColor(r.getColor(AppResources.ColorResources.white));

        TextView textView = new TextView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtils.dp2px(15, context), 0,
                DisplayUtils.dp2px(15, context));
        textView.setLayoutParams(lp);

        // LinkMovementMethod makes clickable spans in the given text respond to taps; plain
        // strings just display.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextColor(r.getColor(AppResources.ColorResources.text_color_92));
        textView.setBackgroundColor(r.getColor(AppResources.ColorResources.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

        textView.setGravity(Gravity.CENTER);
        textView.setText(text);

        fl.addView(textView);

        return fl;
    }
}
