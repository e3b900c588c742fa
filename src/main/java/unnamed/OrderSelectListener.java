/*
 * Handles a tap in the order-number list dialog by copying the chosen entry into the fragment's
 * field and then closing the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.prinenex.tracknsupport.SubmitTicketFragment;

/**
 * Picks an order from the list of the user's order numbers that SubmitTicketFragment offers: the
 * chosen number goes into the order number field and the list closes.
 */
public class OrderSelectListener implements DialogInterface.OnClickListener {
    public final SubmitTicketFragment fragment;
    public final String[] orderNumbers;

    public OrderSelectListener(SubmitTicketFragment fragment, String[] orderNumbers) {
        this.fragment = fragment;
        this.orderNumbers = orderNumbers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The range test drops negative indexes such as BUTTON_POSITIVE (-1) and anything past the
        // array. A null field skips the copy, and the dialog is dismissed in every case.
        if (which >= 0 && which < orderNumbers.length && fragment.orderNumberField != null) {
            fragment.orderNumberField.setText(orderNumbers[which]);
        }
        dialog.dismiss();
    }
}
