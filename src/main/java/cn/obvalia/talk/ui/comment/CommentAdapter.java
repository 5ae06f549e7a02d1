/*
 * Binds Comment items from a paged data source into list rows, inflating each row once and reusing
 * it through a holder kept in the view's tag. On every bind the text, voice and photo views are
 * hidden first and then shown only for the parts the comment has, so a recycled row never shows
 * content from the comment it held before. A tap on the photo opens the big-picture viewer with
 * the comment's non-placeholder images. A tap on the avatar opens the sender's profile.
 */
package cn.obvalia.talk.ui.comment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.widget.voice.VoicePlayView;

import java.util.ArrayList;

public class CommentAdapter extends BaseListAdapter<Comment> {
    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated, not on
     * every scroll.
     */
    class CommentViewHolder {
        public PictureView avatar;
        public ImageView replyIcon;
        public VoicePlayView voicePlayView;
        public TextView nickname;
        public TextView replyName;
        public TextView createTime;
        public TextView content;
        public ImageView photo;
    }

    public CommentAdapter(Context context, DataSource<? extends Comment> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        final CommentViewHolder holder;
        // A null convertView means the list has no row to recycle, so one is inflated and its
        // holder is stored as the tag; otherwise the holder stored earlier is read back from the
        // tag.
        if (convertView == null) {
            holder = new CommentViewHolder();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_comment, null);
            holder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            holder.replyIcon = convertView.findViewById(AppResources.IdResources.imvReply);
            holder.voicePlayView = convertView.findViewById(AppResources.IdResources.viewVoicePlay);
            holder.nickname = convertView.findViewById(AppResources.IdResources.tvNickname);
            holder.replyName = convertView.findViewById(AppResources.IdResources.tvReplyName);
            holder.createTime = convertView.findViewById(AppResources.IdResources.tvCreateTime);
            holder.content = convertView.findViewById(AppResources.IdResources.tvComment);
            holder.photo = convertView.findViewById(AppResources.IdResources.ivPhoto);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }
        final Comment comment = (Comment) getItem(position);

        // Recycled rows keep their last visibility, so all three optional views are reset before
        // this comment decides which ones to show; without this a text-only comment could keep a
        // previous comment's photo.
        holder.content.setVisibility(View.GONE);
        holder.voicePlayView.setVisibility(View.GONE);
        holder.photo.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(comment.getText())) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(comment.getText());
        }

        if (!TextUtils.isEmpty(comment.getAudio())) {
            holder.voicePlayView.setVisibility(View.VISIBLE);
            holder.voicePlayView.setAudio(comment.getAudio(), comment.getAudioLength());
        }

        // Only the first image's tiny URL is shown as the thumbnail, however many images the
        // comment has.
        if (comment.getImages().size() > 0) {
            holder.photo.setVisibility(View.VISIBLE);
            ServiceLocator.getPushService().display(comment.getImages().get(0).getTinyUrl(), holder.photo);
            // The listener captures this bind's final comment, and the next bind replaces it, so a
            // tap always refers to the comment the row currently shows.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collects the original images and skips local placeholders; with images
                    // [placeholder, A, B] the viewer gets [A, B] and opens at index 0, which is A.
                    ArrayList<BitmapTask> images = new ArrayList<>();
                    for (MediaInfo info : comment.getImages()) {
                        if (!info.isLocalPlaceholder())
                            images.add(info.getOriginImage());
                    }
                    ShowBigPictureActivity.start(context, images, 0);
                }
            });
        } else {
            // Clears the tap handler so a recycled row without images does not keep the previous
            // comment's handler.
            holder.photo.setOnClickListener(null);
        }

        // The reply label is shown only when getReplied is non-zero and a receiver exists; it is
        // the formatted reply title for the receiver's remark name, followed by a colon.
        if (comment.getReplied() != 0 && comment.getReceiver() != null) {
            holder.replyName.setVisibility(View.VISIBLE);
            holder.replyName.setText(context.getString(AppResources.StringRes.reply_to_title,
                    comment.getReceiver().getRemarkName()) + ":");
        } else {
            holder.replyName.setVisibility(View.GONE);
        }

        // Reattached on every bind so the avatar opens the profile of this comment's sender, not
        // of a comment this row showed earlier.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfile(context, comment.getSender());
            }
        });

        holder.avatar.setData(comment.getSender().getAvatarImage());
        holder.nickname.setText(comment.getSender().getRemarkName());
        holder.createTime.setText(DateUtils.formatRelativeTime(comment.getCreateTime()));

        return convertView;
    }
}
