/*
 * Dialog button handler that dismisses its dialog and then finishes the activity held by the given
 * ProductDetailsActivity.ProductLoadTask.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.store.ProductDetailsActivity;

public class DismissAndFinishListener implements DialogInterface.OnClickListener {
    public final ProductDetailsActivity.ProductLoadTask parent;

    public DismissAndFinishListener(ProductDetailsActivity.ProductLoadTask parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        parent.activity.finish();
    }
}
