/*
 * A single-line text view whose text scrolls as a marquee without end, because it always reports
 * having focus.
 */
package com.jalsaren.jian.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

//跑马灯文字：单行滚动，始终视为获得焦点，滚动才会一直进行
public class Marquee extends TextView {

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 makes the scrolling repeat forever rather than a fixed number of times.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // The marquee runs only while the view is focused, so always returning true keeps it
        // moving without real focus.
        return true;
    }
}
