/*
 * Wraps the platform date picker dialog in a fixed dialog theme. Each chosen date is passed on to
 * a caller listener, together with that date's epoch milliseconds, which are parsed from a
 * year-month-day string.
 */
package cn.cydevex.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.util.DateUtils;

import java.text.SimpleDateFormat;

public class DatePickerDlg extends DatePickerDialog{
    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day, long timeMillis);
    }

    public DatePickerDlg(Context context, int year, int month, int day, final OnDateSelectedListener listener) {
        super(context, ResourceIds.Style.ThemeHoloLightDialog, new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, so one is added for the text only. For example, 2020,
                // 0, 5 becomes "2020-1-5", while the listener still receives month 0.
                String dateStr = year + "-" + (monthOfYear+1) + "-" + dayOfMonth;
                long dateTime = DateUtils.parseTime(new SimpleDateFormat("yyyy-M-d"),
                        dateStr);
                listener.onDateSelected(year, monthOfYear, dayOfMonth, dateTime);
            }
        }, year, month, day);
    }

    @Override
    protected void onStop() {
        // deliberately does not call super.onStop()
    }
}
