/*
 * Lists pending group join applications taken from the download helper and lets the user accept or
 * delete each one. getView binds one row per message, and both the accept button and the
 * long-press delete sheet go through processApply, which sends the operation through GroupApi. The
 * message is removed from the helper only when the server reports success, and refresh then
 * re-reads the list and redraws the rows. A failure only shows the server's error toast and leaves
 * the row in place.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.group.GroupApplyMessage;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import java.util.ArrayList;

public class GroupApplyAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Filled from the helper when the adapter is built, and replaced by whatever the helper
     * returns each time refresh runs. It may be null, which getCount, getItem and getItemId treat
     * as an empty list.
     */
    private ArrayList<GroupApplyMessage> items = ServiceLocator.getDownloadHelper().getMessages();

    public GroupApplyAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    // type 1 accepts the application, type 2 deletes it
    private void processApply(final GroupApplyMessage message, int type) {
        // The request runs asynchronously, so the message captured here is the one removed on
        // success, whatever row is on screen by then.
        GroupApi.askOperate(context, message, type, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    ServiceLocator.getDownloadHelper().removeMessage(message);
                    refresh();
                } else {
                    ToastUtil.showToast(task.result.getErrorMessage());
                }
            }
        });
    }

    public void refresh() {
        items = ServiceLocator.getDownloadHelper().getMessages();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        if (items != null) {
            // Row ids are the application's ask id, not its position in the list.
            return items.get(position).getAskId();
        }
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == view) {
            viewHolder = new ViewHolder();
            // The row is inflated without a parent, so the root's layout params are dropped. That
            // is why a fixed 65dp height, converted to pixels for this screen's density, is
            // applied just below.
            view = inflater.inflate(AppResources.LayoutResources.view_item_group_apply_message, null);
            viewHolder.messageLayout = view.findViewById(AppResources.IdResources.vgMessage);
            viewHolder.avatarView = view.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.nameView = view.findViewById(AppResources.IdResources.tvName);
            viewHolder.contentView = view.findViewById(AppResources.IdResources.tvContent);
            viewHolder.acceptView = view.findViewById(AppResources.IdResources.tvAccept);
            view.setTag(viewHolder);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(65.0f, context)
            ));
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Every listener below is set again on each bind, recycled rows included, so the message
        // each one captures always matches the row now shown.
        final GroupApplyMessage message = items.get(position);
        viewHolder.avatarView.setData(message.getUser().getAvatarImage());
        viewHolder.nameView.setText(message.getUser().getRemarkName());
        viewHolder.contentView.setText((DisplayUtils.isChinese() ? "请求加入" : "Apply to join ") + message.getGroup().getName());
        viewHolder.messageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<XCEditSheet.SheetItem> itemList = new ArrayList<>();
                itemList.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.delete)));
                // The cast needs the adapter to have been built with an Activity as its context.
                XCEditSheet.show((Activity) context, null, itemList,
                        new XCEditSheet.EditSheetListener() {
                    @Override
                    public void onEditItemSelected(int selectedId) {
                        // The sheet holds a single entry with id 1, and it maps to operation 2
                        // rather than 1.
                        if (1 == selectedId) {
                            processApply(message, 2);
                        }
                    }
                });
                return true;
            }
        });
        // Background, text and colour are set the same way on every bind, so a recycled row shows
        // the same accept button as a new one.
        viewHolder.acceptView.setBackgroundDrawable(context.getResources()
                .getDrawable(AppResources.DrawableResources.bn_green_selector));
        viewHolder.acceptView.setText(DisplayUtils.isChinese() ? "接受" : "Accept");
        viewHolder.acceptView.setTextColor(context.getResources()
                .getColor(AppResources.ColorResources.white));

        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user id of 0 opens no profile.
                if (message.getUser().getId() != 0) {
                    ProfileLauncher.launchProfile(context, message.getUser());
                }
            }
        });

        viewHolder.acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processApply(message, 1);
            }
        });
        return view;
    }

    private class ViewHolder {
        public LinearLayout messageLayout;
        public PictureView avatarView;
        public TextView nameView;
        public TextView contentView;
        public TextView acceptView;
    }
}
