/*
 * Builds a StateListAnimator that sets a view's elevation from its enabled, liftable and lifted
 * states, with each change lasting the material app bar animation duration.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.google.android.material.R;

/**
 * Helper for animating app bar elevation.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ElevationHelper
{
    /**
     * Single-entry attribute array naming the platform stateListAnimator attribute.
     */
    public static final int[] stateListAnimatorAttrs = new int[]
    {
        android.R.attr.stateListAnimator
    };

    /**
     * Creates a StateListAnimator for the given app bar elevation and sets it on the view.
     */
    public static void applyElevation(final View target, final float elevation)
    {
        int animDuration = target.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
        StateListAnimator stateListAnimator = new StateListAnimator();
        // States are tried in the order they are added. An enabled, liftable view that is not
        // lifted drops to 0 (the negated id means lifted must be absent). Any other enabled view
        // rises to the given elevation. The empty set catches disabled views with an instant 0.
        stateListAnimator.addState(new int[] { android.R.attr.enabled, R.attr.state_liftable, -R.attr.state_lifted },
                ObjectAnimator.ofFloat(target, "elevation", 0).setDuration(animDuration));
        stateListAnimator.addState(new int[] { android.R.attr.enabled },
                ObjectAnimator.ofFloat(target, "elevation", elevation).setDuration(animDuration));
        stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(target, "elevation", 0)
                .setDuration(0));
        target.setStateListAnimator(stateListAnimator);
    }

}
