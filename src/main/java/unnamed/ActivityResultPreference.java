package unnamed;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference that starts another activity itself. BaseSettingsFragment forwards the click that
 * the superclass did not handle and every activity result of the settings screen to it.
 */
public interface ActivityResultPreference {

    /**
     * Receives every activity result of the hosting settings fragment.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Called for a click that PreferenceFragmentCompat did not handle.
     */
    void onPreferenceClick(PreferenceFragmentCompat fragment, Preference preference);
}
