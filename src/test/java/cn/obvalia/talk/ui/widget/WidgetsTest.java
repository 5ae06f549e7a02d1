/*
 * Exercises several custom views on their own inside a bare Robolectric activity. Each test builds
 * a view directly, then checks its child views, visibility or background drawables after calls.
 * The score view, badge, status flag, labelled text input and whiteboard do not depend on each
 * other. The only shared state is the activity that setUp creates before each test.
 */
package cn.obvalia.talk.ui.widget;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.ui.widget.whiteboard.SingleTalkWhiteBoardControllerView;
import cn.obvalia.talk.ui.widget.whiteboard.WhiteBoardImageView;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void scoreViewShowsTheScoreAndEditsOnlyWhenAllowed() throws Exception {
        ScoreView view = new ScoreView(activity);
        // The parsed score carries an id, names in two languages and a fractional score of 3.5;
        // the title check below expects the English name to be the one shown.
        SubjectScore score = new SubjectScore().parse(new JSONObject(
                "{\"key\":\"pron\",\"name\":\"发音\",\"nameen\":\"Pronunciation\",\"score\":3.5}"));

        // false as the second argument leaves the stars read-only (an indicator); true makes them
        // editable, as the later calls show.
        view.setScore(score, false);
        assertEquals("pron", view.getScoreId());
        assertEquals("Pronunciation", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(3.5, view.getRating(), 0.001);
        DoRatingStarView stars = (DoRatingStarView) view.findViewById(R.id.vStar);
        assertTrue(stars.isIndicator());

        // A null score is expected to be ignored entirely, so the stars keep the read-only state
        // from the previous call even though editing was asked for.
        view.setScore(null, true);
        assertTrue("a null score changes nothing", stars.isIndicator());
        view.setScore(score, true);
        assertFalse(stars.isIndicator());
    }

    @Test
    public void redPointCapsAndHidesItsCount() {
        // Built with no attributes, the badge starts hidden before any count is set.
        RedPointNumberView badge = new RedPointNumberView(activity, null);
        assertEquals(View.GONE, badge.getVisibility());
        // Counts above the cap show as 99+. So 150 gives 99+, 7 shows as is, and 0 hides the badge
        // rather than showing zero.
        badge.setData(150);
        assertEquals("99+", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.setData(7);
        assertEquals("7", badge.getText().toString());
        badge.setData(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void statusViewPicksTheFlagSetOfItsType() {
        // The type attribute selects the small flag images; without it the normal set is used, as
        // the second view below shows.
        AttributeSet small = Robolectric.buildAttributeSet().addAttribute(R.attr.type, "small").build();
        StatusView view = new StatusView(activity, small);
        View flag = view.getChildAt(0);
        // A new small view starts on the offline flag; the drawable shadow reports which resource
        // a background was loaded from, which is how the chosen image is identified.
        assertEquals(R.mipmap.flag_status_offline_small, shadowOf(flag.getBackground()).getCreatedFromResId());
        view.setData(ServicerStatus.kBusy);
        assertEquals(R.mipmap.flag_status_busy_small, shadowOf(flag.getBackground()).getCreatedFromResId());
        // A null status leaves the last flag, busy, in place instead of resetting it.
        view.setData(null);
        assertEquals(R.mipmap.flag_status_busy_small, shadowOf(flag.getBackground()).getCreatedFromResId());

        StatusView normal = new StatusView(activity, Robolectric.buildAttributeSet().build());
        normal.setData(ServicerStatus.kOnline);
        assertEquals(R.mipmap.flag_status_online, shadowOf(normal.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void textInputViewRoutesTextByItsWritableAttribute() {
        // writable set to false is expected to show the plain text view and hide the edit field;
        // with no attributes at all the view is writable.
        AttributeSet readOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.left_title, "Name")
                .addAttribute(R.attr.writable, "false")
                .build();
        TextInputView view = new TextInputView(activity, readOnly);
        TextView text = (TextView) view.findViewById(R.id.tvText);
        assertEquals("Name", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.etInput).getVisibility());
        // In read-only mode setText lands in the plain text view.
        view.setText("Ann");
        assertEquals("Ann", text.getText().toString());

        TextInputView writable = new TextInputView(activity, Robolectric.buildAttributeSet().build());
        // A one-element array lets the anonymous listener record the value it receives.
        final String[] changed = new String[1];
        writable.setOnTextChangeListener(new TextInputView.TextChangeListener() {
            @Override
            public void onTextChanged(String value) {
                changed[0] = value;
            }
        });
        // Setting text in code on a writable view is expected both to update getText and to fire
        // the change listener with the same value.
        writable.setText("Bob");
        assertEquals("Bob", writable.getText());
        assertEquals("Bob", changed[0]);
    }

    @Test
    public void whiteBoardKeepsTheCallPagesItIsHandedBackAndSkipsAStrokeWithoutItsStart() {
        SingleTalkWhiteBoardControllerView board = new SingleTalkWhiteBoardControllerView(activity);
        ArrayList<MediaInfo> pages = new ArrayList<>(Arrays.asList(new MediaInfo("a", "a"), new MediaInfo("b", "b")));
        // The same list object is handed in twice. The size check expects the board neither to add
        // to nor to empty the caller's list, and selecting "b" must move to index 1.
        board.setPhotosAndShow(pages, 0);
        board.setPhotoListAndSelect(pages, 1L, "b");
        assertEquals(2, pages.size());
        assertEquals(1, board.getCurrentIndex());

        WhiteBoardImageView drawing = new WhiteBoardImageView(activity);
        drawing.setCanDrawLines(true);
        // A MOVE and an UP with no DOWN before them give no stroke start, so no line should be
        // recorded.
        drawing.onTouch(drawing, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        drawing.onTouch(drawing, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(drawing.getDrawInfos().isEmpty());
    }
}
