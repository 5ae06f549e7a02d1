package cn.cydevex.net;

import android.content.Context;

/**
 * NetClient under the name some callers use; HttpEngine.Response and HttpEngine.FormPart are
 * NetClient's own nested classes.
 */
public class HttpEngine extends NetClient {
    public HttpEngine(Context context) {
        super(context);
    }
}
