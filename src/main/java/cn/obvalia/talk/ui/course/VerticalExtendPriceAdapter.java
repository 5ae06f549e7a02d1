/*
 * Shows Product price plans as a vertical list with a price, a description, a struck-through
 * normal price, a limit tag and a selection icon. Flags set by the owner decide whether rows show
 * the lesson count or minutes, the normal price and the selection icon. Only setSelectable and
 * setSelectedPosition redraw at once; the other setters take effect at the next redraw. When
 * selection is on, a tap records an analytics event, moves the selection, notifies the listener
 * type shared with ExtendPriceAdapter and redraws.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;

public class VerticalExtendPriceAdapter extends BaseAdapter {

    class ViewHolder {
        private View rootView;
        private View divider;
        private TextView priceText;
        private TextView priceDescText;
        private TextView originalPriceText;
        private TextView limitText;
        private ImageView selectorIcon;
    }

    private ExtendPriceAdapter.OnExtendPriceSelectedListener listener;
    private Context context;
    private ArrayList<Product> items;
    /**
     * Row index shown as selected, starting at 0; it is not checked against the item count.
     */
    private int selectedPosition;
    private boolean showLessonCount;
    private boolean showOriginalPrice;
    private boolean selectable;

    public VerticalExtendPriceAdapter(Context context, ArrayList<Product> items) {
        this.context = context;
        this.items = items;
        selectedPosition = 0;
        showLessonCount = false;
        showOriginalPrice = true;
        selectable = true;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setListener(ExtendPriceAdapter.OnExtendPriceSelectedListener listener) {
        this.listener = listener;
    }

    public void setShowLessonCount(boolean showLessonCount) {
        this.showLessonCount = showLessonCount;
    }

    /**
     * Returns size spaces and treats a negative size as 0, so buildSpaces(4) gives four spaces.
     */
    public String buildSpaces (int size) {
        String spaces = "";
        if (0 > size) {
            size = 0;
        }
        for (int i = 0; i < size; ++i) {
            spaces += " ";
        }
        return spaces;
    }

    public void setShowOriginalPrice(boolean showOriginalPrice) {
        this.showOriginalPrice = showOriginalPrice;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_show_extend_price_vertical,
                    null);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.priceText = convertView.findViewById(R.id.tvPrice);
            holder.limitText = convertView.findViewById(R.id.tvLimit);
            holder.priceDescText = convertView.findViewById(R.id.tvPriceDesc);
            holder.originalPriceText = convertView.findViewById(R.id.tvOriginalPrice);
            holder.selectorIcon = convertView.findViewById(R.id.imvSelector);
            // Strikethrough and antialiasing are set once per inflated view, so recycled views
            // keep them.
            holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originalPriceText.getPaint().setAntiAlias(true);
            convertView.setTag(holder);
        }

        final Product product = (Product) getItem(position);

        holder = (ViewHolder) convertView.getTag();

        String priceString = context.getString(R.string.rmb_unit)
                + FormatUtils.formatCents(product.getPrice());

        if (showLessonCount) {
            // The lesson count uses the plural string when the count is above 1 and formats the
            // count into it. Otherwise the description is followed by the duration in whole
            // minutes, so a duration of 2700 shows 45.
            holder.priceDescText.setText(product.getDesc() + buildSpaces(4)
                    + context.getString(product.getLessonCount() > 1 ? R.string.class_course_lesson_count2
                            : R.string.class_course_lesson_count, product.getLessonCount()));
        } else {
            holder.priceDescText.setText(product.getDesc() + buildSpaces(4)
                    + (product.getDuration() / 60) + context.getString(R.string.mins_unit));
        }

        // The price string begins with the rmb_unit text, and the span from 0 to 1 gets a 13 dp
        // size converted to pixels.
        holder.priceText.setText(SpanUtils.setSize(0, 1,
                priceString, DisplayUtils.dpToPx(13, context)));

        // The normal price appears only for buyable products with the flag on. Otherwise the field
        // is emptied so a recycled row shows no stale price.
        if (product.isBuyable() && showOriginalPrice) {
            holder.originalPriceText.setText(context.getString(R.string.rmb_unit)
                    + FormatUtils.formatCents(product.getNormalPrice()));
        } else {
            holder.originalPriceText.setText("");
        }

        // A positive direct price shows the group-buy tag even if the product is not buyable. A
        // buyable product without one shows the time-limit tag, and any other product hides the
        // tag.
        if (product.isBuyable() || product.getDirectPrice() > 0) {
            holder.limitText.setVisibility(View.VISIBLE);
            if (product.getDirectPrice() > 0) {
                holder.limitText.setText(context.getString(R.string.course_group_buy_limit));
            } else {
                holder.limitText.setText(context.getString(R.string.course_can_buy_time_limit));
            }
        } else {
            holder.limitText.setVisibility(View.GONE);
        }

        // With selection off the icon is hidden and taps do nothing, but selectedPosition is kept
        // for when selection is turned back on.
        if (selectable) {
            holder.selectorIcon.setVisibility(View.VISIBLE);
            if (position == selectedPosition) {
                holder.selectorIcon.setSelected(true);
            } else {
                holder.selectorIcon.setSelected(false);
            }
        } else {
            holder.selectorIcon.setVisibility(View.GONE);
        }

        // The divider is hidden only for the first row, and only when its product is not buyable.
        if (position == 0 && !product.isBuyable()) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event label carries the 1-based row number, and the selection moves before
                // the listener is told.
                if (selectable) {
                    EventReporter.reportEvent(context, "official_lesson_detail",
                            "第(" + (position + 1) + "个套餐切换");
                    selectedPosition = position;
                    if (null != listener) {
                        listener.onExtendPriceSelected(product);
                    }
                    VerticalExtendPriceAdapter.this.notifyDataSetChanged();

                }
            }
        });


        return convertView;
    }

}
