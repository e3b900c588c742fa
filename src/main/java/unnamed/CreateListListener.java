/*
 * Positive-button handler of the "create new wish list" dialog. It first adds the typed name to
 * the fragment's wish-list names adapter if the name is new. Then it either moves the picked SKUs
 * from the current list into that name through CreateAndMoveItemsTask, or copies them there with a
 * plain WishListItemsTask.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.prinenex.android.R;

public class CreateListListener implements DialogInterface.OnClickListener {
    public final WishListPickerListener picker;
    public final EditText input;

    public CreateListListener(WishListPickerListener picker, EditText input)
    {
        this.picker = picker;
        this.input = input;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (!picker.actionModeCallback.fragment.wishListNamesAdapter.items.contains(input.getText().toString()))
        {
            // Inserting at getCount() - 1 keeps the adapter's final entry last; for example, with
            // 3 entries the new name goes to index 2.
            picker.actionModeCallback.fragment.wishListNamesAdapter.items.add(picker.actionModeCallback.fragment.wishListNamesAdapter.getCount() - 1, input.getText().toString());
            picker.actionModeCallback.fragment.wishListNamesAdapter.notifyDataSetChanged();
        }

        // Move uses copy=false and partial=true with the current list as source. Copy passes the
        // new name first, null second and copy=true, the same pattern WishListPickerListener uses.
        if (picker.item.getItemId() == R.id.menu_move)
        {
            new CreateAndMoveItemsTask(this, picker.actionModeCallback.fragment.activity,
                    picker.actionModeCallback.fragment.wishListName, input.getText().toString(),
                    picker.skus, false, true,
                    picker.actionModeCallback.fragment.progressBar).execute();
        }
        else new WishListItemsTask(picker.actionModeCallback.fragment.activity, input.getText().toString(),
                null, picker.skus, true, false,
                picker.actionModeCallback.fragment.progressBar).execute();
    }
}
