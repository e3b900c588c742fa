/*
 * On a click, decides whether to close only the dialog or the whole form, using the result
 * captured when the dialog was built.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

/**
 * The "close" button of the result dialog of SubmitTicketFragment.SendTicketTask. After a
 * successful send the form closes with RESULT_OK, which makes TicketDetails refresh the ticket;
 * after a failure only the dialog closes, so the form stays for another try.
 */
public class SendResultListener implements DialogInterface.OnClickListener {
    public final SubmitTicketFragment.SendTicketTask task;
    public final Boolean result;

    public SendResultListener(SubmitTicketFragment.SendTicketTask task, Boolean result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Boolean may be null. The null check stops unboxing from throwing and treats a missing
        // result as a failure.
        if (result != null && result) {
            Activity activity = task.fragment.activity;
            // With no activity there is nothing to finish, so only the dialog closes.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }
}
