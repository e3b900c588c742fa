/*
 * Preference change handler that normalises the picked value, then updates the in-memory default,
 * the stored preference and the summary, in that order, and accepts the change.
 */
package unnamed;

import android.app.Activity;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

/**
 * Applies a newly chosen default wish list, the one the favourite action adds to. The default
 * list ("My Wish List", or an empty value) is stored as "", its server name. The choice is kept in
 * PrineNexApplication.defaultWishlist and in prefs "Store" under "defaultwishlist", and the
 * preference summary names it.
 */
public class WishlistChangeListener implements Preference.OnPreferenceChangeListener {
    public final MainSettingsFragment fragment;
    public final Activity activity;
    public final ListPreference wishlistPref;

    public WishlistChangeListener(MainSettingsFragment fragment, Activity activity, ListPreference wishlistPref) {
        this.fragment = fragment;
        this.activity = activity;
        this.wishlistPref = wishlistPref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String myWishList = activity.getString(R.string.my_wish_list);
        String shown = newValue == null ? "" : newValue.toString();
        // Example: a null value or the localized "My Wish List" both give listName "" and shown
        // "My Wish List"; "Gifts" stays "Gifts" in both.
        String listName = shown.equals(myWishList) ? "" : shown;
        if (listName.length() == 0) {
            shown = myWishList;
        }

        PrineNexApplication.defaultWishlist = listName;
        // apply writes to disk asynchronously; the static field above is already updated for
        // readers in this process.
        activity.getSharedPreferences("Store", 0).edit().putString("defaultwishlist", listName).apply();

        wishlistPref.setSummary(activity.getString(R.string.settings_wishlist_products_go_to, shown));
        // Returning true lets the ListPreference save newValue as given, which can differ from the
        // "" stored under "defaultwishlist".
        return true;
    }
}
