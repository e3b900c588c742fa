/*
 * Ends the product screen when its load-failure dialog is cancelled, reaching the activity through
 * the ProductLoadTask it was built with.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.store.ProductDetailsActivity;

/**
 * Cancel handler of the "product could not be loaded" dialog: cancelling it (Back or a tap
 * outside) closes the product screen, just as the dialog's close button does.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final ProductDetailsActivity.ProductLoadTask task;

    public DialogCancelListener(ProductDetailsActivity.ProductLoadTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.activity.finish();
    }
}
