package unnamed;

import android.animation.ValueAnimator;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class ToolbarScrimListener implements ValueAnimator.AnimatorUpdateListener
{
    public final CollapsingToolbarLayout toolbar;

    public ToolbarScrimListener(CollapsingToolbarLayout toolbar)
    {
        this.toolbar = toolbar;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The animator must produce Integer values, or this cast fails.
        toolbar.setScrimAlpha((Integer) animation.getAnimatedValue());
    }
}
