/*
 * Shows a picture message as a small thumbnail, and when tapped opens every picture in the list in
 * a full-screen viewer. bindContent reveals the picture area and calls showPicture. showPicture
 * reads the picture description from the message JSON and either draws a placeholder at once or
 * registers this item for onBitmapReady. Outside the servicer app, a long press offers one menu
 * item, add to note, which stores the picture in the chat's note draft and then redraws to show
 * the in-note icon.
 */
package cn.obvalia.talk.ui.message.bubble;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.EnumHolder;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.note.NoteEvent;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureMessageItem extends BaseMessageItem implements BitmapTask.OnBitmapReadyListener {

    private ImageView pictureView;
    private ImageView noteIcon;

    public PictureMessageItem(Context context, View itemView, ChatMessageList.ChatItem chatItem,
                              long chatUserId, ArrayList<Long> messageIds,
                              DataSource<? extends ChatMessageList.ChatItem> messageList) {
        super(context, itemView, chatItem, chatUserId, messageIds, messageList);
    }

    private void showPicture() {
        if (this.message.isInNotes()) {
            noteIcon.setVisibility(View.VISIBLE);
        } else {
            noteIcon.setVisibility(View.GONE);
        }

        // Builds the thumbnail task from the message's JSON. setImageResource(0) first clears the
        // image of whatever message the reused view showed before.
        BitmapTask bitmapTask = new PictureContent().fromJson(message.getDisplayContent()).getTinyBitmapTask();
        pictureView.setImageResource(0);
        // A failed load draws a thumbnail of the placeholder, and a loaded task gets this item as
        // its listener so onBitmapReady draws. In any other state the view is left blank here.
        if (bitmapTask.isFailed()) {
            pictureView.setImageBitmap(BitmapUtils.createThumbnail(
                    bitmapTask.getPlaceholder(), DisplayUtils.dpToPx(4, context),
                    DisplayUtils.dpToPx(70, context)));
        } else if (bitmapTask.isLoaded()) {
            bitmapTask.addListener(this);
            bitmapTask.setLoading(false);
        }
        this.pictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "tab_live_room_message", "点击图片");

                // Builds the viewer list from every picture message in messageList, in order, and
                // finds this message's index by message id. For example, the items text, picture
                // A, text, picture B (this one) give [A, B] and position 1. With no match or a
                // null list, position stays 0; if ids repeat, the last match wins.
                ArrayList<BitmapTask> showBigPictures=new ArrayList<>();
                int position=0;
                if(null!=messageList){
                    for(int i=0;i<messageList.getCount();i++){
                        if(messageList.getItem(i).message.getMessageType()==MessageType.kPicture){
                            showBigPictures.add(new PictureContent().fromJson(messageList.getItem(i).message
                                    .getDisplayContent()).getOriginBitmapTask());
                            if(messageList.getItem(i).message.getMsgId()==message.getMsgId()){
                                position=showBigPictures.size()-1;
                            }
                        }
                    }
                }
                ShowBigPictureActivity.start(context,showBigPictures,position);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.pictureView = this.itemView.findViewById(AppResources.IdResources.pvMessage);
        noteIcon = itemView.findViewById(AppResources.IdResources.imvPictureInNote);
    }

    @Override
    protected void onMenuItemSelected(int item) {
        switch (item) {
            // Item 4 is the add-to-note entry from buildMenu. The note draft is keyed by chat id
            // and named after chatUserId's member record.
            case 4: {
                EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "点击“添加到笔记”");
                JSONObject jsonObject = NoteDraftDao.queryDraftById(this.message.getChatId());
                String name = context.getString(AppResources.StringRes.draft_note_name, ServiceLocator.getRecordStore().getMember(chatUserId).getName());
                PictureContent pictureContent = new PictureContent().fromJson(message.getDisplayContent());
                try {
                    JSONObject picture;
                    // Messages not yet sent have no id and, until their upload, only local files
                    if (message.getMsgId() == 0 && pictureContent.getOriginPath() != null) {
                        picture = new MediaInfo(pictureContent.getOriginPath(), pictureContent.getTinyPath(), true).toJson();
                    } else {
                        picture = new MediaInfo(pictureContent.getOriginUrl(), pictureContent.getTinyUrl(), false).toJson();
                    }
                    // With no draft yet, a new one holds just this picture, with create and update
                    // times both in seconds. Only this path posts the draft-count event, and only
                    // when the insert returned an id above 0.
                    if (null == jsonObject) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(picture);
                        long time = System.currentTimeMillis() / 1000;
                        long id = NoteDraftDao.insertDraft(this.message.getChatId(), name, "", time, time, jsonArray);
                        if (id > 0) {
                            EventBus.getDefault().post(new EnumHolder(NoteEvent.kDraftCountChanged));
                            this.message.setInNotes();
                        }
                    } else {
                        NoteInfo noteInfo = new NoteInfo().parse(jsonObject);
                        JSONArray jsonArray = noteInfo.toPicturesJson();
                        // A draft holds at most 9 pictures: a draft with 8 gets this one appended
                        // to make 9, while a draft with 9 gets a toast instead. The stored create
                        // time is divided by 1000, and the update time is now, in seconds.
                        if (jsonArray.length() < 9) {
                            jsonArray.put(picture);
                            NoteDraftDao.replaceDraft(this.message.getChatId(), name, noteInfo.getText(),
                                    noteInfo.getCreateTime() / 1000, System.currentTimeMillis() / 1000,
                                    jsonArray);
                            this.message.setInNotes();
                        } else {
                            ToastUtil.showLongToast(DisplayUtils.isChinese() ? "笔记最多添加9张图片哦！" : "Sorry, you can only add 9 pictures.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Redraws so the in-note icon follows setInNotes. This runs even when nothing was
                // added.
                showPicture();
                break;
            }
        }
    }

    @Override
    public void onBitmapReady(BitmapTask task, boolean success, int reason, String errMsg) {
        // Draws the placeholder as a thumbnail whenever one exists, whatever the success flag
        // says.
        if (task.getPlaceholder() != null) {
            this.pictureView.setImageBitmap(BitmapUtils.createThumbnail(
                    task.getPlaceholder(), DisplayUtils.dpToPx(4, this.context),
                    DisplayUtils.dpToPx(70, this.context)));
        }
    }

    @Override
    protected void buildMenu(ArrayList<XCEditSheet.SheetItem> items) {
        // Add to note is the only entry and is left out in the servicer app, where canShowMenu
        // also returns false.
        if (!BaseApplication.isServicerApp()) {
            items.add(new XCEditSheet.SheetItem(4, context.getString(AppResources.StringRes.add_to_note)));
        }
    }

    @Override
    protected void bindLongClick() {
        super.bindLongClick();
        // pictureLayout is made clickable in showPicture, so it takes touches over its area. It
        // gets the same listener so that long presses there still open the menu.
        this.pictureLayout.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        // Runs after hideContentViews, so only the picture area ends up visible.
        this.pictureLayout.setVisibility(View.VISIBLE);
        showPicture();
    }

    @Override
    protected boolean canShowMenu() {
        return !BaseApplication.isServicerApp();
    }
}
