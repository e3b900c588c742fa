package unnamed;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * Holds the bar passed in; the field is final.
 */
public class SnackbarCallbackWrapper implements BaseTransientBottomBar.i
{
    public final BaseTransientBottomBar bar;

    public SnackbarCallbackWrapper(BaseTransientBottomBar bar)
    {        
        this.bar = bar;
    }
}
