/*
 * Lets the user browse one courseware's pictures at a time and return a single picture to the
 * caller. start packs the list, a preselected courseware and flags into the intent; initData reads
 * them back and falls back to the first courseware. Clicking the title toggles a drop-down of
 * coursewares. Choosing a different courseware loads its pictures, either from its own list or, if
 * that list is empty, through CoursewareApi behind a loading dialog, and shows them in a
 * RemotePictureFragment. A pick from that fragment, or from the local picker under request 1001,
 * ends the activity with the photo, its index and the courseware, but only when canSelect is true.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.RemotePictureFragment;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;

import java.util.ArrayList;

public class SelectCourseWareActivity extends BaseActivity implements View.OnClickListener, RemotePictureFragment.RemotePictureListener {
    private RemotePictureFragment pictureFragment;
    private ArrayList<CourseWare> courseWares;
    private TextView titleView;
    private CourseWareListView courseWareList;
    private CourseWare selectedCourseWare;
    /**
     * Controls both whether a pick is returned and whether the fragment shows its bottom bar;
     * allowSelect starts as a copy of it.
     */
    private boolean canSelect;
    private boolean isLandscape;
    private boolean needLocal;
    private boolean allowSelect = true;
    /**
     * One picture at most, both in the fragment and in the local picker.
     */
    private int selectCount = 1;

    /**
     * Same as the full form, with the local picker enabled.
     */
    public static void start(Activity activity, ArrayList<CourseWare> courseWares, CourseWare selected, int request, boolean canSelect, boolean isLandscape) {
        start(activity, courseWares, selected, request, canSelect, isLandscape, true);
    }

    public static void start(Activity activity, ArrayList<CourseWare> courseWares, CourseWare selected, int request, boolean canSelect, boolean isLandscape, boolean needLocal) {
        // With no coursewares nothing starts, so the caller gets no result for this request.
        if (courseWares == null || courseWares.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, SelectCourseWareActivity.class);
        intent.putExtra("course_wares", courseWares);
        intent.putExtra("course_ware", selected);
        intent.putExtra("can_select", canSelect);
        intent.putExtra("is_landscape", isLandscape);
        intent.putExtra("need_local", needLocal);
        activity.startActivityForResult(intent, request);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_remote_pictures;
    }

    @Override
    protected void getViews() {
        getMNavBar().setLeftText("");
        // The right text is the way into the local picker opened in onNavBarRightViewClick.
        if (needLocal) {
            getMNavBar().setRightText(getString(R.string.local_picture));
        }

        // The nav bar's centre view is the title; its id is tvCenter, which onClick matches.
        titleView = getMNavBar().getTvCenter();
        titleView.setVisibility(View.VISIBLE);
        courseWareList = findViewById(R.id.courseWareList);
    }

    @Override
    protected boolean initData() {
        if (getIntent() == null) {
            return false;
        }

        // start only launches with a non-empty list, which the get(0) fallback below depends on.
        courseWares = (ArrayList<CourseWare>) getIntent().getSerializableExtra("course_wares");
        selectedCourseWare = (CourseWare) getIntent().getSerializableExtra("course_ware");
        // Each flag defaults to true when its extra is missing.
        canSelect = getIntent().getBooleanExtra("can_select", true);
        isLandscape = getIntent().getBooleanExtra("is_landscape", true);
        needLocal = getIntent().getBooleanExtra("need_local", true);
        allowSelect = canSelect;

        if (selectedCourseWare == null) {
            selectedCourseWare = courseWares.get(0);
        }

        return true;
    }

    @Override
    protected void initViews() {
        // In landscape the drop-down is half the screen width, for example 960 px on a
        // 1920-px-wide screen; otherwise it is 216 dp. It is centred under the nav bar with a 2 dp
        // top gap.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(isLandscape ? (DisplayUtils.getScreenWidth(this) / 2) : DisplayUtils.dipToPx(216.0f, this), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, R.id.navBar);
        params.setMargins(0, DisplayUtils.dipToPx(2.0f, this), 0, 0);
        courseWareList.setLayoutParams(params);

        // The adapter goes in first, then the toggle sets the title text and arrow, or hides both
        // when there is one courseware, and then the preselected courseware's pictures load.
        setupCourseWareList();
        toggleCourseWareList();
        loadPictures();
    }

    private void showPictures(ArrayList<MediaInfo> pictures) {
        if (pictureFragment != null) {
            // Detaches the outgoing fragment so it can no longer report picks once it has been
            // replaced.
            pictureFragment.setListener(null);
        }

        pictureFragment = RemotePictureFragment.newInstance(pictures, selectCount, allowSelect);
        pictureFragment.setListener(this);
        pictureFragment.setShowBottomBar(canSelect);
        // Replacing rather than adding keeps one picture fragment in the container after each
        // courseware switch.
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, pictureFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled. Request 1001 is the local picker from
        // onNavBarRightViewClick, and any other request is passed on to the current fragment.
        if (Activity.RESULT_OK == resultCode) {
            if (1001 == requestCode) {
                ArrayList<PictureSource.LocalPicture> localPictures = (ArrayList<PictureSource.LocalPicture>) data.getSerializableExtra("pics");
                if (null != localPictures && !localPictures.isEmpty()) {
                    PictureSource.LocalPicture localPicture = localPictures.get(0);
                    // The local path fills both MediaInfo paths. The index is -1 because the
                    // picture has no position in the courseware's list.
                    finishWithPicture(new MediaInfo(localPicture.getPath(), localPicture.getPath(), localPicture.isEnabled()), -1);
                }
            } else {
                if (pictureFragment != null) {
                    pictureFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void setupCourseWareList() {
        ListView listView = courseWareList.getListCourseWare();
        final CourseWareAdapter adapter = new CourseWareAdapter(this, courseWares);
        adapter.setListener(new CourseWareAdapter.OnCourseWareSelectedListener() {
            @Override
            public void onCourseWareSelected(CourseWare courseWare) {
                // Coursewares are matched by lesson id. Picking the current one only closes the
                // drop-down; picking another switches, closes the drop-down, and loads its
                // pictures.
                if (courseWare.getLessonId() == selectedCourseWare.getLessonId()) {
                    toggleCourseWareList();
                } else {
                    selectedCourseWare = courseWare;
                    toggleCourseWareList();
                    loadPictures();
                }
            }
        });
        listView.setAdapter(adapter);
    }

    void toggleCourseWareList() {
        // With one courseware there is nothing to choose, so the title and the drop-down are
        // hidden. Otherwise visibility flips, with a down arrow when closed and an up arrow when
        // open.
        if (courseWares.size() == 1) {
            titleView.setVisibility(View.INVISIBLE);
            courseWareList.setVisibility(View.INVISIBLE);
        } else {
            if (courseWareList.getVisibility() == View.VISIBLE) {
                courseWareList.setVisibility(View.INVISIBLE);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
            } else {
                courseWareList.setVisibility(View.VISIBLE);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrorw_up, 0);
            }

            titleView.setText(selectedCourseWare.getName());
        }
    }

    @Override
    protected void registerListeners() {
        // A title click reaches onClick, which toggles the drop-down.
        titleView.setOnClickListener(this);
    }

    @Override
    public void onPictureSelected(MediaInfo picture, int index) {
        finishWithPicture(picture, index);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.tvCenter == id) {
            toggleCourseWareList();
        }
    }

    private void finishWithPicture(MediaInfo picture, int index) {
        // When canSelect is false a pick does nothing and the activity stays open.
        if (canSelect) {
            Intent intent = new Intent();
            intent.putExtra("selected_course_ware_photo", picture);
            intent.putExtra("selected_course_ware_position", index);
            intent.putExtra("selected_course_ware", selectedCourseWare);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void loadPictures() {
        // An empty picture list is fetched by kid, class id and lesson id. A failure only
        // dismisses the dialog and leaves the previous fragment in place. Fetched pictures are not
        // stored on the courseware, so switching back to it fetches them again.
        if (selectedCourseWare.getCoursewares().isEmpty()) {
            LoadingDialog.show(this);
            CoursewareApi.getCourseware(selectedCourseWare.getKid(), selectedCourseWare.getClassId(), selectedCourseWare.getLessonId(), new CoursewareApi.CoursewareListCallback() {
                @Override
                public void onFailure(String errorString) {
                    LoadingDialog.dismiss(SelectCourseWareActivity.this);
                }

                @Override
                public void onSuccess(ArrayList<MediaInfo> pictures) {
                    LoadingDialog.dismiss(SelectCourseWareActivity.this);
                    showPictures(pictures);
                }
            });
        } else {
            showPictures(selectedCourseWare.getCoursewares());
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // The local picker takes the same limits as the fragment: at most selectCount pictures,
        // multi-select as allowSelect, and the same orientation.
        PictureSelectOptions options = new PictureSelectOptions();
        options.maxCount = selectCount;
        options.allowMultiSelect = allowSelect;
        options.landscape = isLandscape;
        SelectLocalPicturesActivity.start(this, options, 1001);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Landscape mode requests sensor landscape on every resume.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
