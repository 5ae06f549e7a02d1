// Stand-in for the Agora RTC SDK (io.agora.rtc), which is not served: the view a stream is drawn
// into, with its render mode and user id. Nothing is drawn here.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view) {
        this(view, 1, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
