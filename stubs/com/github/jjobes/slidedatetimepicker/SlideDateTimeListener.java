// Small working replacement for the slide date-time picker library
// (com.github.jjobes.slidedatetimepicker), which is not served. This is the app's form of its
// listener: the picked date and time with the typed text (or, with no text field, the picked time
// as "yyyy-MM-dd HH:mm"), or a cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public interface SlideDateTimeListener {
    void onDateTimeSet(Date date, String text);

    void onDateTimeCancel();
}
