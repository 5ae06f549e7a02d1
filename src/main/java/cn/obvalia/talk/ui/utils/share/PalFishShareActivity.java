/*
 * Lets the user pick one or more chats to receive a ShareItem. initData builds the candidate list
 * from the file store's chat entries, keeping only group and single chats, and returns false when
 * no item was passed. The right-hand nav button switches into multi-select and, once entries are
 * chosen, sends to them. A tap outside selection mode either opens that chat with the item
 * attached or sends to it directly, depending on transmit. Sending writes messages through each
 * entry's ChatMessages and then closes the activity.
 */
package cn.obvalia.talk.ui.utils.share;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

import java.util.ArrayList;

public class PalFishShareActivity extends BaseActivity {
    /**
     * The two extra keys are shared by startWithTransmit and initData.
     */
    private static final String kKeyShareItem = "object";
    private static final String kKeyShareTransmit = "transmit";
    private ShareItem shareObject;

    private ShareContactAdapter adapter;
    private SearchBar searchBar;
    private boolean transmit;

    private ListView listView;

    public static void start(Context context, ShareItem shareObject) {
        // Plain start uses transmit false, so items are handed to the chat screen or added as
        // typed messages rather than sent by sendMessages.
        startWithTransmit(context, shareObject, false);
    }

    public static void startWithTransmit(Context context, ShareItem shareObject, boolean transmit) {
        Intent intent = new Intent(context, PalFishShareActivity.class);
        intent.putExtra(kKeyShareItem, shareObject);
        intent.putExtra(kKeyShareTransmit, transmit);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_chat_infos;
    }

    @Override
    protected void getViews() {
        listView = findViewById(AppResources.IdResources.lvMessage);
    }

    @Override
    protected boolean initData() {
        shareObject = (ShareItem) getIntent().getSerializableExtra(kKeyShareItem);
        // If the extra is missing, the default is true, which is the reverse of what start passes.
        transmit = getIntent().getBooleanExtra(kKeyShareTransmit, true);
        if (shareObject != null) {
            ArrayList<ChatEntry> entrys = new ArrayList<>();
            // The entry count is read again on every pass, and only group and single chats are
            // kept; other chat types never appear in the list.
            for (int i = 0; i < ServiceLocator.getFileStore().getEntryCount(); i++) {
                ChatEntry chatEntry = ServiceLocator.getFileStore().getEntry(i);
                if (chatEntry.getChatType() == ChatType.kGroupChat ||
                        chatEntry.getChatType() == ChatType.kSingleChat) {
                    entrys.add(chatEntry);
                }
            }

            adapter = new ShareContactAdapter(this, entrys);
            // The list starts in single-tap mode; the nav button turns multi-select on.
            adapter.setSelectionMode(false);

            return true;
        }

        return false;
    }

    @Override
    protected void initViews() {
        // Only a SearchBar nav bar is kept, because the rest of the activity needs its hint,
        // search mode, right-hand text and text watcher.
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected void onNavBarRightViewClick() {
        // There are three states. Outside selection mode the button enters it. In selection mode
        // with nothing picked it leaves. In selection mode with picks it sends them.
        if (adapter != null) {
            if (!adapter.isSelectionMode()) {
                adapter.setSelectionMode(true);
                searchBar.setRightText(getString(AppResources.StringRes.single_selection));
            } else {
                if (adapter.getSelectedItems().isEmpty()) {
                    adapter.setSelectionMode(false);
                    searchBar.setRightText(getString(AppResources.StringRes.multi_selection));
                } else {
                    if (!transmit) {
                        sendToSelectedContacts();
                    } else {
                        sendMessages(adapter.getSelectedItems());
                    }
                }
            }
        }
    }

    /**
     * Each chosen chat gets one typed message built from the share item's target type, selected
     * flag and name.
     */
    private void sendToSelectedContacts() {
        ArrayList<ChatEntry> chatEntries = adapter.getSelectedItems();
        for (ChatEntry chatEntry : chatEntries) {
            ChatMessages chatMessages = ServiceLocator.getFileStore().getChatMessages(chatEntry);
            chatMessages.addTypedMessage(shareObject.getTarget(),
                    shareObject.isSelected(), shareObject.getName(),
                    1);
        }
        this.finish();
    }

    @Override
    protected void registerListeners() {

        searchBar.setHint(getString(AppResources.StringRes.search));
        searchBar.setSearchMode(true);
        searchBar.setRightText(getString(AppResources.StringRes.multi_selection));

        // The adapter is filtered again on every change to the search text.
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        adapter.setSelectionListener(new ShareContactAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(ArrayList<ChatEntry> selectedItems, boolean isSelectionMode) {
                // Right-hand label: with no picks it shows single_selection, and with picks it
                // shows send_num formatted with the count, for example 3 when three chats are
                // chosen.
                if (isSelectionMode) {
                    if (selectedItems.isEmpty()) {
                        searchBar.setRightText(getString(AppResources.StringRes.single_selection));
                    } else {
                        searchBar.setRightText(getString(AppResources.StringRes.send_num, selectedItems.size()));
                    }
                } else {
                    if (!transmit) {
                        // Outside selection mode the tapped entry arrives as the first element of
                        // selectedItems, so the list must not be empty.
                        ChatActivity.startChatWithShare(PalFishShareActivity.this, selectedItems.get(0), shareObject);
                        finish();
                    } else {
                        ArrayList<ChatEntry> chatEntries = new ArrayList<>();
                        chatEntries.add(selectedItems.get(0));
                        // In transmit mode the single tapped entry is wrapped in a list so that it
                        // goes through the same sending path as a multi-select.
                        sendMessages(chatEntries);
                    }
                }
            }
        });
    }

    private void sendMessages(ArrayList<ChatEntry> chatEntries) {
        for (ChatEntry chatEntry : chatEntries) {
            ChatMessages chatMessages = ServiceLocator.getFileStore().getChatMessages(chatEntry);

            // Only kText and kPicture targets produce a message. For other targets nothing is
            // added, but the success toast is still shown and the activity still closes.
            if (shareObject.getTarget() == MessageType.kText) {
                chatMessages.addTextMessage(shareObject.getName(), 1);
            } else if (shareObject.getTarget() == MessageType.kPicture) {
                // The share item's selected flag goes through as the picture message's boolean
                // argument; ShareHelper sets it to true for picture shares.
                chatMessages.addPictureMessage(shareObject.getName(), shareObject.isSelected(),
                        1);
            }
        }

        ToastUtil.showLongToast(AppResources.StringRes.send_success);
        this.finish();
    }
}
