/*
 * Links name loading to list navigation. onPostExecute installs a WishListNameAdapter on the
 * action bar with this object as callback, so later picks come back through
 * onNavigationItemSelected, which starts the fragment's page loads. The instance therefore
 * outlives the task, and shownList keeps a repeated pick of the same list from reloading it.
 * onPostExecute must come before any pick, since the callback and currentIndex read the fragment's
 * adapter and this object's actionBar.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

import org.json.JSONException;

/**
 * Loads the wish list names for a WishListFragment and puts them in the action bar's list
 * navigation. Row 0 is the default list (name ""), shown as "My Wish List"; the last row is the
 * "- New Wish List -" entry, which only re-selects the list being shown. Picking any other row
 * shows that list from its first page. When no names come back, the login screen is opened.
 */
public class WishListNamesTask extends AsyncTask<Void, Void, String[]>
        implements ActionBar.OnNavigationListener {
    public final WishListFragment fragment;
    public final PrineNex activity;
    /**
     * Set in onPostExecute and used again when the new-list row is picked.
     */
    public ActionBar actionBar;
    /** The list whose products are shown or loading; null before the first pick. */
    public String shownList = null;

    public WishListNamesTask(WishListFragment fragment) {
        this.fragment = fragment;
        // Captured at construction; a null activity makes onPostExecute stop early.
        this.activity = fragment.activity;
    }

    @Override
    public void onPreExecute() {
        if (fragment.progressBar != null) {
            fragment.progressBar.setIndeterminate(true);
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] doInBackground(Void... nothing) {
        try {
            // A JSON error returns null, which onPostExecute treats like missing names and opens
            // the login screen.
            return PrineNexApi.getWishlistNames(activity);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(String[] names) {
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        // The user may have left the wish lists while the names were loading.
        if (activity == null || !fragment.isAdded()) {
            return;
        }
        if (names == null) {
            // Login is requested instead of a list; the navigation is left untouched.
            PrineNexApplication.startLoginForResult(activity, fragment, true);
            return;
        }
        // Prefers the fragment's action bar and falls back to the activity's.
        actionBar = fragment.actionBar != null ? fragment.actionBar : activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Stored on the fragment so they are saved with its instance state.
        fragment.listNames = names;
        fragment.wishListNamesAdapter = new WishListNameAdapter(actionBar.getThemedContext(), names, true,
                "- New Wish List -", activity.getString(R.string.my_wish_list));

        // Keep showing the current list if it still exists, otherwise fall back to the default one.
        int index = currentIndex();
        if (index == 0) {
            // The default list's server name is the empty string.
            fragment.wishListName = "";
        }
        actionBar.setListNavigationCallbacks(fragment.wishListNamesAdapter, this);
        // The selection comes back through onNavigationItemSelected; because shownList starts
        // null, the first one loads page 0 of the chosen list.
        actionBar.setSelectedNavigationItem(index);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        WishListNameAdapter adapter = fragment.wishListNamesAdapter;
        // Out-of-range positions or a missing adapter leave the selection unhandled.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        if (position == adapter.getCount() - 1) {
            // The "new list" row: lists are created from the move/copy picker, so go back to the
            // list being shown.
            actionBar.setSelectedNavigationItem(currentIndex());
            return true;
        }
        String name = adapter.items.get(position);
        // Picking the list already shown does nothing and keeps its loaded pages.
        if (name.equals(shownList)) {
            return true;
        }
        // Selected positions belong to the old list, so a running selection ends here.
        if (fragment.actionMode != null) {
            fragment.actionMode.finish();
        }
        // Recorded before loading so a repeated pick of this row is ignored.
        shownList = name;
        fragment.wishListName = name;
        // Page 0 makes LoadPageTask clear the old products, and paging then continues from there.
        fragment.pageIndex = 0;
        fragment.loadPage(name, 0);
        return true;
    }

    /**
     * Returns the row of the fragment's current list, or 0 (the default list) if it has none.
     */
    public int currentIndex() {
        WishListNameAdapter adapter = fragment.wishListNamesAdapter;
        String current = fragment.wishListName == null ? "" : fragment.wishListName;
        // A null wishListName is looked up as "", the default list.
        int index = adapter.items.indexOf(current);
        // Example: with getCount() of 3, index 1 is kept, while -1 (name absent) and 2 (the
        // new-list row) both give 0.
        return (index < 0 || index >= adapter.getCount() - 1) ? 0 : index;
    }
}
