/*
 * Move task started from the wish-list picker for an existing list. After the base task's
 * onPostExecute, a true result lowers the fragment's page count by the number of moved SKUs,
 * removes their rows and refreshes the product adapter.
 */
package unnamed;

import android.app.Activity;
import android.widget.ProgressBar;

public class MoveItemsTask extends WishListItemsTask {
    public final WishListPickerListener picker;

    public MoveItemsTask(WishListPickerListener picker, Activity activity, String oldWishList,
                         String newWishList, int[] skus, boolean copy, boolean partial,
                         ProgressBar progressBar)
    {
        super(activity, oldWishList, newWishList, skus, copy, partial, progressBar);
        this.picker = picker;
    }

    @Override
    public void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (result)
        {
            picker.actionModeCallback.fragment.pageState.value -= picker.skus.length;
            try {
                // Positions are in descending order, so each removal leaves the indexes still to
                // be removed unchanged. A failing removal stops the loop silently, and the adapter
                // is still notified.
                for (int x : picker.positions) picker.actionModeCallback.fragment.products.remove(x);
            } catch (Exception e) {}
            picker.actionModeCallback.fragment.productAdapter.notifyDataSetChanged();
        }
    }
}
