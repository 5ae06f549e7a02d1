/*
 * Renders a picture or flash-card bubble. It loads the origin image, sizes the container to the
 * tiny image's aspect ratio within a box chosen by mode, and shows a marker when the message is in
 * notes. Tapping opens a full-screen viewer over the chat's pictures and flash cards, starting at
 * the tapped one. The long-press sheet adds note and transmit items, which onExtraEditItem handles
 * by writing the picture into the chat's draft note or opening the share screen. hideAvatarInCall
 * looks up the views bindViews uses, so it must run before bindContent.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.EnumHolder;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.note.NoteEvent;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureCard extends BaseMessageItem {
    private PictureView pictureView;
    private ImageView noteImage;

    public PictureCard(Context context, MessageListAdapter.ChatMode mode, View rootView, ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    /**
     * Clamps the aspect ratio to at most 2:1 either way, then scales uniformly by the smaller fit
     * ratio so one side fills the box. Example: a 100x300 image becomes 100x200; in a 320x320 box
     * scaleW is 3.2 and scaleH is 1.6, so the view gets 160x320. The scale can exceed 1, so small
     * images are enlarged. When the view has no layout params, new margin params are created.
     */
    private static void fitImageInView(View view, int maxHeight, int maxWidth, int imageWidth, int imageHeight) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (imageHeight > imageWidth * 2) {
            imageHeight = imageWidth * 2;
        } else if (imageWidth > imageHeight * 2) {
            imageWidth = imageHeight * 2;
        }

        float scaleW = (float)maxWidth / imageWidth;
        float scaleH = (float)maxHeight / imageHeight;
        float scale = Math.min(scaleW, scaleH);
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams((int)(imageWidth * scale),
                    (int)(imageHeight * scale));
        } else {
            layoutParams.height = (int)(imageHeight * scale);
            layoutParams.width = (int)(imageWidth * scale);
        }
        view.setLayoutParams(layoutParams);
    }

    private void bindViews() {

        // The marker is recomputed on every bind, so onExtraEditItem can refresh it by calling
        // bindViews again.
        if (message.isInNotes()) {
            noteImage.setVisibility(View.VISIBLE);
        } else {
            noteImage.setVisibility(View.GONE);
        }

        PictureContent pictureContent = new PictureContent().fromJson(
                message.getDisplayContent());

        ServiceLocator.getPushService().display(pictureContent.getOriginUrl(), pictureView);

        int maxWidth;
        int maxHeight;
        // Flash cards get a 170x246 dp box with the mask. In-call mode gets a 133 dp square
        // without the mask. Every other picture gets a 160 dp square with the mask. Each branch
        // sets the mask visibility.
        if (message.getMessageType() == MessageType.kFlashCard) {
            rootView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
            maxWidth = DisplayUtils.toPixels(170, BaseApplication.getInstance());
            maxHeight = DisplayUtils.toPixels(246, BaseApplication.getInstance());
        } else if (mode == MessageListAdapter.ChatMode.kInCall) {
            rootView.findViewById(R.id.imvMask).setVisibility(View.GONE);
            maxWidth = DisplayUtils.toPixels(133, BaseApplication.getInstance());
            maxHeight = DisplayUtils.toPixels(133, BaseApplication.getInstance());
        } else {
            rootView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
            maxWidth = DisplayUtils.toPixels(160, BaseApplication.getInstance());
            maxHeight = DisplayUtils.toPixels(160, BaseApplication.getInstance());
        }
        // Sizing uses the tiny dimensions stored in the content, not those of the origin image
        // being displayed.
        fitImageInView(pictureContainer, maxHeight, maxWidth,
                pictureContent.getTinyWidth(), pictureContent.getTinyHeight());

        pictureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks the chat's messages in order and collects an origin bitmap task for each
                // picture or flash card. index becomes the tapped message's position within that
                // filtered list: with picture, text, tapped picture, the list holds two tasks and
                // index is 1. If the chat is not found, or the message is not in it, the viewer
                // opens at index 0.
                int index = 0;
                ArrayList<BitmapTask> infoTasks = new ArrayList<>();
                ChatMessages chatMessages = ServiceLocator.getFileStore().getChatOf(message);
                if (null != chatMessages) {
                    for (int i = 0; i < chatMessages.getCount(); i++) {
                        ChatMessage msg = chatMessages.getMessage(i);
                        if (msg.getMessageType() == MessageType.kPicture ||
                                msg.getMessageType() == MessageType.kFlashCard) {
                            BitmapTask mediaInfoTask = new PictureContent().fromJson(chatMessages.getMessage(i).getDisplayContent())
                                    .getOriginBitmapTask();
                            infoTasks.add(mediaInfoTask);

                            if (chatMessages.getMessage(i).getMsgId() == message.getMsgId()) {
                                index = infoTasks.size() - 1;
                            }
                        }
                    }
                }
                ShowBigPictureActivity.start(context, infoTasks, index);
            }
        });
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        pictureView = rootView.findViewById(R.id.pvMessage);
        noteImage = rootView.findViewById(R.id.imvPictureInNote);
    }

    // 6: 添加到笔记, 7: 转发
    @Override
    protected void onExtraEditItem(int id) {
        if (6 == id) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "点击“添加到笔记”");
            // Draft notes are keyed by chat id. The draft's name is built from the peer's name in
            // a single chat, otherwise from the group's name.
            JSONObject draftNoteContent = NoteDraftDao.queryDraftById(message.getChatId());

            String chatName;
            if (message.getChatType() == ChatType.kSingleChat) {
                chatName = context.getString(R.string.draft_note_name, message.getPeer().getName());
            } else {
                chatName = context.getString(R.string.draft_group_note_name, ServiceLocator.getLessonStore().getGroup(message.getChatId()).getName());
            }
            PictureContent pictureContent = new PictureContent().fromJson(message.getDisplayContent());

            try {
                JSONObject picJson;
                // A msgId of 0 means the message has no server id yet, so the local file and
                // thumbnail are stored, marked true, while the upload has not replaced them.
                if (message.getMsgId() == 0L && pictureContent.getOriginPath() != null) {
                    picJson = new MediaInfo(pictureContent.getOriginPath(), pictureContent.getTinyPath(), true).toJson();
                } else {
                    picJson = new MediaInfo(pictureContent.getOriginUrl(), pictureContent.getTinyUrl(), false).toJson();
                }

                // With no draft yet, a new one is inserted holding only this picture, with create
                // and update times in seconds. The count event and the in-notes flag follow only
                // when the insert returns a positive id.
                if (null == draftNoteContent) {
                    JSONArray picJsonArray = new JSONArray();
                    picJsonArray.put(picJson);
                    long curTime = System.currentTimeMillis()/1000;
                    long insertId = NoteDraftDao.insertDraft(message.getChatId(), chatName, "", curTime, curTime, picJsonArray);
                    if (insertId > 0) {
                        de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(NoteEvent.kDraftCountChanged));
                        message.setInNotes();
                    }
                } else {
                    NoteInfo draftNote = new NoteInfo().parse(draftNoteContent);
                    JSONArray writtenPicJson = draftNote.toPicturesJson();
                    // A draft holds at most nine pictures: with eight it accepts this one and
                    // reaches nine, and with nine it shows a toast instead. The stored create time
                    // is divided by 1000 when written back.
                    if (writtenPicJson.length() < 9) {
                        writtenPicJson.put(picJson);
                        NoteDraftDao.replaceDraft(message.getChatId(), chatName, draftNote.getText(), draftNote.getCreateTime()/1000, System.currentTimeMillis()/1000, writtenPicJson);
                        message.setInNotes();
                    } else {
                        ToastUtil.showLongToast(DisplayUtils.isChinese() ?  "笔记最多添加9张图片哦！" : "Sorry, you can only add 9 pictures.");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Rebinding refreshes the in-notes marker. It runs after every outcome, including a
            // caught JSONException.
            bindViews();
        } else if (7 == id) {
            ShareItem shareItem = new ShareItem(MessageType.kPicture, message.getDisplayContent());
            // The item is preselected in every case except an outgoing message that is neither
            // uploaded nor has a server id.
            shareItem.setSelected(!message.isSent() || message.isUploaded() || message.getMsgId() != 0L);
            PalFishShareActivity.startWithTransmit(context, shareItem, true);
        }
    }

    /**
     * The ids added here, 6 and 7, must match the ids that onExtraEditItem dispatches on.
     */
    @Override
    protected void addEditItems(ArrayList<XCEditSheet.SheetItem> extraSheetItems) {
        // 客服端不添加
        if (!BaseApplication.isServicerApp()) {
            extraSheetItems.add(new XCEditSheet.SheetItem(6, context.getString(R.string.add_to_note)));
        }
        // 都可转发
        extraSheetItems.add(new XCEditSheet.SheetItem(7, context.getString(R.string.transmit)));
    }

    @Override
    protected void setupLongClick(){
        super.setupLongClick();
        // Makes this item the picture container's long-click listener, in addition to what the
        // base setup does.
        pictureContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        pictureContainer.setVisibility(View.VISIBLE);
        bindViews();
    }

}
