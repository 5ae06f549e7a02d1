/*
 * show() looks the dialog up on the root activity, but builds the new one with the caller's
 * activity, which it keeps for launching screens. The container, though, comes from the root
 * activity. Each click dismisses first, then acts by id. The change-level button starts the level
 * list with the current level, the level list and requestCode. The avatar runs the given listener
 * or the default profile launch. The close icon only dismisses. Outside presses also only dismiss,
 * and no result listener exists.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import java.util.ArrayList;

/**
 * Student card shown during a course call: the student and the course level in use. "Change
 * level" opens the level list for a result under requestCode (the picked level comes back in
 * "selected_level"); tapping the student opens the profile, or runs onProfileClick when one is
 * given. Attached to the activity's R.id.rootView.
 */
public class SelectCourseLevelDialog extends FrameLayout implements View.OnClickListener {
    /**
     * The caller's activity, kept apart from the root one resolved for the container.
     */
    private Activity activity;
    /**
     * Container from the root activity; display() and dismiss() add to and remove from it.
     */
    private ViewGroup parentView;
    /**
     * The card area; a down press outside its visible rect dismisses.
     */
    private View dialogFrame;
    private GroupMember student;
    /**
     * Passed unchanged to the level list when the level is changed.
     */
    private ArrayList<CourseLevel> levels;
    /**
     * May be null: the label then shows the "none" text, and null is handed on to the level list.
     */
    private CourseLevel selectedLevel;
    /**
     * Passed unchanged to the level list screen.
     */
    private int requestCode;
    /**
     * Optional; when null, the avatar opens the default profile.
     */
    private View.OnClickListener onProfileClick;

    public SelectCourseLevelDialog(Context context) {
        super(context);
    }

    public SelectCourseLevelDialog(Activity activity, GroupMember student, ArrayList<CourseLevel> levels,
                                   CourseLevel selectedLevel, int requestCode, View.OnClickListener onProfileClick) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.view_select_course_level_dialog, this);
        setId(R.id.view_select_course_level_dialog);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.activity = activity;
        this.student = student;
        this.levels = levels;
        this.selectedLevel = selectedLevel;
        this.requestCode = requestCode;
        this.onProfileClick = onProfileClick;
        // The container is taken from the root activity, while this.activity stays the caller.
        parentView = findRootView(UiUtils.getRootActivity(activity));
        dialogFrame = findViewById(R.id.alertDlgFrame);

        PictureView avatarView = findViewById(R.id.pvAvatar);
        // student must be non-null; its avatar and name are read here.
        avatarView.setData(student.getAvatarImage());
        ((TextView) findViewById(R.id.tvName)).setText(student.getRemarkOrEnName());
        ((TextView) findViewById(R.id.tvLevel)).setText(selectedLevel == null
                ? activity.getString(R.string.select_course_level_none) : selectedLevel.getName());
        avatarView.setOnClickListener(this);
        findViewById(R.id.bnChangeLevel).setOnClickListener(this);
        findViewById(R.id.imvClose).setOnClickListener(this);
    }

    public static SelectCourseLevelDialog show(GroupMember student, ArrayList<CourseLevel> levels,
                                               CourseLevel selectedLevel, Activity activity, int requestCode,
                                               View.OnClickListener onProfileClick) {
        SelectCourseLevelDialog dialog = null;
        Activity root = UiUtils.getRootActivity(activity);
        // Nothing is shown, and null is returned, when the root activity has no root view.
        if (UiUtils.findRootView(root) != null) {
            dialog = findDialog(root);
            if (dialog != null) {
                // The old card goes without any callback before the new one is built.
                dialog.dismiss();
            }
            // The level list is started from the caller, so its result comes back there.
            dialog = new SelectCourseLevelDialog(activity, student, levels, selectedLevel, requestCode,
                    onProfileClick);
            dialog.display();
        }
        return dialog;
    }

    private static SelectCourseLevelDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_select_course_level_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    public void display() {
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            // Only a GONE dialog is added, so a repeat call does not attach the view twice.
            parentView.addView(this);
        }
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            // Guarded by visibility, so the dismiss() at the top of onClick and a later outside
            // press do not remove the view twice.
            parentView.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The id is read before dismissing, and the overlay is gone before any new screen or
        // callback runs.
        dismiss();
        if (R.id.bnChangeLevel == id) {
            // Started from the caller's activity with requestCode, so the picked level returns
            // through that activity's result.
            OfficialCourseLevelSelectActivity.start(activity, selectedLevel, levels, requestCode);
        } else if (R.id.pvAvatar == id) {
            // A given listener replaces the profile launch entirely and receives the avatar view.
            if (onProfileClick != null) {
                onProfileClick.onClick(v);
            } else {
                ProfileLauncher.launchProfile(activity, student);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down presses are tested; one outside the card closes it with no action.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            dialogFrame.getGlobalVisibleRect(frame);
            if (!frame.contains((int) event.getRawX(), (int) event.getRawY())) {
                dismiss();
            }
        }
        // Every touch is consumed, so nothing behind the card reacts.
        return true;
    }
}
