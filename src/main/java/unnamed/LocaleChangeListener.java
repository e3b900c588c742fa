/*
 * The order matters: the value is recorded globally and in preferences before the activity is
 * recreated. It is applied to both the application context and the activity, because each context
 * resolves its own resources.
 */
package unnamed;

import android.app.Activity;

import androidx.preference.Preference;

import com.prinenex.android.PrineNexApplication;

/**
 * Applies a newly chosen display language: it is kept in PrineNexApplication.locale and in prefs
 * "Store" under "locale" (read back at start), applied to the application and the activity, and
 * the activity is recreated so its texts use it.
 */
public class LocaleChangeListener implements Preference.OnPreferenceChangeListener {
    public final MainSettingsFragment fragment;
    public final Activity activity;

    public LocaleChangeListener(MainSettingsFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // String.valueOf turns a null new value into the text "null" rather than throwing.
        String locale = String.valueOf(newValue);

        PrineNexApplication.locale = locale;
        // Mode 0 is MODE_PRIVATE. apply writes in the background, so the call returns at once.
        activity.getSharedPreferences("Store", 0).edit().putString("locale", locale).apply();

        PrineNexApplication.setLocale(activity.getApplicationContext(), locale);
        PrineNexApplication.setLocale(activity, locale);
        activity.recreate();
        // Returning true lets the preference also store the new value itself.
        return true;
    }
}
