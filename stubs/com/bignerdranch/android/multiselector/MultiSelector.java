// Stand-in for the MultiSelector class of the recyclerview-multiselect library
// (com.bignerdranch.android:recyclerview-multiselect), which no registry serves. This is not the
// library's code: it is written from the app's callers only.
package com.bignerdranch.android.multiselector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Tracks which adapter positions are selected and whether selection mode is on. It remembers the
 * holders passed to it (weakly, so recycled-away holders can be collected) and pushes the
 * selectable and activated states to all of them after every change.
 */
public class MultiSelector {
    /** The position a holder reports when it is not bound to an adapter position. */
    private static final int NO_POSITION = -1;

    private final Set<Integer> selectedPositions = new TreeSet<>();
    private final Set<SelectableHolder> trackedHolders =
            Collections.newSetFromMap(new WeakHashMap<SelectableHolder, Boolean>());
    private boolean selectable;

    public MultiSelector() {
        this.selectable = false;
    }

    /** The selected positions, in increasing order. The list is a copy. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    /** Whether the given position is selected. The id is not used: selection is by position. */
    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    /** Whether selection mode is on. */
    public boolean isSelectable() {
        return selectable;
    }

    /** Turns selection mode on or off and tells every known holder. Selections are kept. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        refreshAllHolders();
    }

    /**
     * Handles a tap on a row. In selection mode the row's selection is toggled and true is
     * returned, so the caller does not treat the tap as a plain click. Otherwise nothing changes
     * and false is returned.
     */
    public boolean tapSelection(SelectableHolder holder) {
        track(holder);
        if (!selectable) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    /** Selects or deselects the holder's position and updates every known holder. */
    public void setSelected(SelectableHolder holder, boolean selected) {
        track(holder);
        setSelected(holder.getAdapterPosition(), holder.getItemId(), selected);
    }

    /** Deselects every position and updates every known holder. */
    public void clearSelections() {
        selectedPositions.clear();
        refreshAllHolders();
    }

    /**
     * Selects or deselects one position, then updates every known holder. A position of -1 (a
     * holder not bound to the adapter) is ignored.
     */
    protected void setSelected(int position, long id, boolean selected) {
        if (position != NO_POSITION) {
            if (selected) {
                selectedPositions.add(position);
            } else {
                selectedPositions.remove(position);
            }
        }
        refreshAllHolders();
    }

    /** Deselects every position without updating the holders. */
    protected void clearSelectedPositions() {
        selectedPositions.clear();
    }

    private void track(SelectableHolder holder) {
        trackedHolders.add(holder);
    }

    private void refreshAllHolders() {
        for (SelectableHolder holder : new ArrayList<>(trackedHolders)) {
            refreshHolder(holder);
        }
    }

    private void refreshHolder(SelectableHolder holder) {
        holder.setSelectable(selectable);
        int position = holder.getAdapterPosition();
        holder.setActivated(position != NO_POSITION && isSelected(position, holder.getItemId()));
    }
}
