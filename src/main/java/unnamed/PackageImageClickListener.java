/*
 * On a click, wraps the shipment's Base64 photo in a one-element list and starts the lightbox
 * activity from the adapter's activity.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.prinenex.store.LightboxActivity;
import com.prinenex.tracknsupport.OrderDetailsFragment;

import java.util.ArrayList;

/**
 * Opens a shipment's package photo full screen. The photo arrives as Base64 text and is handed to
 * LightboxActivity as the single URL "base64:" + data, which it decodes itself.
 */
public class PackageImageClickListener implements View.OnClickListener {
    public final OrderDetailsFragment.ShipmentsAdapter adapter;
    public final String base64;

    public PackageImageClickListener(OrderDetailsFragment.ShipmentsAdapter adapter, String base64) {
        this.adapter = adapter;
        this.base64 = base64;
    }

    @Override
    public void onClick(View view) {
        // With no activity there is nothing to start the intent from, so the click is ignored.
        if (adapter.activity == null) {
            return;
        }
        ArrayList<String> urls = new ArrayList<>(1);
        // The text is not checked here, so a null photo becomes "base64:null".
        urls.add("base64:" + base64);
        Intent intent = new Intent(adapter.activity, LightboxActivity.class);
        // The extra key must be the one the lightbox reads its list from.
        intent.putStringArrayListExtra("URLs", urls);
        adapter.activity.startActivity(intent);
    }
}
