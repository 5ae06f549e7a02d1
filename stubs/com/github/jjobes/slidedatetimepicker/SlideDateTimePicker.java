// Small working replacement for the slide date-time picker library
// (com.github.jjobes.slidedatetimepicker), which is not served. Own code, the members the app
// calls: a dialog with a date picker, a time picker and, when asked, a text field; OK reports the
// chosen date and time to the listener, Cancel (or back) reports a cancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the date and the time together in one scrolling alert dialog, with a DatePicker stacked
 * over a TimePicker, where the library puts them on separate sliding tabs. Builder setters only
 * store values on this object. show() then hands it to a PickerDialog, which reads those values
 * when the dialog is built and calls the listener from its buttons or on back.
 */
public class SlideDateTimePicker {
    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private boolean is24HourTime;
    private boolean showInput;
    private boolean futureOnly;
    private int indicatorColor;
    private String inputHint;
    private String inputText;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.picker = this;
        dialog.show(fragmentManager, "SlideDateTimePicker");
    }

    /**
     * With futureOnly, a time before the minimum date (or before now when there is none) is moved
     * up to it.
     */
    Date resolve(Calendar picked) {
        Date date = picked.getTime();
        if (futureOnly) {
            Date floor = minDate != null ? minDate : new Date();
            if (date.before(floor)) {
                date = floor;
            }
        }
        return date;
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date date) {
            picker.initialDate = date;
            return this;
        }

        public Builder setMinDate(Date date) {
            picker.minDate = date;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setIndicatorColor(int color) {
            picker.indicatorColor = color;
            return this;
        }

        public Builder setShowInput(boolean showInput) {
            picker.showInput = showInput;
            return this;
        }

        public Builder setInputHint(String hint) {
            picker.inputHint = hint;
            return this;
        }

        public Builder setInputText(String text) {
            picker.inputText = text;
            return this;
        }

        public Builder setFutureOnly(boolean futureOnly) {
            picker.futureOnly = futureOnly;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    public static class PickerDialog extends DialogFragment {
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (picker == null) {
                // Recreated by the system without its settings: nothing to show.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            final Calendar calendar = Calendar.getInstance();
            if (picker.initialDate != null) {
                calendar.setTime(picker.initialDate);
            }
            LinearLayout content = new LinearLayout(getActivity());
            content.setOrientation(LinearLayout.VERTICAL);
            final EditText input = new EditText(getActivity());
            if (picker.showInput) {
                input.setHint(picker.inputHint);
                input.setText(picker.inputText);
                content.addView(input);
            }
            final DatePicker datePicker = new DatePicker(getActivity());
            if (picker.minDate != null) {
                datePicker.setMinDate(picker.minDate.getTime());
            }
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);
            content.addView(datePicker);
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(picker.is24HourTime);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            content.addView(timePicker);
            ScrollView scroll = new ScrollView(getActivity());
            scroll.addView(content);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            Calendar picked = Calendar.getInstance();
                            picked.clear();
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getHour(), timePicker.getMinute());
                            Date date = picker.resolve(picked);
                            String text = picker.showInput ? input.getText().toString()
                                    : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
                            if (picker.listener != null) {
                                picker.listener.onDateTimeSet(date, text);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (picker.listener != null) {
                                picker.listener.onDateTimeCancel();
                            }
                        }
                    })
                    .create();
            // The indicator colour here tints the OK and Cancel button texts once the dialog is
            // shown, and 0 leaves them as they are. In the library it colours the tab indicator.
            if (picker.indicatorColor != 0) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(picker.indicatorColor);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(picker.indicatorColor);
                    }
                });
            }
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (picker != null && picker.listener != null) {
                picker.listener.onDateTimeCancel();
            }
        }
    }
}
