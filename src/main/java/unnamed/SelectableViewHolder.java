/*
 * Lets a MultiSelector drive the selection highlight through the SelectableHolder methods, which
 * read and write the item view's activated flag. An attach listener keeps that flag in step with
 * the selector as views are recycled.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SelectableHolder;

/**
 * A RecyclerView holder that a MultiSelector can select. It keeps whether it is selectable, and
 * its activated state is the item view's activated state, which draws the selection highlight.
 * Each time the view is attached for a position, the highlight is refreshed from the selector,
 * so a recycled holder does not keep the highlight of the position it showed before.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements SelectableHolder {
    public final MultiSelector multiSelector;
    public boolean selectable = false;

    public SelectableViewHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
        // Registered once, in the constructor. The listener calls back into this holder, so it
        // uses whatever adapter position the holder has at attach time.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                refreshActivated();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Only the view's flag is cleared. The selector still records the position, so the
                // next attach restores the highlight.
                setActivated(false);
            }
        });
    }

    /**
     * Sets the highlight from the selector's state for the current adapter position.
     */
    public void refreshActivated() {
        int position = getAdapterPosition();
        // NO_POSITION, as for a holder not yet bound or being removed, gives false instead of
        // asking the selector.
        setActivated(multiSelector != null && position != RecyclerView.NO_POSITION
                && multiSelector.isSelected(position, getItemId()));
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isActivated() {
        return itemView.isActivated();
    }

    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
    }
}
