package unnamed;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * Swipe dismissal listener that keeps a reference to its bar.
 */
public class SnackbarSwipeListener implements SwipeDismissBehavior.OnDismissListener {
    public final BaseTransientBottomBar bar;

    public SnackbarSwipeListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

}
