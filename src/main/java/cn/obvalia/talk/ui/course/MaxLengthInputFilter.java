package cn.obvalia.talk.ui.course;

import android.text.InputFilter;
import android.text.Spanned;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.ui.utils.FormatUtils;

/**
 * Limits text by its weighted width from FormatUtils.countTextWidth, not by character count.
 */
public class MaxLengthInputFilter implements InputFilter {

    private int maxLength;

    public MaxLengthInputFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Letters and digits weigh 1 and any other char weighs 2. Returns the index where the running
     * weight first exceeds planedLength, e.g. "ab中" with 3 gives a=1, b=2, 中=4, so index 2.
     * Returns 0 if the weight never exceeds it.
     */
    private int findCutPosition(String src, int planedLength) {

        int signatureLength = 0;
        int position = 0;
        for (char c : src.toCharArray()) {
            if (Character.isUpperCase(c) || Character.isLowerCase(c) || Character.isDigit(c)) {
                ++signatureLength;
            } else {
                signatureLength += 2;
            }
            if (signatureLength > planedLength) {
                return position;
            }
            ++position;
        }
        return 0;
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
        Logger.info("src = " + src + "; dest = " + dest);
        // Input is accepted unchanged when the combined width fits. Otherwise only a prefix sized
        // for the room left (maxLength minus the width of the text kept outside the selection) is kept.
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
        if (FormatUtils.countTextWidth(kept + src.toString()) > maxLength) {
            return src.toString().substring(0, findCutPosition(src.toString(), maxLength - FormatUtils.countTextWidth(kept)));
        }
        return src;
    }

}
