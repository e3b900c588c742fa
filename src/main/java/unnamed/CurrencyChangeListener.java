/*
 * Reacts to the currency list preference by storing the new code, refreshing the summary at once
 * from the previous download date, then starting a rates download and refreshing the summary again
 * when it finishes. updateSummary builds the text from PrineNexApplication.currency and the
 * FXTimestamp preference, so it must run after the currency is stored.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Applies a newly chosen display currency: it is kept in PrineNexApplication.currency and in prefs
 * "Store" under "currency", the preference summary names it, and the exchange rates are fetched
 * again. The summary is written again once the rates task ends, with its download date.
 */
public class CurrencyChangeListener implements Preference.OnPreferenceChangeListener {
    public final MainSettingsFragment fragment;
    public final Activity activity;
    public final ListPreference currencyPref;

    public CurrencyChangeListener(MainSettingsFragment fragment, Activity activity, ListPreference currencyPref) {
        this.fragment = fragment;
        this.activity = activity;
        this.currencyPref = currencyPref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // String.valueOf turns a null value into the text null rather than throwing.
        String currency = String.valueOf(newValue);

        // updateSummary reads this static field, so it is set before either summary refresh.
        PrineNexApplication.currency = currency;
        activity.getSharedPreferences("Store", 0).edit().putString("currency", currency).apply();

        // Shows the new currency right away, still with the date of the earlier download, if any.
        updateSummary();

        // The anonymous subclass runs FxRatesLoadTask's own post-processing first and then redraws
        // the summary, picking up a new FXTimestamp if one was stored.
        new FxRatesLoadTask(activity) {
            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                updateSummary();
            }
        }.execute();
        // Returning true lets the ListPreference save the new value as well.
        return true;
    }

    /**
     * Writes the summary as BaseSettingsFragment does: " " followed by perf_prices_displayed_in
     * with the current currency and, once rates were downloaded, perf_rates_downloaded with their
     * date (M/d/yyyy).
     */
    public void updateSummary() {
        String displayTime = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long timestamp = prefs.getLong("FXTimestamp", 0);
        // A zero or missing timestamp means no rates were downloaded, so displayTime stays empty
        // and fills the second format slot with nothing.
        if (timestamp > 0) {
            // Locale.US fixes the digits and order: month, day and year, with month and day
            // unpadded.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yyyy", Locale.US);
            displayTime = activity.getString(R.string.perf_rates_downloaded, dateFormatter.format(new Date(timestamp)));
        }
        currencyPref.setSummary(MessageBuilder.start(" ")
                .append(activity.getString(R.string.perf_prices_displayed_in, PrineNexApplication.currency, displayTime))
                .toString());
    }
}
