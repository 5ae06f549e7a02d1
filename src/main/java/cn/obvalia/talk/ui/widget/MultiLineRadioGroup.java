package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.DrawableResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice group of text items laid out in as many lines as they need. Tapping an item checks
 * it and unchecks the others; tapping the checked item changes nothing.
 */
public class MultiLineRadioGroup extends FlowLayout {

    public interface OnCheckChangedListener {
        void onCheckChanged(MultiLineRadioGroup view, int selectedIndex, boolean isChecked);
    }

    private final ArrayList<CheckBox> items = new ArrayList<>();
    private OnCheckChangedListener checkChangedListener;
    private int checkedIndex = -1;

    public MultiLineRadioGroup(Context context) {
        this(context, null);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(Integer.MAX_VALUE);
    }

    /**
     * Replaces the items; none is checked afterwards.
     */
    public void setItems(List<String> values) {
        removeAllViews();
        items.clear();
        checkedIndex = -1;
        int margin = DisplayUtils.dpToPx(8, getContext());
        int padding = DisplayUtils.dpToPx(12, getContext());
        for (int i = 0; i < values.size(); i++) {
            final int index = i;
            CheckBox item = new CheckBox(getContext());
            item.setButtonDrawable(null);
            item.setBackgroundResource(DrawableResources.bg_radio_item);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding / 2, padding, padding / 2);
            item.setText(values.get(i));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(index);
                }
            });
            MarginLayoutParams params = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
                    MarginLayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            params.bottomMargin = margin;
            addView(item, params);
            items.add(item);
        }
    }

    /**
     * The CheckBox has already toggled itself when its click arrives, so every item's state is set
     * here again from the index.
     */
    private void check(int index) {
        boolean changed = index != checkedIndex;
        checkedIndex = index;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(i == index);
        }
        if (changed && null != checkChangedListener) {
            checkChangedListener.onCheckChanged(this, index, true);
        }
    }

    public List<String> getCheckedValues() {
        ArrayList<String> values = new ArrayList<>();
        for (CheckBox item : items) {
            if (item.isChecked()) {
                values.add(item.getText().toString());
            }
        }
        return values;
    }

    /**
     * Checks the first item with this text, as a tap would; no match changes nothing.
     */
    public void selectValue(String value) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getText().toString().equals(value)) {
                check(i);
                return;
            }
        }
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.checkChangedListener = listener;
    }
}
