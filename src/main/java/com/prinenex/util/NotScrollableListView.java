/*
 * Overrides only measurement: the parent's height limit is swapped for a very large AT_MOST bound,
 * while the width spec passes through unchanged.
 */
package com.prinenex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a scrolling parent (the item list of a shipment card). It measures
 * itself tall enough for every row, so it never scrolls on its own and no row is cut off.
 */
public class NotScrollableListView extends ListView {

    public NotScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, so ListView measures all its rows.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // With AT_MOST, ListView reports the summed height of its rows, up to that bound.
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
