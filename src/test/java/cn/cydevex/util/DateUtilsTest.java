/*
 * Checks DateUtils against the current clock: day start and same-day bounds, truncated minute and
 * day spans, relative-time labels, and locale-dependent day labels. The default locale is restored
 * afterwards.
 */
package cn.cydevex.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {
    private static final long DAY = 86400000L;

    @Test
    public void dayBoundsSpansAndLabels() {
        long now = System.currentTimeMillis();
        long start = DateUtils.getDayStartMillis(now);
        assertTrue(start <= now && now < start + DAY);
        assertTrue(DateUtils.isSameDay(start, start + DAY - 1));
        assertFalse(DateUtils.isSameDay(start, start + DAY));

        // whole spans, truncated, in either order
        assertEquals(1, DateUtils.minutesBetween(0, 119_999));
        // The 119,999 ms above is 1 minute 59.999 s, which truncates to 1. Here 2 days plus 5 ms,
        // with the later time given first, still gives 2.
        assertEquals(2, DateUtils.daysBetween(2 * DAY + 5, 0));

        assertEquals("刚刚", DateUtils.formatRelativeTime(now + 60_000));
        assertEquals("1分钟前", DateUtils.formatRelativeTime(System.currentTimeMillis() - 500));
        // Times over a year old get three two-digit date fields followed by hh:mm.
        assertTrue(DateUtils.formatRelativeTime(now - 400 * DAY)
                .matches("\\d{2}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("Today", DateUtils.formatDayLabel(now));
            assertEquals("Tomorrow", DateUtils.formatDayLabel(now + DAY));
            assertEquals(DateUtils.formatTime(now + 3 * DAY, "MM-dd"), DateUtils.formatDayLabel(now + 3 * DAY));
            Locale.setDefault(Locale.CHINA);
            assertEquals("今天", DateUtils.formatDayLabel(now));
        } finally {
            // Restored so the changed default locale does not carry into other tests.
            Locale.setDefault(locale);
        }
    }
}
