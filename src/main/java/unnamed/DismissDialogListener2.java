package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.TicketDetailsFragment;

/** The {@link android.content.DialogInterface.OnClickListener} to dismiss a dialog. */
public class DismissDialogListener2 implements android.content.DialogInterface.OnClickListener {
	/**
	 * The owner argument is ignored; this listener only dismisses.
	 */
	public DismissDialogListener2(TicketDetailsFragment.TicketLoadTask owner)
	{

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
