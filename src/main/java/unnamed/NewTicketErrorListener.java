/*
 * Any button index just closes the dialog it belongs to. The constructor stores nothing, so the
 * listener holds no reference to the fragment.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

/**
 * The "close" button of the dialog SubmitTicketFragment shows when a new ticket could not be
 * sent. It only dismisses the dialog, so the form stays; the fragment argument is not kept.
 */
public class NewTicketErrorListener implements DialogInterface.OnClickListener {

    public NewTicketErrorListener(SubmitTicketFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
