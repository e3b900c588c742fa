/*
 * Wraps ViewPager's two touch entry points in the same guard, so an IllegalArgumentException from
 * either is logged and the event counts as not handled. The paging itself is left entirely to
 * ViewPager.
 */
package com.prinenex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for zoomable images: a horizontal drag goes to the TouchImageView under the finger
 * while that image can still pan in the drag's direction (ViewPager asks the view's
 * canScrollHorizontally), and turns the page only once the image is at its edge.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewPager can lose track of a pointer while a pinch ends; such events are dropped instead
     * of crashing.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Returning false here lets the child keep the gesture instead of the pager taking it
            // over.
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // false tells the framework that the pager did not use this event.
            return false;
        }
    }
}
