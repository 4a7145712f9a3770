/*
 * Builds a new spannable copy of the given text with italic or bold StyleSpans applied.
 */
package com.brataza.android.widget.utilities;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormattingUtility {

    public static CharSequence markSubstringItalic(CharSequence text, String substringPattern) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        // substringPattern is a regular expression, so literal special characters must be quoted;
        // each match found by find gets its own span.
        Pattern p = Pattern.compile(substringPattern);
        Matcher m = p.matcher(text);

        // Italicize every match of the pattern
        while (m.find()) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), m.start(), m.end(), 0);
        }

        return stringBuilder;
    }

    public static CharSequence markSubstringBold(CharSequence text, int startIndex, int endIndex) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        // startIndex is inclusive and endIndex exclusive: for "Ann hi", 0 and 3 make "Ann" bold.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, 0);

        return stringBuilder;
    }

}
