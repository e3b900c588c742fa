package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public class SnackbarAnimatorListener extends AnimatorListenerAdapter {

    public final BaseTransientBottomBar bar;
    public final int targetVisibility;

    public SnackbarAnimatorListener(BaseTransientBottomBar _Host, int _TargetVisibility) {
        bar = _Host;
        targetVisibility = _TargetVisibility;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        bar.d.b(0, 180);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The target visibility is applied when the animation ends, including after a cancel.
        bar.b(targetVisibility);
    }
}
