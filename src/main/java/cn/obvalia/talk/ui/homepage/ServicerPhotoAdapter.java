/*
 * Adapts a teacher's photo list to a grid of square cells of one computed size. Position 0 with a
 * zero user id is drawn as an add-photo cell; other cells show the photo's small image. In select
 * mode each cell shows a selection flag, and selected picture ids are kept in a list shared by the
 * flag clicks, toggleSelection and getSelectedIds. Outside select mode, the cell at position 1
 * shows an edit marker when the photo belongs to the logged-in user.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.PhotoRecord;

import java.util.ArrayList;

public class ServicerPhotoAdapter extends BaseListAdapter<PhotoRecord> {

  private LayoutInflater inflater;
  /**
   * Width and height of each cell in pixels; it stays 0 until calcItemSize runs.
   */
  private int itemSize;
  private boolean selectMode;
  /**
   * Picture ids of the checked photos, in the order they were checked; cleared each time select
   * mode is switched.
   */
  private ArrayList<Long> selectedIds;

  public ServicerPhotoAdapter(Context context, DataSource<? extends PhotoRecord> data) {
    super(context, data);
    this.itemSize = 0;
    this.selectMode = false;
    this.selectedIds = new ArrayList<>();
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  protected View getItemView(int position, View convertView, ViewGroup parent) {
    PhotoHolder holder;
    if (convertView == null) {
      holder = new PhotoHolder();
      convertView = inflater.inflate(AppResources.LayoutResources.view_servicer_photo, null);
      holder.photoView = convertView.findViewById(AppResources.IdResources
          .pvPicture);
      holder.flagView = convertView.findViewById(AppResources.IdResources.imvFlag);
      holder.selectView = convertView.findViewById(AppResources.IdResources.vgEditAvatar);
      convertView.setTag(holder);

      // The size is applied only when a cell is first inflated, so calcItemSize must run before
      // the grid creates its cells; recycled cells keep the size they were given.
      AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView
          .getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
      } else {
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
      }

      convertView.setLayoutParams(layoutParams);
    } else {
      holder = (PhotoHolder) convertView.getTag();
    }

    final PhotoRecord record = (PhotoRecord) getItem(position);
    // Clears the previous image first so a recycled cell never briefly shows another photo.
    holder.photoView.setData(null);
    // A zero user id at position 0 marks the add-photo entry, which shows only the add background;
    // any other entry drops the background by passing resource 0.
    if (position == 0 && record.getUserId() == 0) {
      holder.photoView.setBackgroundResource(AppResources.DrawableResources.bn_add_photo);
    } else {
      holder.photoView.setBackgroundResource(0);
      holder.photoView.setData(record.getTinyImage());
    }

    // The edit marker is hidden by default and shown only outside select mode, at position 1, for
    // a photo owned by the logged-in user.
    holder.selectView.setVisibility(View.GONE);
    if (selectMode) {
      holder.flagView.setVisibility(View.VISIBLE);
    } else {
      holder.flagView.setVisibility(View.GONE);
      if (position == 1 && record.getUserId() == ServiceLocator
          .getHttpClient().getUserId()) {
        holder.selectView.setVisibility(View.VISIBLE);
      }
    }

    // The flag's checked state is set from the id list on every bind, so recycled cells show the
    // right selection.
    if (selectedIds.contains(record.getPictureId())) {
      holder.flagView.setSelected(true);
    } else {
      holder.flagView.setSelected(false);
    }

    final PhotoHolder finalHolder = holder;
    holder.flagView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the flag, then adds or removes the id so the list matches the flag; the contains
        // checks keep an id from being added twice.
        finalHolder.flagView.setSelected(!finalHolder.flagView.isSelected());
        if (finalHolder.flagView.isSelected() && !selectedIds.contains(record.getPictureId())) {
            selectedIds.add(record.getPictureId());
        } else if (!finalHolder.flagView.isSelected()
            && selectedIds.contains(record.getPictureId())) {
          selectedIds.remove(record.getPictureId());
        }
      }
    });
    return convertView;
  }

  /**
   * Flips the selection of the photo at the position and redraws the grid so its flag shows the
   * new state.
   */
  public void toggleSelection(int position) {
    PhotoRecord record = (PhotoRecord) getItem(position);
    if (selectedIds.contains(record.getPictureId())) {
      selectedIds.remove(record.getPictureId());
    } else {
      selectedIds.add(record.getPictureId());
    }

    notifyDataSetChanged();
  }

  /**
   * Fits span cells and span-1 gaps into the screen width, rounding down; for a 1080px screen,
   * span 3 and division 6, the cell is (1080 - 12) / 3 = 356px.
   */
  public void calcItemSize(int span, int division) {
    int screenWidth = DisplayUtils.getScreenWidth(context);
    itemSize = (screenWidth - (span - 1) * division) / span;
  }

  private class PhotoHolder {
    private PictureView photoView;
    private ImageView flagView;
    private View selectView;
  }

  /**
   * Entering or leaving select mode always clears the current selection, then redraws so flags
   * appear or vanish.
   */
  public void setSelectMode(boolean isSelectMode) {
    this.selectMode = isSelectMode;
    selectedIds.clear();
    notifyDataSetChanged();
  }

  /**
   * Hands out the adapter's own list, so later selection changes show through it.
   */
  public ArrayList<Long> getSelectedIds() {
    return selectedIds;
  }

}
