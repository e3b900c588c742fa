package unnamed;

import android.animation.ValueAnimator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Moves the app bar offset with a running animator. The animator must produce Integer values, or
 * the cast in onAnimationUpdate throws.
 */
public class AppBarOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout.BaseBehavior behavior;
    public final CoordinatorLayout coordinatorLayout;
    public final AppBarLayout appBar;

    public AppBarOffsetListener(AppBarLayout.BaseBehavior behavior, CoordinatorLayout coordinatorLayout, AppBarLayout appBar) {
        this.behavior = behavior;
        this.coordinatorLayout = coordinatorLayout;
        this.appBar = appBar;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        behavior.setHeaderTopBottomOffset(coordinatorLayout, appBar, ((Integer) valueAnimator.getAnimatedValue()).intValue());
    }
}
