/*
 * Shows short or long toasts through the application context, from either a string resource ID or
 * text; the ID overloads resolve the string and delegate. Null or empty text shows nothing.
 */
package cn.obvalia.talk.device;

import android.text.TextUtils;
import android.widget.Toast;

import cn.obvalia.talk.core.BaseApplication;

public class ToastUtil {

    /**
     * getString throws if strId is not a valid string resource.
     */
    public static void showToast(int strId) {
        ToastUtil.showToast(BaseApplication.getInstance().getResources().getString(strId));
    }

    public static void showToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            Toast.makeText(BaseApplication.getInstance(), str, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(int strId) {
        ToastUtil.showLongToast(BaseApplication.getInstance().getResources().getString(strId));
    }

    public static void showLongToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            Toast.makeText(BaseApplication.getInstance(), str, Toast.LENGTH_LONG).show();
        }
    }
}
