// Stand-in for the SelectableHolder interface of the recyclerview-multiselect library
// (com.bignerdranch.android:recyclerview-multiselect), which no registry serves. This is not the
// library's code: it is written from the app's callers only.
package com.bignerdranch.android.multiselector;

/**
 * A list row that a {@link MultiSelector} can select. The selector reads the row's position and
 * id, and pushes the selectable and activated (selected) states to it.
 */
public interface SelectableHolder {
    /** Tells the row whether selection mode is on. */
    void setSelectable(boolean selectable);

    /** Whether the row is in selection mode. */
    boolean isSelectable();

    /** Tells the row whether it is selected. */
    void setActivated(boolean activated);

    /** Whether the row is selected. */
    boolean isActivated();

    /** The adapter position of the row, or -1 when it has none. */
    int getAdapterPosition();

    /** The stable id of the row's item. */
    long getItemId();
}
