/*
 * A ViewPager whose check for whether a child view can scroll horizontally asks
 * SwipeMultiTouchScalableImageView children directly, so the pager leaves a drag to that view
 * rather than paging.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class SnapshotViewPager extends ViewPager {
	public SnapshotViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int scrollX,
    int scrollY) {
        // For this view type the answer comes only from touchCanScroll; dx, checkV and the scroll
        // offsets are ignored.
        if (view instanceof SwipeMultiTouchScalableImageView) {
            return ((SwipeMultiTouchScalableImageView)view).touchCanScroll();
        }
        return super.canScroll(view, checkV, dx, scrollX, scrollY);
    }
}
