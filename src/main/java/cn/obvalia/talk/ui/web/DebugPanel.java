package cn.obvalia.talk.ui.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Log panel for web pages: a translucent full-screen overlay that lists the lines a page sends
 * through the bridge's core.log call, newest at the bottom.
 */
public class DebugPanel extends ScrollView {

    private final TextView logView;

    public DebugPanel(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        logView = new TextView(context);
        logView.setTextColor(Color.GREEN);
        logView.setTextSize(11);
        addView(logView, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates a panel laid over the whole content area of the activity behind context. A context
     * that is no activity gets a panel that is not shown anywhere.
     */
    public static DebugPanel installFullScreen(Context context) {
        DebugPanel panel = new DebugPanel(context);
        if (context instanceof Activity) {
            ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
            content.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return panel;
    }

    /**
     * Adds msg as a new line and scrolls to it.
     */
    public void appendLog(String msg) {
        logView.append(msg + "\n");
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_DOWN);
            }
        });
    }
}
