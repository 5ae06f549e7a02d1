/*
 * Copies text to the system clipboard through the android.text ClipboardManager, then shows a
 * success toast; the class keeps no state.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.text.ClipboardManager;

import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.device.ToastUtil;

public class ClipboardUtils {

    public static void copyText(Context context, CharSequence text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setText(text);
        ToastUtil.showToast(StringRes.copy_text_success);
    }
}
