/*
 * Shows the available course levels under a tip header row and returns the one the user taps. The
 * current level and the full list come from intent extras set by start. Tapping a non-null level
 * puts it in the result under "selected_level" with RESULT_OK and finishes.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.TextRowFactory;

import java.util.ArrayList;

public class OfficialCourseLevelSelectActivity extends BaseActivity {

    private ListView levelList;
    private CourseLevel selectedLevel;
    private ArrayList<CourseLevel> levels;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_official_course_level_select;
    }

    @Override
    protected void getViews() {
        levelList = findViewById(R.id.lvLevels);
    }

    @Override
    protected boolean initData() {
        selectedLevel = (CourseLevel) getIntent().getSerializableExtra("level");
        levels = (ArrayList<CourseLevel>) getIntent().getSerializableExtra("levels");
        // Returns false when the levels extra is absent or empty; true only when there is at least
        // one level to list.
        return levels != null && !levels.isEmpty();
    }

    @Override
    protected void initViews() {
        // The header is added before setAdapter, since older ListView versions reject
        // addHeaderView once an adapter is set.
        levelList.addHeaderView(TextRowFactory.createTextRow(this, getString(R.string.official_course_free_trial_level_tip2)));
        levelList.setAdapter(new CourseLevelAdapter(this, selectedLevel, levels, new CourseLevelAdapter.OnLevelSelectedListener() {
            @Override
            public void onLevelSelected(CourseLevel level) {
                // A null level is ignored and the screen stays open with no result set.
                if (level != null) {
                    Intent intent = new Intent();
                    intent.putExtra("selected_level", level);
                    setResult(RESULT_OK, intent);
                    OfficialCourseLevelSelectActivity.this.finish();
                }
            }
        }));
    }

    @Override
    protected void registerListeners() {
    }

    /**
     * Both extras are put as Serializable, matching the casts in initData; the list must be an
     * ArrayList for that cast to hold.
     */
    public static void start(Activity activity, CourseLevel level, ArrayList<CourseLevel> levels, int requestCode) {
        Intent intent = new Intent(activity, OfficialCourseLevelSelectActivity.class);
        intent.putExtra("level", level);
        intent.putExtra("levels", levels);
        activity.startActivityForResult(intent, requestCode);
    }

}
