/*
 * Dialog button handler that closes its dialog whichever button was pressed, and keeps no state.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.TicketDetailsFragment;

/** The {@link android.content.DialogInterface.OnClickListener} to dismiss a dialog. */
public class TicketLoadErrorListener implements android.content.DialogInterface.OnClickListener {
	/**
	 * The owner argument is ignored; this listener only dismisses.
	 */
	public TicketLoadErrorListener(TicketDetailsFragment.TicketLoadTask owner)
	{

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismissing is the whole response; nothing is retried or reported.
		dialog.dismiss();
	}
}
