/*
 * Binds members of a live room to list rows, with a badge for the room owner or an assistant and a
 * divider under the last row. Whether the current user owns the room is decided once in the
 * constructor. Owners get an action sheet on tap to view a profile or add or remove assistant
 * status, and everyone else goes straight to the profile. Assistant changes call
 * LivecastApi.setAssistant and, on success, update assistantIds and call notifyDataSetChanged, so
 * badges and later sheets show the new state.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.MipmapResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.LivecastApi;

import java.util.ArrayList;

public class MemberAdapter extends BaseListAdapter<GroupMember> {

    /**
     * Supplies the owner uid compared against each member and the lid sent with assistant changes.
     */
    private RoomInfo room;
    /**
     * Compile-time constants, so they can serve as case labels; they are the ids of action-sheet
     * items, with hostRole marking the view-detail item rather than a role change.
     */
    private final int assistantRole = 1;
    private final int memberRole = 2;
    private final int hostRole = 3;
    private LayoutInflater inflater;
    /**
     * Holds the list passed to the constructor, so successful adds and removals change the
     * caller's list too; null means no assistants until the first successful add creates a new
     * list, which the caller does not see.
     */
    private ArrayList<Long> assistantIds;
    private boolean isHost;

    public MemberAdapter(Context context, DataSource<? extends GroupMember> dataSource,
                         RoomInfo room, ArrayList<Long> assistantIds) {
        super(context, dataSource);
        this.room = room;
        inflater = LayoutInflater.from(context);
        this.assistantIds = assistantIds;
        // Fixed at construction: compares the room owner with the logged-in user id and decides
        // which click handler every row gets.
        isHost = this.room.getUid() == ServiceLocator.getHttpClient().getUserId();
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(LayoutResources.view_item_live_member_info, null);
            holder.avatar = view.findViewById(IdResources.pvAvatar);
            holder.name = view.findViewById(IdResources.tvName);
            holder.hostBadge = view.findViewById(IdResources.imvHost);
            holder.rootView = view.findViewById(IdResources.rootView);
            holder.divider = view.findViewById(IdResources.viewDivider);
            view.setTag(holder);
            // Rows are fixed at 65dp tall; AbsListView params are used because the row sits
            // directly in an adapter view.
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(65, context)
            ));
        }

        holder = (ViewHolder) view.getTag();
        final GroupMember member = dataSource.getItem(position);
        holder.avatar.setData(member.getAvatarImage());
        holder.name.setText(member.getRemarkName());
        // Only the last row shows its divider; with 3 members, only position 2. Both branches set
        // visibility because views are recycled.
        if (position == dataSource.getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // The owner check comes first, so an owner id that is also in assistantIds still shows the
        // host badge.
        if (member.getId() == room.getUid()) {
            holder.hostBadge.setVisibility(View.VISIBLE);
            holder.hostBadge.setImageResource(MipmapResources.host_in_list);
        } else if (isAssistant(member.getId())) {
            holder.hostBadge.setVisibility(View.VISIBLE);
            holder.hostBadge.setImageResource(DrawableResources.icon_assistant_in_list);
        } else {
            holder.hostBadge.setVisibility(View.GONE);
        }
        // The listener is set on every bind so a recycled row never keeps the previous member's
        // handler.
        if (isHost) {
            bindMemberClick(holder.rootView, member);
        } else {
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileLauncher.launchProfile(context, member);
                }
            });
        }

        return view;
    }

    /**
     * Asks for confirmation with the member's name, then requests assistant status; only a
     * confirmed dialog reaches the server, and only a successful reply changes local state and
     * reports the event, while a failure shows the server's error message in a long toast.
     */
    void showAddAssistantDialog(final Activity activity, final GroupMember member) {
        final String message = activity.getString(StringRes.add_assistant_tip_format,
                member.getName());
        SDAlertDlg.show(message, activity, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    LivecastApi.setAssistant(activity, room.getLid(), member.getId(), true, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.succeeded) {
                                // Created lazily because the constructor accepts a null list.
                                if (assistantIds == null) {
                                    assistantIds = new ArrayList<>();
                                }
                                assistantIds.add(member.getId());
                                // Rebinding makes the new assistant's badge appear and makes the
                                // next tap open the cancel sheet instead of the add sheet.
                                notifyDataSetChanged();
                                EventReporter.reportEvent(activity, "tab_live_cast_anchor",
                                        "成功设为小助手");
                            } else {
                                ToastUtil.showLongToast(task.result.errorMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The view's context is cast to Activity, so rows must be inflated from an Activity context or
     * the cast throws ClassCastException. The branch is chosen at tap time, not bind time, so it
     * follows assistantIds as it stands when the user taps.
     */
    void bindMemberClick(View view, final GroupMember member) {
        final Activity activity = (Activity) view.getContext();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assistant status is checked before ownership; an assistant's sheet offers
                // viewing details or cancelling the role.
                if (isAssistant(member.getId())) {
                    ArrayList<XCEditSheet.SheetItem> itemSheet = new ArrayList<>();
                    String name = activity.getString(StringRes.view_detail);
                    itemSheet.add(new XCEditSheet.SheetItem(hostRole, name));
                    String cancelAssistantName = activity.getString(StringRes.cancel_assistant);
                    itemSheet.add(new XCEditSheet.SheetItem(memberRole, cancelAssistantName));
                    XCEditSheet.show(activity, null, itemSheet,
                            new XCEditSheet.EditSheetListener() {
                                @Override
                                public void onEditItemSelected(int id) {
                                    switch (id) {
                                        case memberRole:
                                            removeAssistant(activity, member);
                                            break;
                                        case hostRole:
                                            showDetail(activity, member);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                } else if (room.getUid() == member.getId()) {
                    // The room owner has no role to change, so the tap opens the profile directly.
                    showDetail(activity, member);
                } else {
                    // Any other member gets a sheet offering details or making them an assistant,
                    // which is then confirmed in showAddAssistantDialog.
                    ArrayList<XCEditSheet.SheetItem> itemSheet = new ArrayList<>();
                    String name = activity.getString(StringRes.view_detail);
                    itemSheet.add(new XCEditSheet.SheetItem(hostRole, name));
                    String addAssistantName = activity.getString(StringRes.add_assistant);
                    itemSheet.add(new XCEditSheet.SheetItem(assistantRole, addAssistantName));
                    XCEditSheet.show(activity, null, itemSheet,
                            new XCEditSheet.EditSheetListener() {
                                @Override
                                public void onEditItemSelected(int id) {
                                    switch (id) {
                                        case assistantRole:
                                            showAddAssistantDialog(activity, member);
                                            break;
                                        case hostRole:
                                            showDetail(activity, member);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * The long is boxed to Long and matched with equals, so ids are compared by value; the scan is
     * linear, and a null list means no one is an assistant.
     */
    public boolean isAssistant(long uid) {
        return assistantIds != null && assistantIds.indexOf(uid) >= 0;
    }

    /**
     * Requests removal of assistant status with no confirmation dialog; success shows a toast,
     * drops the id and rebinds, and failure shows the server's error message.
     */
    void removeAssistant(final Activity activity, final GroupMember member) {
        LivecastApi.setAssistant(activity, room.getLid(), member.getId(), false,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.succeeded) {
                            ToastUtil.showToast(StringRes.cancelled_successfully);
                            // Boxing to Long makes assistantIds.remove pick remove(Object) rather
                            // than remove(int index), so the id is removed by value.
                            Long uid = member.getId();
                            assistantIds.remove(uid);
                            notifyDataSetChanged();
                        } else {
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                });
    }

    void showDetail(final Activity activity, GroupMember member) {
        ProfileLauncher.launchProfile(activity, member);
    }

    private class ViewHolder {
        public PictureView avatar;
        public TextView name;
        public ImageView hostBadge;
        public View rootView;
        public View divider;
    }
}
