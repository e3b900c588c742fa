// Stand-in for the SingleSelector class of the recyclerview-multiselect library
// (com.bignerdranch.android:recyclerview-multiselect), which no registry serves. This is not the
// library's code: it is written from the app's callers only.
package com.bignerdranch.android.multiselector;

/**
 * A {@link MultiSelector} that keeps at most one position selected: selecting a position first
 * clears the others. This covers both {@code setSelected} and a selecting {@code tapSelection}.
 */
public class SingleSelector extends MultiSelector {

    public SingleSelector() {
        super();
    }

    @Override
    protected void setSelected(int position, long id, boolean selected) {
        if (selected) {
            clearSelectedPositions();
        }
        super.setSelected(position, id, selected);
    }
}
