/*
 * A clickable span that opens its URL in WebViewActivity using the tapped view's context, and
 * draws the link without an underline.
 */
package cn.obvalia.talk.ui.utils.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.obvalia.talk.ui.web.WebViewActivity;

public class WebUrlSpan extends ClickableSpan {
    private String url;

    public WebUrlSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        WebViewActivity.open(widget.getContext(), url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
