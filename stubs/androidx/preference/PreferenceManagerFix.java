// Stand-in for the PreferenceManagerFix of the Takisoft preference fix library
// (com.takisoft.fix:preference-v7), which no registry serves. This is not the library's code: it
// is written from the app's callers only.
package androidx.preference;

import android.content.Context;

/**
 * A PreferenceManager the app's settings fragment creates itself from the context of the manager
 * the fragment was given, and installs in its place before the preference screen is inflated. It
 * lives in the androidx.preference package because PreferenceManager's constructor is meant for
 * that package. Everything else, such as {@code setOnNavigateToScreenListener}, is inherited.
 */
public class PreferenceManagerFix extends PreferenceManager {

    public PreferenceManagerFix(Context context) {
        super(context);
    }
}
