package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Keeps the button for toggle callbacks. This constructor always sets visibilityListener to null.
 */
public class FabListener implements ToggleAnimator.ToggleCallback {
    public final FloatingActionButton fab;
    public final FloatingActionButton.a visibilityListener;

    public FabListener(final FloatingActionButton fab) {
        this.fab = fab;
        visibilityListener = null;
    }
}
