/*
 * Removes the long-pressed attachment once the user confirms, deleting the same index from
 * attachmentPaths and photoBitmaps so the two lists stay aligned, then rebuilding the pager and
 * closing the dialog.
 */
package com.prinenex.tracknsupport;

import android.content.DialogInterface;

public class RemoveAttachmentListener implements DialogInterface.OnClickListener {

    public final AttachmentLongClickListener listener;

    public RemoveAttachmentListener(AttachmentLongClickListener attachmentLongClickListener) {
        listener = attachmentLongClickListener;
    }

    public void onClick(DialogInterface dialog, int id) {
        listener.adapter.fragment.attachmentPaths.remove(listener.position);
        listener.adapter.fragment.photoBitmaps.remove(listener.position);
        listener.adapter.fragment.refreshAttachmentViews();

        dialog.dismiss();
    }
}
