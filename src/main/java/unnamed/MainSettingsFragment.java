/*
 * Builds the settings screen and, for a signed-in user, starts a background task that replaces the
 * choices of the default wish list preference. The task fetches names on a worker thread through
 * getWishlistNames, which also takes the activity for its error notices. On the UI thread it
 * relabels index 0 and installs the array as both entries and values.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

import org.json.JSONException;

/**
 * The app's settings screen, hosted by PrefActivity. BaseSettingsFragment.onCreate casts itself
 * to this class and builds the whole screen from R.xml.preferences: locale, currency, default
 * wish list, version and the bug-report entry. When signed in, the default wish list offers the
 * server's list names, loaded off the UI thread; the default list ("") shows as "My Wish List".
 */
public class MainSettingsFragment extends BaseSettingsFragment {

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public MainSettingsFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate comes first because it builds the preferences that the task later looks
        // up by key.
        super.onCreate(savedInstanceState);
        if (PrineNexApplication.isLoggedIn()) {
            // A signed-out user gets no task, so the preference keeps whatever entries the
            // preference screen defines.
            new WishlistNamesLoadTask(this, getActivity()).execute();
        }
    }

    /** Fills the default wish list's entries with the server's list names. */
    public static class WishlistNamesLoadTask extends AsyncTask<Void, Void, String[]> {
        public final MainSettingsFragment fragment;
        public final Activity activity;

        public WishlistNamesLoadTask(MainSettingsFragment fragment, Activity activity) {
            this.fragment = fragment;
            this.activity = activity;
        }

        @Override
        public String[] doInBackground(Void... nothing) {
            try {
                // JSON errors become null here. Network failures have already been reported by
                // getWishlistNames and also come back as null, so onPostExecute has only one
                // failure case to handle.
                return PrineNexApi.getWishlistNames(activity);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String[] names) {
            // The fragment may have been detached while the request ran, so findPreference is not
            // called and nothing is changed.
            if (names == null || !fragment.isAdded()) {
                return;
            }
            // Entry 0 is the default list "", shown and stored by its display name.
            names[0] = activity.getString(R.string.my_wish_list);
            ListPreference wishlistPref = fragment.findPreference("defaultwishlist");
            wishlistPref.setEntries(names);
            // Entries and values share one array, so the stored value is always the shown name,
            // for server lists as well.
            wishlistPref.setEntryValues(names);
        }
    }
}
