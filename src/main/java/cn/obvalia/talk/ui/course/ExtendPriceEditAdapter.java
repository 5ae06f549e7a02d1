/*
 * Lets the user edit a list of Product price tiers in place. Each row has a title, a price field,
 * a duration picker, a delete button on every row but the first, and a repurchase toggle. Edits
 * are written straight into the Product objects of the list passed in, and the owner reads them
 * back through getItems and checks them with hasInvalidItem. Durations chosen elsewhere come back
 * through setTimeLength, and adding or deleting a row reports the new row count to the listener. A
 * dataChanged flag, set by the overridden notifyDataSetChanged and around each rebinding setText,
 * keeps programmatic text changes from being treated as typing.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.ui.utils.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ExtendPriceEditAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Product> items;
    /**
     * Row titles loaded from a string array. Row i shows titles.get(i), so the list must not grow
     * past getTitleCount() rows.
     */
    private ArrayList<String> titles = new ArrayList<>();

    public interface OnItemsCountChangedListener {
        void onItemsCountChanged(int items);
    }

    public int getTitleCount() {
        return titles.size();
    }

    /**
     * Holds the latest watcher bound to each price field. Older watchers stay attached to the
     * field but are no longer in this map, and that is what makes them ignore edits.
     */
    private HashMap<EditText, TextWatcher> watchers = new HashMap<>();

    private OnItemsCountChangedListener listener;

    class ViewHolder {
        private TextView titleText;
        private EditText priceEdit;
        private TextView timeLengthText;
        private ImageView deleteIcon;
        private RadioButton rebuyRadio;
    }

    public ExtendPriceEditAdapter(Context context, ArrayList<Product> items) {
        this.context = context;
        this.items = items;
        String[] titles = context.getResources().getStringArray(R.array.my_course_extend_price_titles);
        for (String title : titles) {
            this.titles.add(title);
        }
    }

    public void setListener(OnItemsCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes minutes and stores seconds, so 30 stores 1800. It refreshes and returns true only when
     * the row exists and its duration actually changes, and returns false otherwise, including for
     * an out-of-range group.
     */
    public boolean setTimeLength(int value, int group) {
        if (group < items.size()) {
            if (items.get(group).getDuration() != value * 60) {
                items.get(group).setDuration(value * 60);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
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

    public void addItem() {
        // Appends a new Product, refreshes, then reports the new size so the owner can react to
        // the row count.
        items.add(new Product("", 0, 0, 0, 0, 1));
        notifyDataSetChanged();
        if (null != listener) {
            listener.onItemsCountChanged(items.size());
        }
    }

    /**
     * Stores the price as given, in the cents that formatCents displays, and ignores out-of-range
     * groups.
     */
    public void setPrice(final int price, int group) {
        if (group < items.size()) {
            items.get(group).setPrice(price);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Product> getItems() {
        return items;
    }

    /**
     * Returns true as soon as any row has a zero price or a zero duration; an empty list gives
     * false.
     */
    public boolean hasInvalidItem() {
        for (Product product : items) {
            if (0 == product.getPrice() || 0 == product.getDuration()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by notifyDataSetChanged and while a row's price is rebound so the setText calls made
     * while rebinding are not written back as user input. Cleared after that setText and when a
     * price field gains focus.
     */
    private boolean dataChanged = false;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (null == convertView) {
            ViewHolder newHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_set_extend_price, null);
            newHolder.priceEdit = convertView.findViewById(R.id.etPrice);
            newHolder.titleText = convertView.findViewById(R.id.tvTitle);
            newHolder.timeLengthText = convertView.findViewById(R.id.tvTimeLength);
            newHolder.deleteIcon = convertView.findViewById(R.id.imvDelete);
            newHolder.rebuyRadio = convertView.findViewById(R.id.rbCanReBuy);
            newHolder.priceEdit.setFilters(new InputFilter[] { new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
                    // When the current text already holds a '.', the edit is applied to a copy and
                    // rejected if more than two characters would follow the first '.'. For "12.34"
                    // plus "5", the copy is "12.345", the '.' is at 2 and 2 < 6 - 3, so the input
                    // is dropped; for "12.3" plus "4", 2 < 2 is false and the input is kept.
                    StringBuilder builder = new StringBuilder(dest);
                    if (builder.toString().contains(".")) {
                        builder.replace(dstart, dend, source.subSequence(start, end).toString());
                        String content = builder.toString();
                        int index = content.indexOf('.');
                        if (index >= 0 && index < content.length() - 3) {
                            return "";
                        }
                    }
                    return source;
                }
            } });
            convertView.setTag(newHolder);
        }

        final Product product = (Product) getItem(position);

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // The first row has no delete button, so at least one row stays.
        if (0 == position) {
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.titleText.setText(titles.get(position));
        if (0 == product.getDuration()) {
            holder.timeLengthText.setText(context.getString(R.string.my_course_time_length_title));
        } else {
            holder.timeLengthText.setText(product.getDuration() / 60 + context.getString(R.string.mins_unit));
        }

        holder.timeLengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity context can launch the picker. It passes the current duration
                // in minutes, or 180 when none is set, along with this row's position.
                if (context instanceof Activity) {
                    CourseTimeLengthActivity.start((Activity) context, null,
                            product.getDuration() == 0 ?
                                    180 : product.getDuration() / 60, position, 1000);

                }
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured when this row was bound, then refreshes and
                // reports the new count.
                items.remove(position);
                ExtendPriceEditAdapter.this.notifyDataSetChanged();
                if (null != listener) {
                    listener.onItemsCountChanged(items.size());
                }
            }
        });

        if (watchers.containsKey(holder.priceEdit)) {
            watchers.remove(holder.priceEdit);
        }

        TextWatcher myWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!dataChanged) {
                    TextWatcher watcher = watchers.get(holder.priceEdit);
                    // Only the watcher most recently bound to this field writes, so a recycled
                    // field's earlier watchers cannot change the product they were made for.
                    if (this == watcher) {
                        if (!TextUtils.isEmpty(s)) {
                            // A comma is accepted as the decimal mark. The value is stored in
                            // cents, so "12.5" becomes 1250, and any fraction beyond cents is cut
                            // off by intValue(). A lone decimal mark counts as no price.
                            try {
                                product.setPrice(new BigDecimal(s.toString().replace(',', '.'))
                                        .movePointRight(2).intValue());
                            } catch (NumberFormatException e) {
                                product.setPrice(0);
                            }
                        } else {
                            product.setPrice(0);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        watchers.put(holder.priceEdit, myWatcher);
        holder.priceEdit.addTextChangedListener(myWatcher);

        holder.priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus marks the start of real typing, so edits after it are written
                    // even if a refresh set dataChanged in the meantime.
                    dataChanged = false;
                }
            }
        });

        // The flag is raised around setText so the watcher just attached ignores the rebinding
        // text; a zero price shows an empty field.
        dataChanged = true;
        if (product.getPrice() != 0) {
            holder.priceEdit.setText(FormatUtils.formatCents(product.getPrice()));
        } else {
            holder.priceEdit.setText("");
        }
        dataChanged = false;
        if (product.getMaxBuyCount() == 0) {
            // The radio is checked when the maximum buy count is 0. A click flips the count
            // between 0 and 1 and redraws.
            holder.rebuyRadio.setChecked(true);
        } else {
            holder.rebuyRadio.setChecked(false);
        }
        holder.rebuyRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product.getMaxBuyCount() == 0) {
                    product.setMaxBuyCount(1);
                } else {
                    product.setMaxBuyCount(0);
                }
                ExtendPriceEditAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is set before the base refresh so rows rebuilt by it skip the text changes
        // their binding makes.
        dataChanged = true;
        super.notifyDataSetChanged();
    }
}
