/*
 * Background task for bulk wish list edits: onPreExecute shows the optional progress bar,
 * doInBackground makes one or two PrineNexApi batch calls on the worker thread, and onPostExecute
 * hides the bar. Which calls are made depends only on the syncBoth and add flags fixed at
 * construction.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONException;

/**
 * Adds or removes a batch of SKUs in a wish list on the server, showing the progress bar while
 * it runs. With syncBoth the SKUs are moved: first added to the secondary list, then removed from
 * the primary one. The result is true only when every call succeeded.
 */
public class WishListItemsTask extends AsyncTask<Void, Void, Boolean> {
    public Activity activity;
    public String primaryList;
    public String secondaryList;
    /**
     * Passed unchanged to every batch call.
     */
    public int[] skus;
    /**
     * Ignored when syncBoth is set, since a move always adds to secondaryList and removes from
     * primaryList.
     */
    public boolean add;
    public boolean syncBoth;
    /**
     * May be null; every use of it is guarded.
     */
    public ProgressBar progressBar;

    public WishListItemsTask(Activity activity, String primaryList, String secondaryList, int[] skus,
                             boolean add, boolean syncBoth, ProgressBar progressBar) {
        this.activity = activity;
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
        this.skus = skus;
        this.add = add;
        this.syncBoth = syncBoth;
        this.progressBar = progressBar;
    }

    @Override
    public void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        try {
            if (syncBoth) {
                // The items are removed from the primary list only once the copy succeeded, so a
                // failed move loses nothing.
                if (!PrineNexApi.batchUpdateWishlistProducts(activity, secondaryList, skus, true)) {
                    return false;
                }
                // The result is the removal's outcome; reaching it means the add already
                // succeeded.
                return PrineNexApi.batchUpdateWishlistProducts(activity, primaryList, skus, false);
            }
            // add chooses between adding and removing on the primary list alone.
            return PrineNexApi.batchUpdateWishlistProducts(activity, primaryList, skus, add);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error counts as failure, even if the first call of a move had already gone
            // through.
            return false;
        }
    }

    /**
     * Hides the progress bar. Subclasses call this through super before acting on the result.
     */
    @Override
    public void onPostExecute(Boolean result) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
