/*
 * Builds SpannableString copies of text with bold, colour, size, click or URL-link spans. Each
 * range-based helper checks that start is at least 0, charCount is at least 0, start is less than
 * the length, and start plus charCount is no more than the length. When the check fails it returns
 * the copy unstyled. linkifyUrls finds URLs with Patterns.WEB_URL and gives each one a WebUrlSpan
 * and a resource colour.
 */
package cn.obvalia.talk.ui.utils.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;

public class SpanUtils {

    public static SpannableString setBold(int start, int charCount,
                                          CharSequence source) {
        SpannableString ss = new SpannableString(source);
        int length = start + charCount;
        // For "hello", start 2 with charCount 3 styles indices 2 to 5, but charCount 4 gives 6,
        // which is past 5, so no span is set. An empty source never gets a span because start must
        // be less than its length.
        if (start >= 0 && charCount >= 0 && start < source.length()
                && length <= source.length()) {
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public static SpannableString setColor(int start, int charCount,
                                           CharSequence source, int color) {
        // A size of 0 means the size span is skipped, so only the colour is applied.
        return setColorAndSize(start, charCount, source, color, 0);
    }

    public static SpannableString setColorAndSize(int start, int charCount,
                                                  CharSequence source, int color, int sizePx) {
        SpannableString ss = new SpannableString(source);
        int length = start + charCount;
        if (start >= 0 && charCount >= 0 && start < source.length()
                && length <= source.length()) {
            ss.setSpan(new ForegroundColorSpan(color), start, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Zero means no size change.
            if (0 != sizePx) {
                ss.setSpan(new AbsoluteSizeSpan(sizePx), start, length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    public static SpannableString setClickable(int start, int charCount,
                                               CharSequence source, int color, boolean underLined, View.OnClickListener listener) {
        SpannableString ss = new SpannableString(source);
        int length = start + charCount;
        if (start >= 0 && charCount >= 0 && start < source.length()
                && length <= source.length()) {
            // The click span handles taps, and its underline flag decides the decoration. A
            // separate colour span sets the text colour.
            ss.setSpan(new UnderlineClickSpan(listener, underLined), start, length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(color), start, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public static SpannableString linkifyUrls(String source) {
        ArrayList<String> urls = findUrls(source);
        SpannableString ss = new SpannableString(source);
        if (urls.size() > 0) {
            // 从上一个url之后开始查找，重复出现的url各自设置span
            int searchFrom = 0;
            for (String url : urls) {
                // Searching from the end of the previous match links each repeat separately. In
                // "a.com x a.com", the first match is at 0, searchFrom becomes 5, and the second
                // match is found at 8.
                int index = source.indexOf(url, searchFrom);
                searchFrom = index + url.length();
                ss.setSpan(new WebUrlSpan(url), index, index + url.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // The colour is read from the app resources on each pass of the loop.
                int color = BaseApplication.getInstance().getResources().getColor(R.color.url_color_clickable);
                ss.setSpan(new ForegroundColorSpan(color), index, index + url.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    public static SpannableString setSize(int start, int charCount,
                                          CharSequence source, int sizePx) {
        SpannableString ss = new SpannableString(source);
        int length = start + charCount;
        if (start >= 0 && charCount >= 0 && start < source.length()
                && length <= source.length()) {
            if (0 != sizePx) {
                ss.setSpan(new AbsoluteSizeSpan(sizePx), start, length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * 抽取一段字符串中的url
     */
    private static ArrayList<String> findUrls(String string) {
        ArrayList<String> links = new ArrayList<>();

        // Matches are collected in the order they appear, and repeats are kept, which linkifyUrls
        // depends on.
        Matcher matcher = Patterns.WEB_URL.matcher(string);
        while (matcher.find()) {
            links.add(matcher.group());
        }

        return links;
    }
}
