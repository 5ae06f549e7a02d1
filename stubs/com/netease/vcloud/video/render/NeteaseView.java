// Stand-in for the Netease SDK's camera preview renderer (com.netease.vcloud.video.render), which
// is not served: a plain view that draws nothing.
package com.netease.vcloud.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NeteaseView extends View {
    public NeteaseView(Context context) {
        super(context);
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
