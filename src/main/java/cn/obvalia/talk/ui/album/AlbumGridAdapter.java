/*
 * Binds AlbumInfo items from a paging DataSource to grid cells showing cover, title, play count
 * and program count. getItemView reuses cells through a ViewHolder stored as the view tag. It
 * defers the rounded cover load to the cell's first pre-draw and opens AlbumDetailActivity on tap.
 * Cells whose position is below firstRowPaddedCount get 15dp of top padding while hasTopPadding is
 * true. setTopPadding turns that off for later binds.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.ui.utils.EventReporter;

public class AlbumGridAdapter extends BaseListAdapter<AlbumInfo> {

    /**
     * Number of leading positions treated as the first row; the album fragments pass their column
     * count, 2.
     */
    private int firstRowPaddedCount;
    private boolean hasTopPadding;

    public AlbumGridAdapter(Context context, DataSource<? extends AlbumInfo> list, int topPaddedCount) {
        super(context, list);
        firstRowPaddedCount = topPaddedCount;
        hasTopPadding = true;
    }

    @Override
    protected View getItemView(final int pos, View convertView, ViewGroup container) {
        // A null convertView means there is no recycled cell: inflate one, look up its children
        // once and cache them in a ViewHolder tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_album_grid, null);
            ViewHolder holder = new ViewHolder();
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.coverView = convertView.findViewById(AppResources.IdResources.imvImage);
            holder.titleView = convertView.findViewById(AppResources.IdResources.tvTitle);
            holder.playCountView = convertView.findViewById(AppResources.IdResources.tvPlayCount);
            holder.programCountView = convertView.findViewById(AppResources.IdResources.tvProgramCount);

            holder.playCountView.setShadowLayer(1.0f, 0.0f, 2.0f,
                    context.getResources().getColor(AppResources.ColorResources.black_40));
            holder.programCountView.setShadowLayer(1.0f, 0.0f, 2.0f,
                    context.getResources().getColor(AppResources.ColorResources.black_40));
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final AlbumInfo album = (AlbumInfo) getItem(pos);
        holder.titleView.setText(album.getTitle());
        holder.playCountView.setText(album.getPlayCountText());
        holder.programCountView.setText(context.getString(
                AppResources.StringRes.program_count, Integer.toString(album.getProgramCount())));
        // The image load waits until the cover is laid out and about to draw. The listener removes
        // itself after its first call, so each registration loads once, and returning true lets
        // that frame draw.
        holder.coverView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ServiceLocator.getPushService().displayRounded(album.getAvatar(),
                                holder.coverView, DisplayUtils.dpToPx(4.0F, context));
                        holder.coverView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is reported only when emptyHint is non-empty; navigation to the detail
                // screen happens either way.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                AlbumDetailActivity.start(context, album);
            }
        });

        // With firstRowPaddedCount 2, positions 0 and 1 get 15dp top padding and position 2 gets
        // none. The else branch is needed because a recycled cell may still carry the padding from
        // an earlier first-row position.
        if (pos < firstRowPaddedCount && hasTopPadding) {
            holder.rootView.setPadding(0, DisplayUtils.dpToPx(15.0F, context), 0, 0);
        } else {
            holder.rootView.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }

    public void setTopPadding(boolean topPadding) {
        hasTopPadding = topPadding;
    }

    private class ViewHolder {
        private View rootView;
        private ImageView coverView;
        private TextView titleView;
        private TextView playCountView;
        private TextView programCountView;
    }
}
