/*
 * Stateless click handler: whatever the which argument holds, clicking only closes the dialog it
 * is attached to.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * The "close" button of the dialog TicketsFragment shows when the ticket list could not be
 * loaded. It only dismisses the dialog; the task argument is not kept.
 */
public class TicketsErrorCloseListener implements DialogInterface.OnClickListener {

    public TicketsErrorCloseListener(TicketsFragment.LoadTicketsTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
