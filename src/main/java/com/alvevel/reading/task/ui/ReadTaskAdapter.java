/*
 * Renders each ReadTask as a list row showing the book title, the cover loaded by URL and a state
 * label colored by state. Rows are recycled through a ViewHolder kept in the view's tag. The
 * record button opens the page screen for the row's task and product, passing the book's pages.
 */
package com.alvevel.reading.task.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.ServiceLocator;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.ui.pages.PictureBookPagesActivity;
import com.alvevel.reading.task.data.ReadTask;

public class ReadTaskAdapter extends BaseListAdapter<ReadTask> {

    public ReadTaskAdapter(Context context, DataSource<? extends ReadTask> ds) {
        super(context, ds);
    }

    /**
     * Colors by state: yellow while waiting for a recording, grey while under review, red on
     * failure, and green for both passed and published.
     */
    private static int getStateColor(Context context, ReadTask.TaskState state) {
        Resources resources = context.getResources();
        int color;
        switch (state) {
            case WaitingRecord:
                color = resources.getColor(ColorResources.main_yellow);
                break;
            case WaitingReview:
                color = resources.getColor(ColorResources.text_color_80);
                break;
            case ReviewFail:
                color = resources.getColor(ColorResources.main_red);
                break;
            case ReviewPass:
            case Published:
                color = resources.getColor(ColorResources.main_green);
                break;
            default:
                color = resources.getColor(ColorResources.text_color_80);
                break;
        }

        return color;
    }

    @Override
    protected View getItemView(int position, final View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        ViewHolder viewHolder;
        View view = convertView;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutResources.view_item_read_task, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleView = view.findViewById(IdResources.tvTitle);
            viewHolder.statusView = view.findViewById(IdResources.tvStatus);
            viewHolder.coverView = view.findViewById(IdResources.imvCover);
            viewHolder.recordView = view.findViewById(IdResources.tvRecording);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The task comes from the data source at this position; its Book is the one ReadTaskList
        // attached while parsing.
        final ReadTask task = (ReadTask) getItem(position);
        final Book book = task.getBook();

        viewHolder.titleView.setText(book.getTitle());

        ServiceLocator.getPushService().display(book.getCoverUrl(), viewHolder.coverView);

        viewHolder.statusView.setText(task.getStateText(context));
        viewHolder.statusView.setTextColor(getStateColor(context, task.getState()));

        // A fresh listener is set on every bind, so a recycled row opens the task it now shows,
        // not the one it first displayed.
        viewHolder.recordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PictureBookPagesActivity.open(context, task.getTaskId(), task.getProductId(), book.getPages());
            }
        });

        return view;
    }

    /**
     * Caches a row's child views, so findViewById runs only when the row is inflated.
     */
    private static class ViewHolder {
        TextView titleView;
        ImageView coverView;
        TextView statusView;
        TextView recordView;
    }
}
