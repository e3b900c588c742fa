/*
 * Handles a long press on an attachment page by asking, in an AlertDialog built on the fragment's
 * activity, whether to remove that attachment. Confirming hands the work to
 * RemoveAttachmentListener, which reads adapter and position back from this listener; Cancel only
 * dismisses the dialog.
 */
package com.prinenex.tracknsupport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.prinenex.android.R;

public class AttachmentLongClickListener implements View.OnLongClickListener {

    public final SubmitTicketFragment.AttachmentPagerAdapter adapter;
    /**
     * Index of this page in the fragment's parallel photoBitmaps and attachmentPaths lists, fixed
     * when the pager builds the page.
     */
    public final int position;

    public AttachmentLongClickListener(SubmitTicketFragment.AttachmentPagerAdapter attachmentPagerAdapter, int pos) {
        adapter = attachmentPagerAdapter;
        position = pos;
    }

    public boolean onLongClick(View arg0) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(adapter.fragment.activity);
        alertDialogBuilder
                .setMessage(adapter.fragment.getString(R.string.tns_remove_attachment_question))
                .setPositiveButton(adapter.fragment.getString(R.string.remove), new RemoveAttachmentListener(this))
                .setNegativeButton(adapter.fragment.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

}
