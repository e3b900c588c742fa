/*
 * Copies the item's fields once, at construction, so later changes to the original item are not
 * seen. The category argument is fixed at 0.
 */
package unnamed;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.view.menu.ActionMenuItem;

/**
 * A detached copy of an options menu item (group, id, order and title), handed to
 * ActionBarDrawerToggle.onOptionsItemSelected, which only reads the item id.
 */
public class MenuItemAdapter extends ActionMenuItem {

    public MenuItemAdapter(Activity act, MenuItem item) {
        super(act, item.getGroupId(), item.getItemId(), 0, item.getOrder(), item.getTitle());
    }
}
