/*
 * Lets the user search their single and group chats by typing in the nav bar's search bar.
 * initData copies the matching entries once from the chat manager into a list that feeds
 * ShareConversationAdapter, and each text change filters that adapter. A close icon appears while
 * there is text, and tapping the search bar clears it.
 */
package cn.obvalia.talk.ui.message;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import java.util.ArrayList;

public class SearchUserInfoActivity extends BaseActivity {

    /**
     * A snapshot taken when the screen starts; chats added later do not appear.
     */
    private ArrayList<ChatEntry> members;
    private ListView listView;
    private ShareConversationAdapter memberAdapter;
    private SearchBar searchBar;

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchUserInfoActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_at_member_list;
    }

    @Override
    protected void getViews() {
        // searchBar is set only when the nav bar is a SearchBar, and initViews uses it, so the
        // layout must provide one.
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }
        listView = findViewById(AppResources.IdResources.qvMemberInfo);

    }

    @Override
    protected boolean initData() {
        ChatManager chatManager = ServiceLocator.getFileStore();

        members = new ArrayList<>();
        for (int i = 0; i < chatManager.getCount(); ++i) {
            ChatEntry entry = chatManager.getChat(i);
            // Only single and group chats are kept; every other chat type is left out of the
            // search.
            if (entry.getChatType() == ChatType.kSingleChat || entry.getChatType() == ChatType.kGroupChat) {
                members.add(entry);
            }
        }
        return true;
    }

    @Override
    protected void initViews() {

        memberAdapter = new ShareConversationAdapter(this, members);
        listView.setAdapter(memberAdapter);

        searchBar.setHint(getString(AppResources.StringRes.search_name));
        searchBar.setSearchMode(true);
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A null sequence is treated as an empty search.
                String sSearch = "";
                if (s != null) {
                    sSearch = s.toString();
                }
                memberAdapter.filter(sSearch);
                // The close icon shows only while there is text; resource 0 removes it once the
                // field is empty.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(AppResources.ImageResources.close);
                } else {
                    searchBar.setRightImageResource(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        // Clicking the search bar clears its text, which fires the watcher again and resets the
        // filter.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.clearText();
            }
        });
    }

    @Override
    protected void registerListeners() {

    }
}
