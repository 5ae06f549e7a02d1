/*
 * Shows a searchable member list for one group, with a delete mode for the group's owner. start
 * hands the group over through a static field that initData takes. The nav bar is used as a
 * SearchBar whose text filters the list adapter, and its right text switches the adapter between
 * normal and manage mode.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

public class GroupMemberActivity extends BaseActivity {

    // Handed from start() to the activity instance it launches
    private static GroupInfo pendingGroup = null;

    private GroupInfo group;

    private ListView memberList;

    private SearchBar searchBar;

    private GroupMemberListAdapter memberAdapter;

    public static void start(Context context, GroupInfo group) {
        if (null != group) {
            GroupMemberActivity.pendingGroup = group;
            context.startActivity(new Intent(context, GroupMemberActivity.class));
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_group_members;
    }

    @Override
    protected void getViews() {
        memberList = findViewById(AppResources.IdResources.lvMembers);
    }

    @Override
    protected boolean initData() {
        group = pendingGroup;
        // Unlike the group info screen, the static is cleared only when a group was found.
        if (null == group) {
            return false;
        }
        pendingGroup = null;
        return true;
    }

    @Override
    protected void initViews() {
        if (getMNavBar() instanceof  SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }

        searchBar.setSearchMode(true);
        searchBar.setHint(getString(AppResources.StringRes.search));
        // Non-owners get empty right text, and the click handler below also does nothing for them.
        if (group.isMine()) {
            searchBar.setRightText(getString(AppResources.StringRes.delete));
        } else {
            searchBar.setRightText("");
        }
        memberAdapter = new GroupMemberListAdapter(this, group);
        memberList.setAdapter(memberAdapter);
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (group.isMine()) {
            // The right text follows the new mode: done while managing, delete otherwise.
            memberAdapter.setManageMode(!memberAdapter.isManageMode());
            if (memberAdapter.isManageMode()) {
                searchBar.setRightText(getString(AppResources.StringRes.done));
            } else {
                searchBar.setRightText(getString(AppResources.StringRes.delete));
            }
        }
    }

    @Override
    protected void registerListeners() {
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change filters the list again, and a null sequence is passed on as an
                // empty filter.
                memberAdapter.filterMembers(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
