/*
 * A dismiss-only dialog handler: any button index closes the dialog, and nothing from the
 * constructor argument is read or kept.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

/**
 * The "close" button of the dialog SubmitTicketFragment shows when the order numbers could not be
 * looked up. It only dismisses the dialog; the task argument is not kept.
 */
public class OrderLookupErrorListener implements DialogInterface.OnClickListener {

    public OrderLookupErrorListener(SubmitTicketFragment.OrderLookupTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
