/*
 * Lists a group's members for an @-mention and returns the one that was tapped. initData reads the
 * dialog id, and buildMembers turns that group into rows, leaving out the current user. The screen
 * registers itself as a groups listener and requests fresh members. Each onGroupsChanged rebuilds
 * the rows and applies the current search text again, so the filter stays in place after the
 * update. The listener is removed in onDestroy.
 */
package cn.obvalia.talk.ui.message.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.group.GroupManager;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

/**
 * Picks one member of a group for an @-mention. The picked member goes back to the caller as
 * "selected_member_info" with RESULT_OK. The group's owner also gets an "all members" row (id 0)
 * at the top.
 */
public class AtMemberListActivity extends BaseActivity implements GroupManager.GroupsListener {

    /**
     * This intent extra key is shared by start and initData.
     */
    private static final String kDialogId = "dialog_id";

    private long dialogId;
    private ListView memberList;
    private SearchBar searchBar;
    private AtMemberAdapter memberAdapter;

    public static void start(Activity activity, long dialogId, int requestCode) {
        Intent intent = new Intent(activity, AtMemberListActivity.class);
        intent.putExtra(kDialogId, dialogId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_at_member_list;
    }

    @Override
    protected boolean initData() {
        dialogId = getIntent().getLongExtra(kDialogId, 0);
        // A missing extra reads as the default 0, and initData then returns false.
        return dialogId != 0;
    }

    @Override
    protected void getViews() {
        memberList = findViewById(AppResources.IdResources.qvMemberInfo);
    }

    @Override
    protected void initViews() {
        // Search is set up only when the nav bar is a SearchBar. Otherwise searchBar stays null
        // and the filter calls are skipped.
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
            searchBar.setSearchMode(true);
            searchBar.setHint(getString(AppResources.StringRes.search));
        }
        memberAdapter = new AtMemberAdapter(this, buildMembers());
        memberList.setAdapter(memberAdapter);
        // The listener is registered before the request, so the reply reaches onGroupsChanged.
        ServiceLocator.getLessonStore().addListener(this);
        // The adapter starts with the members already in the store, and this request brings an
        // update.
        ServiceLocator.getLessonStore().requestMembers(dialogId);
    }

    private ArrayList<GroupMember> buildMembers() {
        GroupInfo group = ServiceLocator.getLessonStore().getGroup(dialogId);
        ArrayList<GroupMember> members = new ArrayList<>();
        // Only the owner gets the all-members row, with id 0, placed ahead of everyone else.
        if (group.isMine()) {
            members.add(new GroupMember(0, getString(AppResources.StringRes.at_all_members), null, null, 0));
        }
        long selfId = ServiceLocator.getHttpClient().getUserId();
        for (GroupMember member : group.getMembers()) {
            // The current user is left out, so nobody can mention themselves.
            if (member.getId() != selfId) {
                members.add(member);
            }
        }
        return members;
    }

    @Override
    public void onGroupsChanged() {
        memberAdapter.setMembers(buildMembers());
        if (searchBar != null) {
            // The new rows are filtered again with the text already typed.
            memberAdapter.filter(searchBar.getText());
        }
    }

    @Override
    protected void registerListeners() {
        if (searchBar != null) {
            searchBar.addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Null text filters with the empty string.
                    memberAdapter.filter(s == null ? "" : s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The member is read from the adapter at the tapped position. Picking the
                // all-members row returns the id-0 entry.
                data.putExtra("selected_member_info", (GroupMember) memberAdapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops store updates from reaching this adapter after the screen is gone.
        ServiceLocator.getLessonStore().removeListener(this);
    }
}
