/*
 * Downloads exchange rates at most once per half hour and stores each rate in the default shared
 * preferences. onPreExecute checks the stored timestamp on the UI thread. doInBackground fetches
 * only when that check found the cache stale. onPostExecute then writes the symbol and rate pairs
 * and a new timestamp in one edit.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FxRatesLoadTask extends AsyncTask<Void, Integer, Boolean> {
    public Activity activity;
    public JSONObject rates;
    public boolean cacheFresh = false;

    public FxRatesLoadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Date currentTime = new Date();
        long lastUpdated = preferences.getLong("FXTimestamp", 0);
        // 30 * 60 * 1000 is 1,800,000 ms, so a timestamp saved less than 30 minutes ago counts as
        // fresh, while the default 0 for a missing timestamp counts as stale.
        if (lastUpdated > currentTime.getTime() - 30 * 60 * 1000)
            cacheFresh = true;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        if (!cacheFresh) {
            try {
                rates = PrineNexApi.getExchangeRates(activity);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // False covers both a fresh cache and a failed parse, and in either case onPostExecute
        // writes nothing.
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result && rates != null) {
            if (rates.has("Symbols") && rates.has("Rates")) {

                try {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    JSONArray symbols = rates.getJSONArray("Symbols");
                    JSONArray fx_rates = rates.getJSONArray("Rates");

                    // Symbols and rates are paired by index. On a length mismatch nothing is
                    // applied, not even the timestamp, so the next run fetches again.
                    if (symbols.length() != fx_rates.length()) {
                        return;
                    }

                    for (int x = 0; x < symbols.length(); x++) {
                        // Each rate is stored under "FX:" plus its symbol, narrowed from double to
                        // float.
                        ed.putFloat("FX:" + symbols.getString(x), (float) fx_rates.getDouble(x));
                    }

                    ed.putLong("FXTimestamp", (new Date()).getTime());
                    ed.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
