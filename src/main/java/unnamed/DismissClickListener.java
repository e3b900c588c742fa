/*
 * Click listener that only dismisses the dialog it is attached to; the fragment passed to the
 * constructor is not kept.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(SubmitTicketFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
