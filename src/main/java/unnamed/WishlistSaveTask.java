/*
 * Background task for a single SKU: onPreExecute shows the optional progress bar, and
 * doInBackground makes one or two PrineNexApi.updateWishlistProduct calls and returns whether they
 * finished without a JSON error. With syncBoth the SKU is marked true on secondaryValue and then
 * false on primaryValue; otherwise enabled is sent for primaryValue alone. The public activity
 * field is read later by WishlistViewListener.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONException;

public class WishlistSaveTask extends AsyncTask<Void, Void, Object> {
    public Activity activity = null;
    public String primaryValue = null;
    public String secondaryValue = null;
    public int sku = 0;
    /**
     * Ignored when syncBoth is set.
     */
    public boolean enabled = true;
    public boolean syncBoth = false;
    /**
     * May be null; onPreExecute checks it before use.
     */
    public ProgressBar progressBar = null;

    public WishlistSaveTask(Activity activity, String primaryValue, String secondaryValue, int sku, boolean enabled, boolean syncBoth, ProgressBar progressBar) {
        this.activity = activity;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.sku = sku;
        this.enabled = enabled;
        this.syncBoth = syncBoth;
        this.progressBar = progressBar;
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        // Starts true, so any run without a JSONException reports success.
        boolean addedToWishList = true;
        try {
            // Order matters: the secondary entry is updated with true before the primary is
            // updated with false, both with the same SKU.
            if (this.syncBoth) {
                PrineNexApi.updateWishlistProduct(this.activity, this.secondaryValue, this.sku, true);
                PrineNexApi.updateWishlistProduct(this.activity, this.primaryValue, this.sku, false);
            } else {
                // enabled is passed straight through as the flag for the primary entry.
                PrineNexApi.updateWishlistProduct(this.activity, this.primaryValue, this.sku, this.enabled);
            }
        } catch (JSONException jo) {
            // Only a JSONException yields false; any other exception propagates out of the
            // background thread.
            addedToWishList = false;
            jo.printStackTrace();
        }
        // Boxed to the declared Boolean and delivered as the Object result.
        return addedToWishList;
    }

    /**
     * AsyncTask runs this on the UI thread before doInBackground, so the bar can be shown here.
     */
    @Override
    public void onPreExecute() {
        // Setup any handles to view objects here
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
