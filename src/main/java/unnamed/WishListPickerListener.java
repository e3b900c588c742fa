/*
 * Handles a tap in the "Move to"/"Copy to" list built by WishListActionModeCallback. An entry
 * containing "*current" is ignored. The last entry opens a name dialog whose Create button goes to
 * CreateListListener. Any other entry starts a move through MoveItemsTask or a copy through
 * WishListItemsTask, depending on the menu item that opened the list.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;

import com.prinenex.android.R;

public class WishListPickerListener implements DialogInterface.OnClickListener {
    public final WishListActionModeCallback actionModeCallback;

    /**
     * Kept for CreateListListener and the move tasks, which use skus for the page count and
     * positions, in descending order, to remove rows.
     */
    public final String[] names;
    public final MenuItem item;
    public final int[] skus;
    public final int[] positions;

    public WishListPickerListener(WishListActionModeCallback fragment, String[] names,
                                  MenuItem item, int[] skus, int[] positions)
    {
        this.actionModeCallback = fragment;
        this.names = names;
        this.item = item;
        this.skus = skus;
        this.positions = positions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The current list, and any name containing that marker, is not a valid target. The tap
        // does nothing.
        if (names[which].contains("*current"))
        {
            return;
        }

        // The last index always holds the "- New Wish List -" entry appended by the action mode
        // callback.
        if (which == (names.length - 1))
        {
            EditText input = new EditText(actionModeCallback.fragment.activity);

            new AlertDialog.Builder(actionModeCallback.fragment.activity)
                    .setTitle(actionModeCallback.fragment.getString(R.string.Create_New_Wish_List))
                    .setMessage(actionModeCallback.fragment.getString(R.string.Enter_new_wish_list_name))
                    .setView(input)
                    .setPositiveButton(actionModeCallback.fragment.getString(R.string.Create),
                            new CreateListListener(this, input))
                    .setNegativeButton(actionModeCallback.fragment.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }).show();
        }
        else
        {
            String selectedListName = "";
            // Index 0 is the default list and is sent as an empty name. Other indexes send the
            // shown name, which never has the current marker because those entries returned early.
            if (which > 0) selectedListName = names[which];

            // A move goes from the fragment's list to the chosen one (copy=false, partial=true). A
            // copy passes the chosen name first, null second and copy=true.
            if (item.getItemId() == R.id.menu_move)
            {
                new MoveItemsTask(this, actionModeCallback.fragment.activity,
                        actionModeCallback.fragment.wishListName, selectedListName,
                        skus, false, true,
                        actionModeCallback.fragment.progressBar).execute();
            }
            else
            {
                new WishListItemsTask(actionModeCallback.fragment.activity,
                        selectedListName, null, skus,
                        true, false,
                        actionModeCallback.fragment.progressBar).execute();
            }
        }
    }
}
