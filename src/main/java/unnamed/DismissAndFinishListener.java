package unnamed;

import android.content.DialogInterface;

import com.prinenex.store.ProductDetailsActivity;

/**
 * Dialog button that dismisses the dialog, then finishes the activity held by the given
 * DetailsTask.
 */
public class DismissAndFinishListener implements DialogInterface.OnClickListener {
    public final ProductDetailsActivity.DetailsTask parent;

    public DismissAndFinishListener(ProductDetailsActivity.DetailsTask parent)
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
