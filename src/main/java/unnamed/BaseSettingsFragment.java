/*
 * Settings screen base that swaps the fragment's preference manager, fills a fixed preference XML
 * and wires each setting to its listener. A static block finds the superclass's PreferenceManager
 * field by reflection. onCreate first lets the superclass build its manager, then replaces it with
 * a PreferenceManagerFix on the same context, and only afterwards inflates the XML so the new
 * manager owns the tree. Activity results reach preferences through a recursive walk of the
 * screen. Dialogs go through showDialogFragment under one shared tag, so at most one is open at a
 * time.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceManagerFix;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.takisoft.fix.support.v7.preference.EditTextPreference;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set once by the static block to the first PreferenceManager-typed field declared directly on
     * PreferenceFragmentCompat; it stays null if the superclass declares no such field.
     */
    public static Field preferenceManagerField;
    /**
     * Maps an exact preference class to the dialog fragment class shown for it; lookups use
     * getClass(), so subclasses of a registered type do not match, and each fragment class needs a
     * public no-argument constructor for newInstance.
     */
    public static HashMap<Class<? extends Preference>, Class<? extends Fragment>> fragmentByPreferenceType;

    static {
        for (Field field : PreferenceFragmentCompat.class.getDeclaredFields()) {
            if (field.getType() == PreferenceManager.class) {
                preferenceManagerField = field;
                // Lifts access checks so onCreate can overwrite the field whatever its declared
                // visibility.
                field.setAccessible(true);
                break;
            }
        }
        fragmentByPreferenceType = new HashMap<>();
    }

    /**
     * Hands the preference key to the fragment as its "key" argument and makes this fragment its
     * target so the dialog can reach back; nothing happens when there is no FragmentManager.
     */
    public void showDialogFragment(@NonNull Fragment fragment, @NonNull String s) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString("key", s);
            fragment.setArguments(bundle);
            fragment.setTargetFragment(this, 0);
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                // A fragment that is not a dialog is added without a container under the same tag,
                // so the open-dialog check still finds it.
                fragmentManager.beginTransaction().add(fragment, "androidx.preference.PreferenceFragment.DIALOG").commit();
            }
        }
    }

    /**
     * Depth-first walk: each preference is notified before its children, and a group that is
     * itself an ActivityResultPreference gets the result and also passes it down.
     */
    public void dispatchActivityResult(PreferenceGroup preferenceGroup, int i, int i2, Intent intent) {
        int preferenceCount = preferenceGroup.getPreferenceCount();
        for (int i3 = 0; i3 < preferenceCount; i3++) {
            Preference preference = preferenceGroup.getPreference(i3);
            if (preference instanceof ActivityResultPreference) {
                ((ActivityResultPreference) preference).onActivityResult(i, i2, intent);
            }
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup2 = (PreferenceGroup) preference;
                dispatchActivityResult(preferenceGroup2, i, i2, intent);
            }
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // Preferences see the result before the superclass does.
        dispatchActivityResult(getPreferenceScreen(), i, i2, intent);
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Left empty because onCreate inflates the preferences itself.
     */
    @Deprecated
    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String str) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*A new PreferenceManger is initialized in the new PreferenceFragmentCompat so
         we need to grab the old one to get the context for our own PreferenceManager.*/
        Context oldContext = getPreferenceManager().getContext();
        // The swap must come after super.onCreate, which creates the manager being replaced, and
        // before addPreferencesFromResource, so the inflated tree belongs to the new manager.
        PreferenceManager prefManager = new PreferenceManagerFix(oldContext);
        // Navigation to nested screens is routed back to this fragment.
        prefManager.setOnNavigateToScreenListener(this);
        try {
            preferenceManagerField.set(this, prefManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        final String rootKey;
        if (getArguments()!=null) {
            rootKey = getArguments().getString(ARG_PREFERENCE_ROOT);
        }
        // Throws ClassCastException unless this instance is a MainSettingsFragment; every later
        // lookup in this method goes through this reference.
        final MainSettingsFragment thisPrefFrag = (MainSettingsFragment) this;
        final Activity activity = thisPrefFrag.getActivity();
        thisPrefFrag.addPreferencesFromResource(R.xml.preferences);

        // Stays null when the package lookup fails, which selects the fallback version text
        // further down.
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each key looked up here must exist in the preferences XML, since findPreference returns
        // null for an unknown key and the result is used directly.
        ListPreference localePref = (ListPreference) thisPrefFrag.findPreference("locale");
        localePref.setValue(PrineNexApplication.locale);
        localePref.setOnPreferenceChangeListener(new LocaleChangeListener(thisPrefFrag, activity));

        ListPreference currencyPref = (ListPreference) thisPrefFrag.findPreference("currency");
        currencyPref.setValue(PrineNexApplication.currency);
        String displayTime = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored timestamp of 0, or none at all, means no rates date is shown and displayTime
        // stays empty.
        if (prefs.getLong("FXTimestamp", 0) > 0) {
            Calendar fxwp = Calendar.getInstance();
            fxwp.setTimeInMillis(prefs.getLong("FXTimestamp", 0));
            // The date is always written month/day/year with US rules, whatever locale the user
            // picked.
            DateFormat dateFormatter = new SimpleDateFormat("M/d/yyyy", Locale.US);
            displayTime = thisPrefFrag.getString(R.string.perf_rates_downloaded, dateFormatter.format(fxwp.getTime()));
        }
        StringBuilder currencyPrefBuf = MessageBuilder.start(" ");
        currencyPrefBuf.append(thisPrefFrag.getString(R.string.perf_prices_displayed_in, PrineNexApplication.currency, displayTime));
        currencyPref.setSummary(currencyPrefBuf.toString());
        currencyPref.setOnPreferenceChangeListener(new CurrencyChangeListener(thisPrefFrag, activity, currencyPref));

        ListPreference defaultWishlistPref = (ListPreference) thisPrefFrag.findPreference("defaultwishlist");
        // A null or empty saved wishlist falls back to the localized default list name; the
        // summary reads getValue, so it shows whichever value was set.
        if (PrineNexApplication.defaultWishlist == null || PrineNexApplication.defaultWishlist.isEmpty()) {
            defaultWishlistPref.setValue(thisPrefFrag.getString(R.string.my_wish_list));
        } else {
            defaultWishlistPref.setValue(PrineNexApplication.defaultWishlist);
        }
        defaultWishlistPref.setSummary(thisPrefFrag.getString(R.string.settings_wishlist_products_go_to, defaultWishlistPref.getValue()));
        defaultWishlistPref.setOnPreferenceChangeListener(new WishlistChangeListener(thisPrefFrag, activity, defaultWishlistPref));
        if (pInfo != null) {
            // The year comes from the clock each time the screen is created.
            thisPrefFrag.findPreference("version").setSummary(pInfo.versionName + " - Maplewood Retail Ltd © " + Calendar.getInstance().get(Calendar.YEAR));
        } else {
            thisPrefFrag.findPreference("version").setSummary(MessageBuilder.start("V2-rel - Maplewood Retail Ltd © ").append(Calendar.getInstance().get(Calendar.YEAR)).toString());
        }
        thisPrefFrag.findPreference("reportbugs").setOnPreferenceClickListener(new BugReportClickListener(thisPrefFrag));
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceAdapter(preferenceScreen);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Same tag that showDialogFragment uses, so a request while a dialog is open is ignored.
        if (getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
            // EditTextPreference takes priority over the registry; any type not registered falls
            // through to the superclass.
            if (preference instanceof EditTextPreference) {
                showDialogFragment(new EditTextPreferenceDialogFragment(), preference.getKey());
            } else if (fragmentByPreferenceType.containsKey(preference.getClass())) {
                try {
                    // If instantiation fails the error is only printed and no dialog appears.
                    showDialogFragment(fragmentByPreferenceType.get(preference.getClass()).newInstance(), preference.getKey());
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Superclass navigation takes precedence; the preference's own click handler runs only
        // when the superclass did nothing.
        boolean NavigationHandled = super.onPreferenceTreeClick(preference);
        if (!NavigationHandled && preference instanceof ActivityResultPreference) {
            ((ActivityResultPreference) preference).onPreferenceClick(this, preference);
        }
        // Returns the superclass result, so a click handled by an ActivityResultPreference is
        // still reported as unhandled.
        return NavigationHandled;
    }
}
