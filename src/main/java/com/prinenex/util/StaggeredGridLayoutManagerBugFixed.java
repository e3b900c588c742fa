/*
 * Only onLayoutChildren is changed. Any IndexOutOfBoundsException from the superclass is caught
 * and logged under the tag "StaggeredGrid"; all other behaviour is StaggeredGridLayoutManager's
 * own.
 */
package com.prinenex.util;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * StaggeredGridLayoutManager that survives RecyclerView's "Inconsistency detected"
 * IndexOutOfBoundsException, thrown when the adapter's list changes while a layout pass is under
 * way. The pass is dropped and the next one lays out the current data.
 */
public class StaggeredGridLayoutManagerBugFixed extends StaggeredGridLayoutManager {

    public StaggeredGridLayoutManagerBugFixed(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Other exception types still propagate; only the index error is swallowed.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("StaggeredGrid", "Layout pass dropped: " + e.getMessage());
        }
    }
}
