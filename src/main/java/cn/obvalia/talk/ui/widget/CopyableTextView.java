/*
 * Both constructors end in the two-argument one, which installs a long-press listener that passes
 * the view's current text to ClipboardUtils.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.ui.utils.ClipboardUtils;

/**
 * A text view whose text is copied to the clipboard on a long press.
 */
public class CopyableTextView extends TextView {

    public CopyableTextView(Context context) {
        this(context, null);
    }

    public CopyableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The text is read when the press happens, so whatever text was set last is what
                // gets copied.
                ClipboardUtils.copyText(getContext(), getText());
                // Returning true marks the long press as handled, so no further long-click
                // handling follows.
                return true;
            }
        });
    }
}
