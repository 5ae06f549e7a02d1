/*
 * Shows a paged list of followers for either the signed-in user or a given member, with the
 * follower count in the nav bar title. start packs the count and the optional profile into the
 * intent, and initData reads them back and chooses which id to query. initViews binds the list,
 * starts the first load and opens a profile when a row is tapped.
 */
package cn.obvalia.talk.ui.favourite;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.TeacherListRequest;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class FollowersActivity extends BaseActivity {

    private TeacherListRequest followersData;
    private ServicerFollowAdapter followersAdapter;

    private QueryListView memberListView;

    private int followersCount;

    private GroupMember servicerProfile;

    /**
     * Passes a null profile, so the list shows the signed-in user's own followers.
     */
    public static void start(Context context, int favCount) {
        start(context, favCount, null);
    }

    public static void start(Context context, int favCount, GroupMember servicerProfile) {
        Intent intent = new Intent(context, FollowersActivity.class);
        intent.putExtra("fav_count", favCount);
        intent.putExtra("servicer_profile", servicerProfile);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
        // instance forward by closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_student_list;
    }

    @Override
    protected void getViews() {
        memberListView = findViewById(AppResources.IdResources.qvMemberInfo);
    }

    @Override
    protected boolean initData() {
        followersCount = getIntent().getIntExtra("fav_count", 0);
        servicerProfile = (GroupMember) getIntent().getSerializableExtra("servicer_profile");

        // With no profile extra, the query falls back to the signed-in user's id.
        followersData = new TeacherListRequest(servicerProfile == null ?
                ServiceLocator.getHttpClient().getUserId() : servicerProfile.getId(),
                "/ugc/live/follower/list");

        return true;
    }

    @Override
    protected void initViews() {
        // The count suffix appears only when positive: 12 gives "(12)", while 0 or a missing extra
        // gives the bare title.
        getMNavBar().setLeftText(getString(AppResources.StringRes.servicer_profile_followers)
                + (followersCount > 0 ? ("(" + followersCount + ")") : ""));
        followersAdapter = new ServicerFollowAdapter(this, followersData);
        memberListView.init(followersData, followersAdapter);
        memberListView.refresh();
        memberListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The tapped position is shifted down by one before indexing the data
                        // source, so row 1 maps to item 0; null items are ignored rather than
                        // opening a profile.
                        GroupMember item = (GroupMember) followersData.getItem(position - 1);
                        if (item != null) {
                            ProfileLauncher.launchProfile(FollowersActivity.this, item);
                        }
                    }
                });
    }

    @Override
    protected void registerListeners() {
    }
}
