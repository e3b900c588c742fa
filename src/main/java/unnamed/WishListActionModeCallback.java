/*
 * Contextual action mode for multi-selection in the wish-list fragment. onPrepareActionMode stores
 * the mode on the fragment and shows the selection count. onActionItemClicked turns the selected
 * positions into SKUs and descending positions. It then either shows a "Move to"/"Copy to" list
 * handled by WishListPickerListener, or runs a removal task that drops the rows on success.
 * onDestroyActionMode turns selection off and clears the fragment's mode reference.
 */
package unnamed;

import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.prinenex.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class WishListActionModeCallback implements ActionMode.Callback {
    public final WishListFragment fragment;

    public WishListActionModeCallback(WishListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // throw null raises a NullPointerException when the adapter is missing.
        if (fragment.productAdapter == null) throw null;

        // The keys of a SparseBooleanArray are sorted ascending and unique. For example, a
        // selection {5, 1, 3} is read back as 1, 3, 5.
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

        MultiSelector multiSelector = fragment.productAdapter.selector;
        if (multiSelector != null) for (Integer position : multiSelector.getSelectedPositions()) {
            sparseBooleanArray.put(position, true);
        }

        sparseBooleanArray.toString();

        List<Object> skuList = new ArrayList<>();
        List<Object> posList = new ArrayList<>();

        try
        {
            for (int x = 0; x < sparseBooleanArray.size(); x++)
            {
                posList.add(sparseBooleanArray.keyAt(x));
                // The position is added before the SKU lookup. A product without an "SKU" int ends
                // the loop, and then posList can hold one more entry than skuList.
                skuList.add(fragment.products.get(sparseBooleanArray.keyAt(x)).getInt("SKU"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        int[] skus = new int[skuList.size()];
        for (int x = 0; x < skus.length; x++) skus[x] = (Integer) skuList.get(x);

        // Positions in reverse order so that removal does not shift the remaining ones
        int[] positionArr = new int[posList.size()];
        // This gives descending order. For example, keys 1, 3, 5 become {5, 3, 1}, so removing
        // index 5 first leaves 3 and 1 in place.
        for (int x = 0; x < posList.size(); x++) positionArr[posList.size() - x - 1] = (Integer) posList.get(x);

        // With no SKUs, the mode closes and the click counts as not handled.
        if (skuList.size() == 0)
        {
            mode.finish();
            return false;
        }

        switch (item.getItemId())
        {
            case R.id.menu_move:
            case R.id.menu_copy:
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);

                if (item.getItemId() == R.id.menu_move)
                    builder.setTitle("Move to...");
                else builder.setTitle("Copy to...");

                // The copy is changed below and leaves the adapter's own items unchanged.
                List<String> nameList = new ArrayList<>(fragment.wishListNamesAdapter.items);

                // Remove the last entry - the new list entry is added later
                nameList.remove(nameList.size() - 1);

                String currentName = fragment.wishListName;
                // Index 0 stands for the default list: WishListPickerListener sends it as an empty
                // name. It is marked current when the fragment's list name is null or empty.
                if ((currentName == null) || (currentName.length() == 0)) nameList.set(0, "My Wish List *current*");
                    // Else - name default to "My Wish List"
                else nameList.set(0, "My Wish List");

                // For example, current list "Tools" and names [first, "Gifts", "Tools"] become
                // ["My Wish List", "Gifts", "Tools *current*"].
                for (int x = 1; x < nameList.size(); x++) if (nameList.get(x).equals(fragment.wishListName)) nameList.set(x, fragment.wishListName + " *current*");

                // The picker treats the last index as "create new list", so this entry must stay
                // last.
                nameList.add("- New Wish List -");

                String[] names = nameList.toArray(new String[nameList.size()]);
                // The dialog outlives the action mode closed below, so the listener gets its own
                // SKU and position arrays.
                builder.setItems(names, new WishListPickerListener(this, names, item, skus, positionArr));
                builder.create();
                builder.show();
                break;

            case R.id.menu_remove:
                // Removes the SKUs from the current list (target null, copy=false, partial=false).
                // On success it lowers the page count by the SKU count and drops rows in
                // descending position order.
                new WishListItemsTask(fragment.activity, fragment.wishListName, null, skus,
                        false, false, fragment.progressBar) {
                    @Override
                    public void onPostExecute(Boolean result)
                    {
                        super.onPostExecute(result);

                        if (result)
                        {
                            fragment.pageState.value -= skus.length;

                            for (int x : positionArr) fragment.products.remove(x);
                            fragment.productAdapter.notifyDataSetChanged();
                        }
                    }
                }.execute();
                break;
        }

        // Both menu paths close the action mode here, which also runs onDestroyActionMode and
        // clears the selection.
        mode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        menu.clear();

        // The context menu is inflated only when something is selected, without its cancel item.
        // Otherwise the mode shows an empty menu.
        int selectedCount = fragment.productAdapter.getSelectedCount();

        if (selectedCount > 0) {
            fragment.activity.getMenuInflater().inflate(R.menu.menu_context_wishlist, menu);
            menu.removeItem(R.id.menu_cancel);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Turning selectable off and clearing the selections, then notifying, redraws rows without
        // selection state. Nulling actionMode tells the fragment no mode is active.
        ProductAdapter adapter = fragment.productAdapter;

        MultiSelector multiSelector = adapter.selector;
        if (multiSelector != null) multiSelector.setSelectable(false);
        multiSelector = adapter.selector;
        if (multiSelector != null) multiSelector.clearSelections();

        adapter.notifyDataSetChanged();
        fragment.actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Stored on every prepare so the fragment can reach the mode, for example to finish it.
        fragment.actionMode = mode;

        mode.setTitle(fragment.getString(R.string.Edit_Wish_List));

        int selected = fragment.productAdapter.getSelectedCount();
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        mode.setSubtitle(fragment.getResources().getQuantityString(R.plurals.x_items_selected, selected, selected));

        return true;
    }
}
