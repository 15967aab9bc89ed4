/*
 * Adds nothing to HorizontalScrollView; its only constructor is the one layout inflation uses,
 * taking the XML attributes.
 */
package io.alrerel.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling strip of tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
