/*
 * Shows a member's profile card as a full-screen overlay that is added straight into the root
 * activity's view hierarchy. The static show() finds the root activity, dismisses any card already
 * attached under the same view id, then builds a new card and displays it. The constructor
 * inflates the layout, copies the caller's follow flag into the follow manager, fills the views,
 * and only then wires the click handlers. The follow button sends a toggle request and redraws
 * only when that request succeeds, reading its state from the manager each time. The close icon or
 * a touch outside the card frame removes the overlay.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.EventReporter;

public class TogetherInfoDialog extends FrameLayout implements View.OnClickListener {

    private GroupMember member;
    private FollowManager followManager;
    private ViewGroup parentView;
    private View dialogFrame;
    private ImageView closeButton;
    private ImageView avatarView;
    private TextView togetherTimeView;
    private TextView englishNameView;
    private TextView userNameView;
    private TextView accountTypeView;
    private TextView followView;
    private int togetherTime;
    private boolean follow;

    /**
     * Inflates nothing and leaves every field null; only the four-argument constructor builds a
     * card that can be displayed.
     */
    public TogetherInfoDialog(Context context) {
        super(context);
    }

    public TogetherInfoDialog(Activity context, GroupMember member, int togetherTime, boolean follow) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_together_info_dlg, this);
        // The fixed id lets findExisting locate an attached card inside the root view, so show()
        // can replace it instead of stacking a second one.
        setId(R.id.view_together_info_dlg);
        // Starting as GONE is what allows display(), which acts only when the view is GONE, to
        // attach the card.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        followManager = ServiceLocator.getSessionStore();

        this.member = member;
        this.togetherTime = togetherTime;
        this.follow = follow;
        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        closeButton = findViewById(R.id.imvClose);
        avatarView = findViewById(R.id.imvAvatar);
        togetherTimeView = findViewById(R.id.tvTogetherTime);
        englishNameView = findViewById(R.id.tvEnglishName);
        userNameView = findViewById(R.id.tvUserName);
        accountTypeView = findViewById(R.id.tvAccountType);
        followView = findViewById(R.id.tvFollow);

        // bindData writes into the views looked up above, so it must run after them.
        bindData();
        bindListeners();
    }

    private static TogetherInfoDialog findExisting(Activity activity) {
        Activity root = UiUtils.getRootActivity(activity);
        View rootView = findRootView(root);
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_together_info_dlg);
    }

    /**
     * Returns null and only logs when the root view cannot be found, so callers must handle a null
     * result.
     */
    public static TogetherInfoDialog show(Activity context, GroupMember member, int togetherTime, boolean follow) {
        TogetherInfoDialog dialog = null;
        context = UiUtils.getRootActivity(context);
        if (UiUtils.findRootView(context) == null) {
            Logger.error("getRootView failed: " + context.getLocalClassName());
        } else {
            dialog = findExisting(context);
            if (dialog != null) {
                // Removes the previous card first, so a root view holds at most one instance.
                dialog.dismiss();
            }
            dialog = new TogetherInfoDialog(context, member, togetherTime, follow);
            dialog.display();
        }
        return dialog;
    }

    private static ViewGroup findRootView(Activity context) {
        return UiUtils.findRootView(context);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this);
        followView.setOnClickListener(this);
    }

    private void bindData() {
        // The caller's flag overwrites whatever the manager held for this id, so the button starts
        // from the caller's view of the state.
        if (follow) {
            followManager.markFollowed(member.getId());
        } else {
            followManager.unmarkFollowed(member.getId());
        }
        ServiceLocator.getPushService().displayWithDefault(member.getAvatar(), avatarView,
                R.mipmap.default_avatar);
        // Tutors show the bare name and hide the English-name line; classmates get a
        // nickname-prefixed name and show the English name only when it is non-empty.
        if (member.isTutor()) {
            accountTypeView.setBackgroundResource(R.drawable.member_type_teacher);
            accountTypeView.setText(getContext().getString(R.string.teacher));
            englishNameView.setVisibility(GONE);
            userNameView.setVisibility(VISIBLE);
            userNameView.setText(member.getName());
        } else {
            accountTypeView.setBackgroundResource(R.drawable.member_type_student);
            accountTypeView.setText(getContext().getString(R.string.classmate));
            userNameView.setVisibility(VISIBLE);
            userNameView.setText(getContext().getString(R.string.account_info_nickname) + ":" + member.getName());
            if (!TextUtils.isEmpty(member.getEnNameOrName())) {
                englishNameView.setVisibility(VISIBLE);
                englishNameView.setText(member.getEnNameOrName());
            } else {
                englishNameView.setVisibility(GONE);
            }
        }

        // Only exactly zero hides the line; any other value, negative included, is formatted into
        // the string.
        if (0 == togetherTime) {
            togetherTimeView.setVisibility(GONE);
        } else {
            togetherTimeView.setVisibility(VISIBLE);
            togetherTimeView.setText(getContext().getString(R.string.course_class_together_time, togetherTime));
        }

        refreshFollowButton();
    }

    /**
     * Reads the manager rather than the follow field, so after a successful toggle it shows the
     * state the callback stored.
     */
    private void refreshFollowButton() {
        if (followManager.isFollowed(member.getId())) {
            followView.setBackgroundResource(R.drawable.servicer_profile_unfollow);
            followView.setText(getContext().getString(R.string.already_followed));
        } else {
            followView.setBackgroundResource(R.drawable.servicer_profile_follow);
            followView.setText(getContext().getString(R.string.favourite));
        }
    }

    public void display() {
        // The guard stops a second call from adding the same child twice, which addView would
        // reject because the view already has a parent.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(TogetherInfoDialog.this);
        }
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(TogetherInfoDialog.this);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.tvFollow == id) {
            // Captured before the request; the success callback flips the manager to the opposite
            // of this value and ignores its own followed argument.
            final boolean following = followManager.isFollowed(member.getId());
            // The analytics event is sent only when following, never when unfollowing, and its
            // label depends on whether the member is a tutor.
            if (!following) {
                if (member.isTutor()) {
                    EventReporter.reportEvent(getContext(), "Mini_Classroom", "关注老师点击");
                } else {
                    EventReporter.reportEvent(getContext(), "Mini_Classroom", "关注学生点击");
                }
            }
            // On failure only a toast appears, and the manager and button stay as they were.
            followManager.sendFollowRequest(!following, member.getId(), new FollowManager.FollowCallback() {
                @Override
                public void onFollowSuccess(long userId, boolean followed) {
                    if (following) {
                        followManager.unmarkFollowed(member.getId());
                    } else {
                        followManager.markFollowed(member.getId());
                    }
                    refreshFollowButton();
                }

                @Override
                public void onFollowFailed(long userId, boolean followed, String error) {
                    ToastUtil.showToast(error);
                }
            });
        } else if (R.id.imvClose == id) {
            dismiss();
        }
    }

    // Touching outside the dialog frame closes the dialog.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // Compares the raw touch point against the frame's global visible rectangle; a press
            // outside it closes the card.
            dialogFrame.getGlobalVisibleRect(frame);
            if (!frame.contains(x, y)) {
                dismiss();
            }
        }
        // Returning true consumes every touch that reaches this layout, so views underneath the
        // overlay never receive them.
        return true;
    }
}
