/*
 * Whichever dialog button it is attached to, a click only closes the dialog and starts no new
 * load.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.OrderDetailsFragment;

/**
 * The "close" button of the dialog OrderDetailsFragment shows when the shipments could not be
 * loaded. It only dismisses the dialog; the task argument is not kept.
 */
public class RetryLoadListener implements DialogInterface.OnClickListener {

    public RetryLoadListener(OrderDetailsFragment.LoadShipmentsTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
