package unnamed;

import android.os.Bundle;

/**
 * Both directions pass the same config, options and restore flag to AppHelper; only the builder
 * call differs.
 */
public class StateBundleProvider implements BundleSupplier {

    public final Settings2 settings;
    public final StateOptions options;
    public final boolean restoreEnabled;

    public StateBundleProvider(ClientBuilder builder, Settings2 settings, StateOptions options, boolean enabled) {
        this.settings = settings;
        this.options = options;
        this.restoreEnabled = enabled;
    }

    @Override
    public Bundle saveState() {
        return AppHelper.buildSaveBundle(settings.config, options, restoreEnabled);
    }

    @Override
    public Bundle restoreState() {
        return AppHelper.buildRestoreBundle(settings.config, options, restoreEnabled);
    }

}
