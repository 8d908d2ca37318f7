package com.gardevik.cp.util;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

public class TextViewUtils {
    /**
     * 设置textview的特定文字位置颜色与点击事件
     * @param span 带颜色与点击事件的文字
     * @param textColor 字体颜色
     * @param mClickableSpan 点击事件
     */
    public static void setSpanColorClick(SpannableStringBuilder builder, String span, String textColor, ClickableSpan mClickableSpan)
    {
        // Only the first occurrence is styled. If the text is absent, indexOf gives -1 and setSpan
        // throws.
        int startIndex = builder.toString().indexOf(span);
        int endIndex = startIndex + span.length();

        // Set the click handler and the text color
        builder.setSpan(mClickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // parseColor throws IllegalArgumentException for an unrecognised color string.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor(textColor)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
