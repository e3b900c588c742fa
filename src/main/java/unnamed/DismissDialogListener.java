/*
 * Dialog button listener that closes the dialog for any button; the fragment passed to the
 * constructor is not kept.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    public DismissDialogListener(SubmitTicketFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
