/*
 * Creates-and-moves follow-up for the new-wish-list dialog: it runs the base items task and, on
 * success, updates the wish-list fragment reached through the CreateListListener's picker. The
 * page count drops by the number of SKUs, the moved rows are removed from the product list and the
 * adapter is refreshed.
 */
package unnamed;

import android.app.Activity;
import android.widget.ProgressBar;

public class CreateAndMoveItemsTask extends WishListItemsTask {
    public final CreateListListener createListListener;

    public CreateAndMoveItemsTask(CreateListListener createListListener, Activity activity,
                                  String oldWishList, String newWishList, int[] skus, boolean copy,
                                  boolean partial, ProgressBar progressBar)
    {
        super(activity, oldWishList, newWishList, skus, copy, partial, progressBar);
        this.createListListener = createListListener;
    }

    @Override
    public void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (result)
        {
            WishListFragment fragment = createListListener.picker.actionModeCallback.fragment;

            fragment.pageState.value -= createListListener.picker.skus.length;
            try {
                // The picker's positions come from WishListActionModeCallback in descending order,
                // so removing by index never shifts a row still to be removed. Any exception
                // during removal is dropped, and the adapter is still notified below.
                for (int x : createListListener.picker.positions)
                    createListListener.picker.actionModeCallback.fragment.products.remove(x);
            } catch (Exception e) {}

            fragment.productAdapter.notifyDataSetChanged();
        }
    }
}
