/*
 * Tests the servicer filter screen: picking only a start time and committing shows an alert and
 * keeps the screen open, while picking both times finishes it with RESULT_OK. The result holds
 * both times and the label array. Dates are fed straight into onDateTimeSet after clicking the
 * time field they belong to.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources.IdResources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The servicer filter returns its labels and time range; half a range is refused. */
@RunWith(RobolectricTestRunner.class)
public class ServicerFilterTest {
    @Test
    public void filterNeedsBothTimesOrNone() {
        ServicerFilterActivity activity = Robolectric.buildActivity(ServicerFilterActivity.class).setup().get();
        // Clicking the start field first decides which time the next onDateTimeSet fills.
        activity.findViewById(IdResources.tvStartTime).performClick();
        // 90500 ms becomes 90 in the result, because the value is sent in whole seconds,
        // truncated.
        activity.onDateTimeSet(new Date(90500), "");
        activity.findViewById(IdResources.btnCommit).performClick();
        // Only a start time: a tip, and the screen stays.
        assertTrue(SDAlertDlg.isShowing(activity));
        assertFalse(activity.isFinishing());
        // Dismisses the alert through its confirm button so the screen can be used again.
        activity.findViewById(ResourceIds.Id.view_alert_dlg).findViewById(ResourceIds.Id.bnConfirm).performClick();

        activity.findViewById(IdResources.tvEndTime).performClick();
        // 190000 ms becomes 190 seconds in the result.
        activity.onDateTimeSet(new Date(190000), "");
        activity.findViewById(IdResources.btnCommit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(90, shadowOf(activity).getResultIntent().getLongExtra("starttime", -1));
        assertEquals(190, shadowOf(activity).getResultIntent().getLongExtra("endtime", -1));
        // The labels come back as a JSON array string in the "array" extra.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("array").startsWith("["));
    }
}
