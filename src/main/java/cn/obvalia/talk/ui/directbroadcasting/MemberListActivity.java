/*
 * Shows the members of a live room in a refreshable list. start() packs a title, a service URL,
 * the RoomInfo and optional assistant ids into the intent. initData unpacks them and builds a
 * LiveUserListRequest for the room's lid. initViews hands that request, the room and the assistant
 * ids to a MemberAdapter. When the room's uid matches the signed-in user, a hint header appears
 * above the rows.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.LiveUserListRequest;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * 成员列表页面
 */
public class MemberListActivity extends BaseActivity {

    private QueryListView memberListView;
    private LiveUserListRequest memberManager;
    /**
     * Stays null when no assistant ids were passed or the array was empty; MemberAdapter receives
     * it as it is.
     */
    private ArrayList<Long> assistantIds;
    private RoomInfo liveInfo;

    public static void start(Context context, String clientServiceUrl, String title,
                             RoomInfo info, ArrayList<Long> assistantIds){
        Intent intent = new Intent(context, MemberListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", clientServiceUrl);
        intent.putExtra("live", info);
        // The list is copied into a primitive long[] so it can travel in the intent; when the list
        // is null the "assistants" extra is simply absent.
        if (assistantIds != null){
            int size = assistantIds.size();
            long[] assistants = new long[size];
            for (int i = 0; i < size; i++) {
                assistants[i] = assistantIds.get(i);
            }
            intent.putExtra("assistants", assistants);
        }

        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_member_list;
    }

    @Override
    protected void getViews() {
        memberListView = findViewById(AppResources.IdResources.qvMembers);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        liveInfo = (RoomInfo) intent.getSerializableExtra("live");
        boolean success = false;
        // Both a non-empty URL and a room are required; without either, no request is built and
        // initData returns false.
        if (!TextUtils.isEmpty(url) && liveInfo != null){
            memberManager = new LiveUserListRequest(url, liveInfo.getLid());
            success = true;

            long[] assistants = intent.getLongArrayExtra("assistants");
            // An empty array is treated like a missing one, so assistantIds stays null.
            if (assistants != null && assistants.length > 0){
                assistantIds = new ArrayList<>();
                for (long userId : assistants) {
                    assistantIds.add(userId);
                }
            }
            Logger.debug("MemberListActivity assistants: " + assistantIds);
            if (assistantIds != null){
                Logger.debug("MemberListActivity assistants: " + assistantIds.size());
            }
        }

        return success;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getIntent().getStringExtra("title"));
        MemberAdapter adapter = new MemberAdapter(this, memberManager, liveInfo, assistantIds);
        // The hint header is added only when the room's uid is the signed-in user's id; other
        // viewers see the plain list.
        if (liveInfo.getUid() == ServiceLocator.getHttpClient().getUserId()) {
            memberListView.getRefreshableView().addHeaderView(createHeaderView());
        }
        memberListView.init(memberManager, adapter);
        memberListView.refresh();
    }

    @Override
    protected void registerListeners() {

    }

    /**
     * Builds a full-width, 40dp-high text row: 14sp text centred on a white background, showing
     * the string that prompts the owner to tap an avatar to set an assistant.
     */
    private View createHeaderView() {
        TextView header = new TextView(this);
        int height = DisplayUtils.dpToPx(40.0F, this);
        AbsListView.LayoutParams layoutParams =
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        header.setLayoutParams(layoutParams);
        header.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_92));
        header.setBackgroundColor(
                getResources().getColor(AppResources.ColorResources.white));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setGravity(Gravity.CENTER);
        header.setText(getString(AppResources.StringRes.click_avatar_set_assistant));
        return header;
    }
}
