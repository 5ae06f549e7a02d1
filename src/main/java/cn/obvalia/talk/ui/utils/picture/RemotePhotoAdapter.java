/*
 * Grid adapter for server-side photos, each a MediaInfo drawn from its tiny URL, with an optional
 * blank whiteboard cell at the head and a selector on each cell. The adapter keeps its own copy of
 * the list, so the positions it reports to the listener are shifted back by one when the blank
 * cell is shown. A selector click toggles the selector. In single-select mode it also moves
 * selectedPosition and redraws, so at most one cell stays selected. A photo click goes through the
 * selector first.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;

import java.util.ArrayList;

public class RemotePhotoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MediaInfo> photos;
    /**
     * An adapter position that counts the blank cell; -1 means none.
     */
    private int selectedPosition;
    private boolean singleSelect;
    private boolean showBlankItem;
    private boolean selectable;
    private OnPhotoActionListener listener;
    /**
     * The cell side in pixels, zero until setColumns runs.
     */
    private int itemSize = 0;

    public interface OnPhotoActionListener {
        void onPhotoSelected(MediaInfo photo, boolean selected, int position);

        void onPhotoClicked(MediaInfo photo, boolean selected, int position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * Splits the screen side across the columns after taking out the gaps. For a screen 1080px
     * wide with 3 columns and a 6px divider, the size is (1080 - 12) / 3 = 356. Landscape uses the
     * screen height instead. This must run before cells are created, because the size is applied
     * only when a view is inflated.
     */
    public void setColumns(int numColumns, int divider) {
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            itemSize = (DisplayUtils.getScreenHeight(context) - (numColumns - 1) * divider)
                    / numColumns;
        } else {
            itemSize = (DisplayUtils.getScreenWidth(context) - (numColumns - 1) * divider)
                    / numColumns;
        }
    }

    public void setListener(OnPhotoActionListener listener) {
        this.listener = listener;
    }

    public RemotePhotoAdapter(Context c, ArrayList<MediaInfo> photos, boolean singleSelect, boolean showBlankItem) {
        this.context = c;
        // Copied so that inserting the blank cell does not change the caller's list.
        this.photos = new ArrayList<>(photos);
        this.singleSelect = singleSelect;
        this.selectedPosition = -1;
        this.showBlankItem = showBlankItem;
        this.selectable = true;
        if (showBlankItem && this.photos != null) {
            // The blank cell passes the whiteboard URL as both of its URL arguments.
            this.photos.add(0, new MediaInfo(ServiceLocator.getTaskService().getWhiteBoardUrl(),
                    ServiceLocator.getTaskService().getWhiteBoardUrl(), false));
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        private ImageView photo;
        private ImageView selector;
        private TextView blankText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MediaInfo info = (MediaInfo) getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_remote_photo, null);
            holder.photo = convertView.findViewById(AppResources.IdResources.imvPhoto);
            holder.selector = convertView.findViewById(AppResources.IdResources.imvSelector);
            holder.blankText = convertView.findViewById(AppResources.IdResources.tvBlankWhiteBoard);
            convertView.setTag(holder);

            // Inflated without a parent, the view normally has no layout params, so square ones
            // are created here.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
            } else {
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;
            }
            convertView.setLayoutParams(layoutParams);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The blank cell shows text instead of a picture, and no image is loaded for it.
        if (showBlankItem && position == 0) {
            holder.photo.setVisibility(View.GONE);
            holder.blankText.setVisibility(View.VISIBLE);
        } else {
            holder.blankText.setVisibility(View.GONE);
            holder.photo.setVisibility(View.VISIBLE);
            ServiceLocator.getPushService().display(info.getTinyUrl(), holder.photo);
        }

        if (this.selectable) {
            holder.selector.setVisibility(View.VISIBLE);
        } else {
            holder.selector.setVisibility(View.GONE);
        }

        // Set again from selectedPosition on each bind, because recycled views carry their old
        // state.
        holder.selector.setSelected(position == selectedPosition);

        final ViewHolder finalHolder = holder;
        holder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.selector.setSelected(!finalHolder.selector.isSelected());
                if (listener != null) {
                    // The reported position leaves out the blank cell. With it shown, adapter
                    // position 3 is sent as 2, and the blank cell as -1.
                    listener.onPhotoSelected(info, finalHolder.selector.isSelected(), showBlankItem ? (position - 1) : position);
                }
                if (singleSelect) {
                    if (finalHolder.selector.isSelected()) {
                        selectedPosition = position;
                    } else {
                        selectedPosition = -1;
                    }
                    notifyDataSetChanged();
                }
            }
        });

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the photo also toggles selection, so onPhotoClicked receives the state
                // after the toggle.
                finalHolder.selector.performClick();

                if (listener != null) {
                    listener.onPhotoClicked(info, finalHolder.selector.isSelected(), showBlankItem ? (position - 1) : position);
                }
            }
        });

        holder.blankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank cell does not toggle its selector; it only reports a click.
                if (listener != null) {
                    listener.onPhotoClicked(info, finalHolder.selector.isSelected(), showBlankItem ? (position - 1) : position);
                }
            }
        });

        return convertView;
    }
}
