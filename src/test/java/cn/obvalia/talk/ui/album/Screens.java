/*
 * Helpers the screen tests share. next turns the last intent an activity started into a fully set
 * up activity. shows searches a view tree for text, including rows built from list adapters, and
 * clickRow clicks inside the first adapter row that shows the text. sent picks the last recorded
 * request to a path from the backend's log.
 */
package cn.obvalia.talk.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;

import standin.backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the screens: the next screen, texts shown (also in list rows), row clicks. */
public class Screens {
    /** Builds the activity that from was last asked to start. */
    public static Activity next(Activity from) {
        // Robolectric removes the intent from the started queue, so each started screen can be
        // fetched only once; a null intent fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            // The class is loaded from the intent's component name, and setup() takes the new
            // activity through create, start and resume with that same intent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** True when a TextView on the screen, or in a row of one of its lists, contains text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return true;
        }
        // Adapter rows are built on demand with a null convertView, which also reaches rows that
        // are not yet laid out as children.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (row != null && shows(row, text)) {
                    return true;
                }
            }
        }
        // An AbsListView is also a ViewGroup, so its attached children are searched as well.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the first clickable view of the list row that shows text. */
    public static void clickRow(Activity activity, String text) {
        if (!clickRow(activity.getWindow().getDecorView(), text)) {
            throw new AssertionError("no row shows " + text);
        }
    }

    private static boolean clickRow(View view, String text) {
        // Only adapter rows are candidates, so a matching TextView outside a list is never
        // clicked.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                // A matching row with nothing clickable is skipped, and the search moves on to the
                // next row.
                if (row != null && shows(row, text) && clickFirst(row)) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean clickFirst(View view) {
        // Checked before the children, so the outermost view with a listener is the one clicked.
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickFirst(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The body of the last request the app sent to path, or null. */
    public static JSONObject sent(BackendServer server, String path) throws Exception {
        // Holds the whole recorded request, not only its body; callers read the body field
        // themselves.
        JSONObject found = null;
        List<JSONObject> requests = server.requests();
        for (JSONObject request : requests) {
            // optString yields an empty string for entries without a path, so those entries never
            // match.
            if (path.equals(request.optString("path"))) {
                // Overwritten on each match, so the last request to the path wins.
                found = request;
            }
        }
        return found;
    }
}
