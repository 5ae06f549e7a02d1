/*
 * Exercises three picture screens: picking from remote pictures, the big-picture viewer with its
 * selection limit, and drag sorting. Each test launches a screen from a bare host activity through
 * the screen's static starter. open then takes the intent the host started, checks its target
 * class and builds that screen from it. Results are read from the finished screen's result intent,
 * and sorting is checked on the very list passed to the starter.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import cn.obvalia.talk.R;
import cn.obvalia.talk.image.MediaInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picture screens: choosing among remote pictures, the big-picture viewer and sorting.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /**
     * Takes the host's next pending start, so a start must already have happened; it asserts the
     * target class before building the activity through its full lifecycle with that intent.
     */
    private static <T extends Activity> T open(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Builds count entries with two URLs each; the second is the one read back through
     * getOriginUrl, so entry i has the origin o{i}.jpg.
     */
    private static ArrayList<MediaInfo> photos(int count) {
        ArrayList<MediaInfo> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new MediaInfo("http://127.0.0.1/t" + i + ".jpg", "http://127.0.0.1/o" + i + ".jpg"));
        }
        return list;
    }

    @Test
    public void remotePictureIsPickedOrPreviewed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectRemotePicturesActivity.start(host, new RemotePictureOptions(photos(3), 1), "t", 7);
        SelectRemotePicturesActivity screen = open(host, SelectRemotePicturesActivity.class);
        GridView grid = (GridView) screen.findViewById(R.id.viewPictures).findViewById(android.R.id.list);
        // If the grid is not found under android.R.id.list, the decor view tree is searched for
        // the first GridView.
        if (grid == null) {
            grid = findGrid(screen.getWindow().getDecorView());
        }
        // a blank whiteboard comes first, then the pictures
        ListAdapter adapter = grid.getAdapter();
        assertEquals(4, adapter.getCount());

        // ticking the second picture and confirming returns it with its index
        View cell = adapter.getView(2, null, grid);
        cell.findViewById(R.id.imvSelector).performClick();
        screen.findViewById(R.id.textConform).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("http://127.0.0.1/o1.jpg",
                ((MediaInfo) shadow.getResultIntent().getSerializableExtra("selected_inner_photo")).getOriginUrl());
        // The default -2 differs from any index, so a missing extra cannot pass as 1.
        assertEquals(1, shadow.getResultIntent().getIntExtra("selected_inner_photo_position", -2));

        // a tap on a photo opens the selectable preview at that picture
        adapter.getView(3, null, grid).findViewById(R.id.imvPhoto).performClick();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowBigPictureActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getIntExtra("index", -1));
        assertTrue(preview.getBooleanExtra("select_able", false));
    }

    /**
     * Searches depth-first in child order and returns the first GridView found, or null when the
     * tree has none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView found = findGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bigPictureSelectionKeepsToTheLimit() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<PictureSource.LocalPicture> list = new ArrayList<>();
        list.add(new PictureSource.LocalPicture("/sdcard/a.jpg"));
        list.add(new PictureSource.LocalPicture("/sdcard/b.jpg"));
        // Two local pictures are passed with 1 and 2 among the arguments; the checked picture
        // turns out to be b.jpg, the one at index 1, and the counter below shows a limit of 2.
        ShowBigPictureActivity.startWithPictures(host, list, 1, true, false,
                new ArrayList<PictureSource.LocalPicture>(), 2, 5);
        ShowBigPictureActivity screen = open(host, ShowBigPictureActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vgBottom).getVisibility());

        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(true);
        // One picture selected out of a limit of 2 gives the label (1/2) after the ok text.
        assertEquals(screen.getString(R.string.ok) + "(1/2)",
                ((Button) screen.findViewById(R.id.bnSend)).getText().toString());
        screen.findViewById(R.id.bnSend).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("send", false));
        ArrayList<?> selected = (ArrayList<?>) result.getSerializableExtra("selected_pics");
        // The selected list holds the checked picture, b.jpg, the second in the list.
        assertEquals("/sdcard/b.jpg", ((PictureSource.LocalPicture) selected.get(0)).getPath());

        // an empty list opens nothing; view-only mode hides the bars and counts pictures
        ShowBigPictureActivity.startWithPictures(host, new ArrayList<PictureSource.LocalPicture>(), 0,
                false, false, null, 0, 0);
        // With no pictures, the starter starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        ShowBigPictureActivity.startWithPictures(host, list, 0, false, false, null, 0, 0);
        ShowBigPictureActivity viewer = open(host, ShowBigPictureActivity.class);
        assertEquals(View.GONE, viewer.findViewById(R.id.vgBottom).getVisibility());
        // View-only mode at index 0 of two pictures shows the count 1/2.
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void photosAreSortedInPlace() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<MediaInfo> list = photos(3);
        MediaInfo first = list.get(0);
        PhotosSortActivity.start(host, list, 3);
        PhotosSortActivity screen = open(host, PhotosSortActivity.class);
        DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.dynamic_grid);
        assertEquals(3, grid.getAdapter().getCount());
        // The grid is already in edit mode as soon as the screen opens.
        assertTrue(grid.isEditMode());

        // dragging the first photo onto the third moves it there in the caller's list
        View from = grid.getChildAt(0);
        View to = grid.getChildAt(2);
        // A synthetic press at the centre of the first cell, a move to the centre of the third,
        // and a release there, at 0, 10 and 20 ms.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
        // The caller's own list now has the first photo at index 2 and still three entries, which
        // shows the sort changes the list that was passed in.
        assertEquals(first, list.get(2));
        assertEquals(3, list.size());

        screen.onBackPressed();
        // Pressing back finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
