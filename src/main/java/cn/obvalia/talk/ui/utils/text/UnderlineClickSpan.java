/*
 * A clickable span that forwards taps to an optional View.OnClickListener and sets the underline
 * from a flag instead of always drawing it.
 */
package cn.obvalia.talk.ui.utils.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class UnderlineClickSpan extends ClickableSpan {

    private View.OnClickListener listener;
    private boolean underlined = false;

    public UnderlineClickSpan(View.OnClickListener listener, boolean underlined) {
        this.listener = listener;
        this.underlined = underlined;
    }

    @Override
    public void onClick(View widget) {
        if (null != listener) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call applies the default link styling, and the next line then overrides only
        // the underline.
        super.updateDrawState(ds);
        ds.setUnderlineText(underlined);
    }
}
