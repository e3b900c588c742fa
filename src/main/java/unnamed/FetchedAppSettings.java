package unnamed;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.SmartLoginOption;

import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;

public final class FetchedAppSettings {

    /**
     * Holds one dialog feature entry. The version spec array is kept as given, with no copy.
     */
    public static class DialogFeatureConfig {
        public String name;
        public String url;
        public Uri fallbackUrl;
        public int[] versionSpec;

        public DialogFeatureConfig(String dialogNameWithFeature, String url, Uri fallbackUrl, int[] featureVersionSpec) {
            this.name = dialogNameWithFeature;
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.versionSpec = featureVersionSpec;
        }
    }

    public boolean enabled;
    public String nuxContent;
    public boolean nuxEnabled;
    public Map<String, Map<String, DialogFeatureConfig>> dialogConfigs;
    public ErrorConfig errorConfig;
    public boolean trackingEnabled;
    public boolean eventBindingsEnabled;
    public JSONArray eventBindings;
    public String sdkUpdateMessage;
    public boolean automaticLoggingEnabled;
    public EnumSet<SmartLoginOption> smartLoginOptions;
    public int version;
    @Nullable public String errorMessage;
    @Nullable public String errorUrl;
    @Nullable public String errorTitle;

    public FetchedAppSettings(boolean supportsAppLoginForAccountKit,
                       String nuxContent,
                       boolean nuxEnabled,
                       int version,
                       EnumSet<SmartLoginOption> smartLoginOptions,
                       Map<String, Map<String, DialogFeatureConfig>> dialogConfigMap,
                       boolean automaticLoggingEnabled,
                       ErrorConfig errorConfiguration,
                       String smartLoginBookmarkIconURL,
                       String smartLoginMenuIconURL,

                       boolean supportsImplicitLogging,
                       boolean trackingEnabled,
                       JSONArray eventBindings,
                       String sdkUpdateMessage,
                       boolean aamRulesEnabled,
                       @Nullable String errorMessage,
                       @Nullable String errorUrl,
                       @Nullable String errorTitle) {
        // enabled takes the supportsAppLoginForAccountKit argument.
        this.enabled = supportsAppLoginForAccountKit;
        this.nuxContent = nuxContent;
        this.nuxEnabled = nuxEnabled;
        this.dialogConfigs = dialogConfigMap;
        this.errorConfig = errorConfiguration;
        this.version = version;
        this.automaticLoggingEnabled = automaticLoggingEnabled;
        this.smartLoginOptions = smartLoginOptions;
        // eventBindingsEnabled takes the supportsImplicitLogging argument.
        this.eventBindingsEnabled = supportsImplicitLogging;
        this.trackingEnabled = trackingEnabled;
        this.eventBindings = eventBindings;
        this.sdkUpdateMessage = sdkUpdateMessage;
        this.errorMessage = errorMessage;
        this.errorUrl = errorUrl;
        this.errorTitle = errorTitle;
    }

    /**
     * Returns null if either name is null or empty, if no settings are found for the application
     * id, or if the action or feature has no entry. Otherwise it returns the stored config itself,
     * so changes to it are shared.
     */
    public static DialogFeatureConfig getDialogFeature(String applicationId, String actionName, String featureName) {
        if (Utility.isNullOrEmpty(actionName) || Utility.isNullOrEmpty(featureName)) {
            return null;
        }
        FetchedAppSettings settings = FetchedAppSettingsManager.b(applicationId);
        if (settings != null) {
            // dialogConfigs must be non-null on any settings object found here, or this throws
            // NullPointerException.
            Map<String, DialogFeatureConfig> featureMap = settings.dialogConfigs.get(actionName);
            if (featureMap != null) {
                return featureMap.get(featureName);
            }
        }
        return null;
    }
}
