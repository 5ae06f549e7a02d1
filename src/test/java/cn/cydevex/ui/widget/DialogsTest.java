/*
 * Answers each dialog by clicking views found by id under the root, then compares what the
 * callbacks appended to one shared answers list. Most widgets are driven through static show,
 * isShowing, dismiss or cancel helpers that take the activity, and those helpers return whether a
 * dialog was actually open. The date picker is the exception: it is built as an instance and
 * answered through its positive button. setUp builds a plain activity and sets a FrameLayout with
 * the rootView id as its content view.
 */
package cn.cydevex.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cydevex.res.ResourceIds;

/**
 * Each overlay dialog shown in an activity whose root view carries the rootView id, and answered
 * through its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {
    private Activity activity;
    private FrameLayout root;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        // click and every lookup search this root, so the dialogs' views have to end up inside it.
        root.setId(ResourceIds.Id.rootView);
        activity.setContentView(root);
    }

    private void click(int id) {
        // performClick runs the click listener at once, so answers is already updated when it
        // returns.
        root.findViewById(id).performClick();
    }

    @Test
    public void alertAndInputDialogsReportTheButtonPressed() {
        // The callback receives true for confirm and false for cancel, as the final answers list
        // shows.
        SDAlertDlg.showWithTitle(null, "Delete?", activity, answers::add);
        assertTrue(SDAlertDlg.isShowing(activity));
        // An empty title falls back to the default one.
        assertEquals("Notice", ((TextView) root.findViewById(ResourceIds.Id.title)).getText().toString());
        click(ResourceIds.Id.bnConfirm);
        assertFalse(SDAlertDlg.isShowing(activity));

        SDAlertDlg.show("Delete?", activity, answers::add);
        click(ResourceIds.Id.bnCancel);
        SDAlertDlg.show("Delete?", activity, answers::add);
        // dismissExisting returns true only while an alert is open; this dismissal also reports
        // false, which is the third answer.
        assertTrue(SDAlertDlg.dismissExisting(activity));
        assertFalse(SDAlertDlg.dismissExisting(activity));
        assertEquals(Arrays.asList(true, false, false), answers);

        answers.clear();
        SDInputAlertDlg.show("Name", "", activity, (confirm, text) -> answers.add(confirm + ":" + text));
        ((EditText) root.findViewById(ResourceIds.Id.etInput)).setText("  Lily ");
        // The entered text arrives trimmed, so "  Lily " is reported as "Lily".
        click(ResourceIds.Id.bnConfirm);
        SDInputAlertDlg.show("Name", "old", activity, (confirm, text) -> answers.add(confirm + ":" + text));
        // Dismissing the input dialog reports false with null text, and its view leaves the root.
        assertTrue(SDInputAlertDlg.dismiss(activity));
        assertEquals(Arrays.asList("true:Lily", "false:null"), answers);
        assertNull(root.findViewById(ResourceIds.Id.view_input_alert_dlg));
    }

    @Test
    public void sheetsAndTipsReportTheChosenItem() {
        // Clicking a row of the action sheet reports that row's text.
        XCActionSheet.show(activity, new ArrayList<>(Arrays.asList("Camera", "Album")), answers::add);
        ViewGroup actions = root.findViewById(ResourceIds.Id.vgActionContainer);
        assertEquals(2, actions.getChildCount());
        // The last row hides its divider.
        assertEquals(View.GONE, actions.getChildAt(1).findViewById(ResourceIds.Id.dividerLine).getVisibility());
        // Clicking the second row reports "Album" and removes the sheet from the root.
        actions.getChildAt(1).findViewById(ResourceIds.Id.tvItem).performClick();
        assertNull(root.findViewById(ResourceIds.Id.viewActionSheet));

        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        items.add(new XCEditSheet.SheetItem(7, "Edit"));
        items.add(new XCEditSheet.SheetItem(9, "Delete"));
        // Edit sheet rows report their item id, so clicking the second row adds 9 and not its
        // text.
        XCEditSheet.show(activity, "", items, answers::add);
        // An empty title is hidden.
        assertEquals(View.GONE, root.findViewById(ResourceIds.Id.tvTitle).getVisibility());
        ((ViewGroup) root.findViewById(ResourceIds.Id.vgActionContainer)).getChildAt(1).performClick();
        assertEquals(Arrays.asList("Album", 9), answers);

        XCTipsDlg.show(activity, "Saved");
        assertEquals("Saved", ((TextView) root.findViewById(ResourceIds.Id.tvMessage)).getText().toString());
        // dismiss returns true only while a tips overlay is shown, so the second call finds none.
        assertTrue(XCTipsDlg.dismiss(activity));
        assertFalse(XCTipsDlg.dismiss(activity));
    }

    @Test
    public void loadingDialogShowsOnceUntilDismissed() {
        LoadingDialog.show(activity);
        // A second show on the same activity, this time with progress text.
        LoadingDialog.show(activity, "1 / 3");
        assertTrue(LoadingDialog.isShowing(activity));
        // A second show updates the one overlay instead of stacking another.
        int overlays = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LoadingDialog) overlays++;
        }
        assertEquals(1, overlays);
        assertEquals("1 / 3", ((TextView) root.findViewById(ResourceIds.Id.textProgress)).getText().toString());
        // cancelIfShowing closes the overlay and reports true once; afterwards neither it nor
        // dismiss finds an overlay.
        assertTrue(LoadingDialog.cancelIfShowing(activity));
        assertFalse(LoadingDialog.cancelIfShowing(activity));
        assertFalse(LoadingDialog.dismiss(activity));
    }

    @Test
    public void datePickerReportsTheChosenDay() throws Exception {
        // The picker starts at 2020, month 0, day 1, and the listener receives year, month, day
        // and the millis of the chosen day.
        DatePickerDlg dlg = new DatePickerDlg(activity, 2020, 0, 1,
                (year, month, day, millis) -> answers.addAll(Arrays.asList(year, month, day, millis)));
        dlg.show();
        DatePicker picker = dlg.getDatePicker();
        assertNotNull(picker);
        picker.updateDate(2021, 1, 28);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click and before answers is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Local midnight of the picked day, parsed with a one-based month, so month index 1 here
        // is written as 2.
        long expected = new SimpleDateFormat("yyyy-M-d").parse("2021-2-28").getTime();
        // The month stays zero-based, the time is of that local day.
        assertEquals(Arrays.asList(2021, 1, 28, expected), answers);
    }
}
