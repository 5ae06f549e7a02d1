/*
 * Binds a list of Product price options to rows that show price, minutes and a limit tag, and
 * highlights one selected row. Tapping a row moves the selection, tells the optional listener
 * which product was picked, and redraws the list so the highlight follows. The selection is kept
 * only as a row index starting at 0, so it points at the first row until the user taps.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.ui.utils.FormatUtils;

import java.util.ArrayList;

public class ExtendPriceAdapter extends BaseAdapter {

    class ViewHolder {
        private View rootView;
        private TextView priceText;
        private TextView timeLengthText;
        private TextView limitText;

    }

    private OnExtendPriceSelectedListener listener;
    private Context context;
    private ArrayList<Product> items;
    /**
     * Index of the highlighted row. It is not adjusted when items change, so it keeps pointing at
     * the same index.
     */
    private int selectedPosition;

    public ExtendPriceAdapter(Context context, ArrayList<Product> items) {
        this.context = context;
        this.items = items;
        selectedPosition = 0;
    }

    public void setListener(OnExtendPriceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_show_extend_price, null);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.priceText = convertView.findViewById(R.id.tvPrice);
            holder.limitText = convertView.findViewById(R.id.tvLimit);
            holder.timeLengthText = convertView.findViewById(R.id.tvTimeLength);
            convertView.setTag(holder);
        }

        final Product product = (Product) getItem(position);

        holder = (ViewHolder) convertView.getTag();
        holder.priceText.setText(context.getString(R.string.rmb_unit)
                + FormatUtils.formatCents(product.getPrice()));
        // Duration is divided by 60 with integer division before the minutes unit is added, so a
        // stored 150 shows as 2.
        holder.timeLengthText.setText((product.getDuration() / 60) + context.getString(R.string.mins_unit));
        if (position == selectedPosition) {
            holder.rootView.setBackgroundResource(R.drawable.bg_multiline_edit_selector_yellow);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.bg_multiline_edit_selector);
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is updated before the listener runs, and the redraw afterwards
                // repaints every row's background from the new index.
                selectedPosition = position;
                if (null != listener) {
                    listener.onExtendPriceSelected(product);
                }
                ExtendPriceAdapter.this.notifyDataSetChanged();
            }
        });

        // The limit tag shows for any nonzero maximum buy count and hides when it is 0.
        if (product.getMaxBuyCount() == 0) {
            holder.limitText.setVisibility(View.GONE);
        } else {
            holder.limitText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public interface OnExtendPriceSelectedListener {
        void onExtendPriceSelected(Product product);
    }
}
