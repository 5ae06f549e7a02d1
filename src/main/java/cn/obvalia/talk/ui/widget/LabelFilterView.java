/*
 * Shows one label group as a titled row of radio choices and remembers the chosen label value for
 * each group. setLabelGroup fills the choices with an "all" entry first and pre-checks the value
 * stored for the group in the static selectedItems map. It also installs a listener that turns
 * each check into a label value. getSelectedItem then copies that value back into the map, which
 * is shared by every instance and outlives any one view.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.teacher.UserLabelList;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelFilterView extends FrameLayout {
    private TextView titleView;
    private MultiLineRadioGroup radioGroup;
    private UserLabelList.LabelGroup labelGroup;
    private String groupKey;
    /**
     * Keyed by the group name, with the label value as the value. Because it is static, a
     * selection persists across views until getSelectedItem removes it.
     */
    public static HashMap<String, String> selectedItems = new HashMap<>();
    private String selectedValue = "";
    private String checkedName = "";

    /**
     * Must run after setLabelGroup, because groupKey is null before then. An empty selection
     * removes the group's entry, and any other value stores or overwrites it.
     */
    public String getSelectedItem() {
        if (TextUtils.isEmpty(selectedValue)) {
            if (selectedItems.containsKey(groupKey)) {
                selectedItems.remove(groupKey);
            }
        } else {
            selectedItems.put(groupKey, selectedValue);
        }
        return selectedValue;
    }


    public LabelFilterView(Context context) {
        this(context, null);
    }

    public LabelFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_filter_group, this);
        radioGroup = findViewById(R.id.group);
        titleView = findViewById(R.id.tvName);
    }

    public void setLabelGroup(UserLabelList.LabelGroup group) {
        this.labelGroup = group;

        // With no group or no labels, the view keeps its previous title and choices.
        if (group != null && group.getLabels() != null && group.getLabels().size() > 0) {
            titleView.setText(group.getLabels().get(0).getGroup());
            // The first label's group name serves as both the title and the map key.
            groupKey = group.getLabels().get(0).getGroup();
            selectedValue = selectedItems.get(groupKey);
            ArrayList<String> strings = new ArrayList<>();
            // Index 0 is always this "all" entry, so label i sits at index i+1.
            strings.add(getContext().getString(R.string.servicer_filter_all_levels));
            for (UserLabel label : group.getLabels()) {
                strings.add(label.getName());
                if (label.getLabel().equals(selectedValue)) {
                    checkedName = label.getName();
                }
            }
            radioGroup.setItems(strings);
            radioGroup.setOnCheckChangedListener(new MultiLineRadioGroup.OnCheckChangedListener() {
                @Override
                public void onCheckChanged(MultiLineRadioGroup view, int selectedIndex, boolean isChecked) {
                    // Only the first checked value is used. The label is matched by display name,
                    // so two labels with the same name resolve to the first one.
                    ArrayList<String> strings = (ArrayList<String>) view.getCheckedValues();
                    if (selectedIndex != 0) {
                        for (UserLabel label : labelGroup.getLabels()) {
                            if (label.getName().equals(strings.get(0))) {
                                selectedValue = label.getLabel();
                                return;
                            }
                        }
                    } else {
                        selectedValue = "";
                    }
                }
            });
            radioGroup.selectValue(checkedName);
        }
    }
}
