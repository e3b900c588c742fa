/*
 * A direct subclass that adds nothing to PreferenceGroupAdapter; its constructor only forwards the
 * screen.
 */
package unnamed;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;

/**
 * The adapter BaseSettingsFragment.onCreateAdapter uses for the settings list: androidx's
 * PreferenceGroupAdapter over the given screen.
 */
public class PreferenceAdapter extends PreferenceGroupAdapter {

    public PreferenceAdapter(PreferenceScreen preferenceScreen) {
        super(preferenceScreen);
    }
}
