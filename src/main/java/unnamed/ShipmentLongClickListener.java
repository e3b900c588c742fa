/*
 * Reads the tracking number from the holder's text view at press time, so a recycled holder copies
 * whatever number it now shows.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.prinenex.android.R;
import com.prinenex.tracknsupport.OrderDetailsFragment;

/**
 * A long press on a shipment's tracking number copies the number (the link's text) to the
 * clipboard and confirms it with a toast.
 */
public class ShipmentLongClickListener implements View.OnLongClickListener {
    public final OrderDetailsFragment.ShipmentsAdapter adapter;
    public final OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder holder;

    public ShipmentLongClickListener(OrderDetailsFragment.ShipmentsAdapter adapter,
                                     OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        // Prefers the adapter's activity for the clipboard service and the toast, and falls back
        // to the pressed view's context when that is null.
        Context context = adapter.activity != null ? adapter.activity : view.getContext();
        String trackingNumber = holder.trackingNumberText.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null. The copy is then skipped, but the toast still shows.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("TrackingNumber", trackingNumber));
        }
        Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
