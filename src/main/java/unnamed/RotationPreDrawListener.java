package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Before each draw, picks up the view's current rotation and turns the shape and border drawables
 * by the opposite angle.
 */
public class RotationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ToggleAnimator target;

    public RotationPreDrawListener(ToggleAnimator target) {
        this.target = target;
    }

    @Override
    public boolean onPreDraw() {
        ToggleAnimator toggleAnimator = this.target;
        float newRotation = toggleAnimator.view.getRotation();
        // Work happens only when the rotation changed since the last frame.
        if (toggleAnimator.rotation != newRotation) {
            toggleAnimator.rotation = newRotation;
            // On API 19, use a software layer while the view is rotated off a right angle
            if (Build.VERSION.SDK_INT == 19) {
                // For example, 45 degrees gets a software layer and 180 goes back to none.
                if ((newRotation % 90) != 0) {
                    if (toggleAnimator.view.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                        toggleAnimator.view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                } else {
                    if (toggleAnimator.view.getLayerType() != View.LAYER_TYPE_NONE) {
                        toggleAnimator.view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            }
            if (toggleAnimator.shapeDrawable != null) {
                RotatableShapeDrawable drawable = toggleAnimator.shapeDrawable;
                // Negated to cancel the view's turn: a view at 30 degrees gives -30.
                float degrees = -toggleAnimator.rotation;
                if (drawable.rotation != degrees) {
                    drawable.rotation = degrees;
                    drawable.invalidateSelf();
                }
            }
            if (toggleAnimator.borderDrawable != null) {
                RotatableBorderDrawable drawable2 = toggleAnimator.borderDrawable;
                float degrees2 = -toggleAnimator.rotation;
                if (degrees2 != drawable2.rotation) {
                    drawable2.rotation = degrees2;
                    drawable2.invalidateSelf();
                }
            }
        }
        // Always lets the draw go ahead.
        return true;
    }
}
