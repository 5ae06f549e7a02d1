/*
 * Checks the text measuring, duration, money and decimal comparison helpers with fixed inputs and
 * expected strings or numbers.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatUtilsTest {
    @Test
    public void textWidthAndWordsCountChineseCharacters() {
        // Chinese characters weigh 2, everything else 1.
        assertEquals(4, FormatUtils.countTextWidth("ab中"));
        assertEquals(0, FormatUtils.countTextWidth(""));
        // Each Latin run is one word, each Chinese character one word.
        assertEquals(3, FormatUtils.countWords("hi 你好"));
    }

    @Test
    public void timesAndMoneyFormat() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; the hour is not padded, but the minutes
        // and seconds are.
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        assertEquals("01:05", FormatUtils.formatDuration(65));
        // Under an hour, the clock form shows only padded minutes and seconds.
        assertEquals("00:59", FormatUtils.formatClockTime(59));
        assertEquals("1:02:05", FormatUtils.formatClockTime(3725));
        assertEquals("01'05\"", FormatUtils.formatMinutesSecondsPadded(65));
        assertEquals("10'00\"", FormatUtils.formatMinutesSecondsPadded(600));
        assertEquals("1'5\"", FormatUtils.formatMinutesSeconds(65));
        // 1250 cents show as 12.50, while a whole amount such as 1200 drops its decimals.
        assertEquals("12.50", FormatUtils.formatCents(1250));
        assertEquals("12", FormatUtils.formatCents(1200));
    }

    @Test
    public void decimalsCompareTruncatedAtScale() {
        // At scale 2, both values truncate to 1.23, so they compare equal.
        assertEquals(0, DecimalCompare.compareScaled(2, 1.239, 1.231));
        // At scale 1, the values become 1.2 and 1.1, so the first is greater.
        assertEquals(1, DecimalCompare.compareScaled(1, 1.25, 1.15));
        assertEquals(-1, DecimalCompare.compareScaled(-3, 1.9, 2.0));
    }
}
