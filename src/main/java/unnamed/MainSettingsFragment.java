package unnamed;

/**
 * The app's settings screen, hosted by PrefActivity. BaseSettingsFragment.onCreate casts itself
 * to this class and builds the whole screen from R.xml.preferences: locale, currency, default
 * wish list, version and the bug-report entry.
 */
public class MainSettingsFragment extends BaseSettingsFragment {

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public MainSettingsFragment() {
        super();
    }
}
