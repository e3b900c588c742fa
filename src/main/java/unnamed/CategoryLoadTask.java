/*
 * Loads the category tree at most about once per hour. onPreExecute checks the stored timestamp on
 * the UI thread, and doInBackground fetches the root categories only when that timestamp is stale.
 * onPostExecute validates and parses the response into application-wide state, then saves the raw
 * JSON and a new timestamp to default preferences. The cacheFresh flag is the only link between
 * the first two steps.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.prinenex.android.PrineNexApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set only by onPreExecute; when true, doInBackground does no work and returns false, so
     * onPostExecute leaves everything as is.
     */
    public boolean cacheFresh = false;

    public JSONObject categories;
    public Activity activity;

    public CategoryLoadTask(Activity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean result = false;
        if (!cacheFresh) {
            //Cache is stale or empty
            try {
                // Subcategories of id 0 are taken as the root; a JSONException leaves result
                // false.
                categories = PrineNexApi.getSubcategories(activity, 0);
                result = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;
    }


    @Override
    public void onPostExecute(final Boolean success) {

        String m = "Async End: " + success;
        if (success && categories != null) {
            // All three keys must be present at the top level, or the data is neither parsed nor
            // stored.
            if (!categories.has("ID") ||
                    !categories.has("ShortName") ||
                    !categories.has("ProductCount")) {
                String m1 = MessageBuilder.start("Category data invalid: ").append(categories).toString();

            } else {
                try {
                    //Parse the response data and store it as application level state
                    SparseArray<Category> root = new SparseArray<Category>();
                    AppHelper.parseCategories(root, categories);
                    // An empty parse keeps the previous application state and writes no timestamp,
                    // so the next run fetches again.
                    if (root.size() == 0) {
                        return;
                    }

                    PrineNexApplication.categories = root;

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Data that cannot be parsed is not cached, so the next start fetches again.
                    return;
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Categories", categories.toString());
                editor.putLong("CategoriesTimestamp", (new Date()).getTime());
                editor.apply();

            }

        }
    }

    @Override
    public void onPreExecute() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Date now = new Date();
        long d = preferences.getLong("CategoriesTimestamp", 0);
        // 1000 * 60 * 60 is 3,600,000 ms, one hour; a missing timestamp reads as 0, so a first run
        // counts as stale.
        if (d > (now.getTime() - (1000 * 60 * 60 * 1))) {
            cacheFresh = true;
        }
    }
}
