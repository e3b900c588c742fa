package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class VisibilityAnimatorListener extends AnimatorListenerAdapter {

    public final ToggleAnimator host;
    public final boolean showing;
    public final ToggleAnimator.ToggleCallback callback;
    public boolean cancelled;

    public VisibilityAnimatorListener(ToggleAnimator _Host, boolean _Showing, ToggleAnimator.ToggleCallback _Callback) {
        host = _Host;
        showing = _Showing;
        callback = _Callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The view becomes visible as soon as the animation starts, and animState stays 1 while it
        // runs.
        host.view.setInternalVisibility(View.VISIBLE, showing);
        host.animState = 1;
        host.currentAnimator = animation;
        cancelled = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        host.animState = 0;
        host.currentAnimator = null;
        // onAnimationEnd also runs after a cancel, so the flag skips the final visibility change
        // for cancelled runs.
        if (!cancelled) {
            host.view.setInternalVisibility(showing ? View.GONE : View.INVISIBLE
                    , showing);
            if(callback != null){
                // Completing through the callback always fails with a NullPointerException
                DefaultToggleCallback toggleCallback = (DefaultToggleCallback) callback;
                throw null;
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }
}
