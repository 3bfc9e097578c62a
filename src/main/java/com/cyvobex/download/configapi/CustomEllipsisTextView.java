/*
 * Text view that, after each layout, swaps the platform's ellipsis on the last line for a
 * configurable suffix, three dots by default. When the layout reports ellipsized characters on its
 * last line, onLayout measures how much of that line fits beside the suffix. It then sets the
 * shortened text with the suffix appended.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomEllipsisTextView extends AppCompatTextView {

    private String customEllipsis = "...";

    public CustomEllipsisTextView(Context context) {
        super(context);
    }

    public CustomEllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEllipsisTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Acts only when the platform has cut the last line; setting the shorter text starts
        // another layout pass.
        if (isTextTruncated()) {
            String originalText = getText().toString();
            // The lines above the last stay whole; the last line is cut to the width inside the
            // left and right padding.
            int lastLineStart = getLayout().getLineStart(getLayout().getLineCount() - 1);
            int maxLength = lastLineStart + calculateMaxLength(originalText.substring(lastLineStart),
                    getWidth() - getPaddingLeft() - getPaddingRight(), customEllipsis);

            // When all the remaining text fits beside the suffix, maxLength equals the text length
            // and the text is left as is.
            if (maxLength < originalText.length()) {
                String truncatedText = originalText.substring(0, maxLength) + customEllipsis;
                setText(truncatedText);
            }
        }
    }

    private boolean isTextTruncated() {
        Layout layout = getLayout();
        // False before the first layout, while getLayout is null, and for a layout with no lines.
        return layout != null && layout.getLineCount() > 0
                && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * Finds how many leading characters fit in maxWidth minus the suffix width by measuring ever
     * longer prefixes; with maxWidth 100 and a suffix 12 wide, 88 is left, and if the 7-character
     * prefix measures 90 the result is 6.
     */
    private int calculateMaxLength(String text, int maxWidth, String ellipsis) {
        TextPaint textPaint = getPaint();
        float ellipsisWidth = textPaint.measureText(ellipsis);

        float totalWidth = maxWidth - ellipsisWidth;
        int textLength = text.length();
        int maxLength = textLength;

        for (int i = 1; i <= textLength; i++) {
            String truncatedText = text.substring(0, i);
            float textWidth = textPaint.measureText(truncatedText);

            if (textWidth > totalWidth) {
                maxLength = i - 1;
                break;
            }
        }

        return maxLength;
    }

    // 设置自定义省略号的方法
    public void setCustomEllipsis(String ellipsis) {
        // Takes effect at the next layout; text that was already shortened keeps the suffix it got
        // before.
        this.customEllipsis = ellipsis;
    }
}
