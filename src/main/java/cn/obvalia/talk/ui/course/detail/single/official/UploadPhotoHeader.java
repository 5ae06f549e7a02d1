/*
 * Builds a list header view that lets the user pick a course level from a sheet or request
 * sorting, and forwards both actions to a listener. The constructor inflates the layout, finds the
 * child views, hides the level row when there are no levels, and then attaches click handlers.
 * This order matters because binding and the handlers use the views found in the first step. The
 * header object is stored as the view's tag, so code holding only the view can reach it. The
 * listener can be set after construction; until then, picking a level only updates the shown name.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.ui.widget.TextInputView;

import java.util.ArrayList;

public class UploadPhotoHeader {

    interface OnUploadActionListener {
        void onSortClick();

        void onLevelSelected(CourseLevel level);
    }

    private Activity activity;
    private View headerView;
    private TextView sortText;
    private TextView levelChangeText;
    /**
     * May be null or empty, in which case the level row is hidden and its click handler, which
     * reads this list, cannot be reached by tapping.
     */
    private ArrayList<CourseLevel> levels;
    private TextInputView pictureInput;
    private View levelView;
    private OnUploadActionListener listener;

    public UploadPhotoHeader(Activity activity, ArrayList<CourseLevel> levels) {
        this.activity = activity;
        headerView = LayoutInflater.from(activity).inflate(
                R.layout.view_header_official_course_upload_photo, null);
        headerView.setTag(this);

        this.levels = levels;
        initViews();
        bindData();
        setListeners();
    }

    private void initViews() {
        levelView = headerView.findViewById(R.id.vgLevel);
        sortText = headerView.findViewById(R.id.tvPhotoSort);
        levelChangeText = headerView.findViewById(R.id.tvLevelChange);
        pictureInput = headerView.findViewById(R.id.tiPicture);
    }

    private void bindData() {
        if (levels != null && !levels.isEmpty()) {
            levelView.setVisibility(View.VISIBLE);
        } else {
            levelView.setVisibility(View.GONE);
        }
        pictureInput.setTextColors(activity.getResources().getColor(R.color.text_color_50),
                activity.getResources().getColor(R.color.text_color_50));
    }

    private void setListeners() {
        levelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                // Each sheet item's id is its index in levels, so the selected id maps straight
                // back to a level. For example, choosing the third entry gives id 2, which is
                // levels.get(2).
                for (int i = 0; i < levels.size(); i++) {
                    items.add(new XCEditSheet.SheetItem(i, levels.get(i).getName()));
                }
                XCEditSheet.show(activity, null, items,
                        new XCEditSheet.EditSheetListener() {
                            @Override
                            public void onEditItemSelected(int itemId) {
                                // Ids outside the list are ignored. The chosen name is shown even
                                // when no listener is set.
                                if (itemId < levels.size()) {
                                    CourseLevel level = levels.get(itemId);
                                    levelChangeText.setText(level.getName());
                                    if (listener != null) {
                                        listener.onLevelSelected(level);
                                    }
                                }
                            }
                        });
            }
        });

        sortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSortClick();
                }
            }
        });
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding of both sort and level actions.
     */
    public void setListener(OnUploadActionListener listener) {
        this.listener = listener;
    }
}
