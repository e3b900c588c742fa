/*
 * Keeps app-wide state in static fields, which activities and the push receiver read directly.
 * onCreate fills them once per process in a set order: it initialises AppContext, loads categories
 * from saved JSON or defaults, installs an HTTP response cache and opens a disk data cache. It
 * then reads credentials from the default preferences, locale, currency and display settings from
 * "Store", and the session from "Auth", and finally creates the cart manager. Static helpers
 * decide whether to show the login screen, which reports back with request code 300, and clear the
 * stored session.
 */
package com.prinenex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.Category;
import unnamed.CartManager;
import com.jakewharton.disklrucache.DiskLruCache;

public class PrineNexApplication extends Application {

    /**
     * Stays "en" unless the "Store" preferences hold a saved locale.
     */
    public static String locale = "en";
    public static String currency = "USD";
    public static String email;
    public static String password;
    public static String session;
    public static String customerName;
    public static String deviceId;
    public static String sortOption = "";

    public static String lastSearch = "";
    public static String defaultWishlist;
    public static int categoryFontSize;
    public static boolean categoryReadabilityMode = true;

    public static boolean appReady;

    /**
     * Category table keyed by int id, filled by onCreate from saved JSON or the built-in defaults.
     */
    public static SparseArray<Category> categories = new SparseArray<>();

    /**
     * Changes the locale of the given context's resources.
     *
     * @param context       Application or Activity {@link Context}
     * @param localeCountry Language to switch to
     */
    public static void setLocale(Context context, String localeCountry) {
        // The Locale is built from a language code alone, so its country is empty; any failure
        // leaves the current configuration unchanged.
        try {
            Locale locale = new Locale(localeCountry);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
        }
    }

    /**
     * The ANDROID_ID is looked up once and cached in the static field, and it is looked up again
     * only while the lookup keeps returning null.
     */
    public static String getDeviceId(Context context) {
        if (deviceId == null)
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return deviceId;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A system configuration change resets resources to the device locale, so the chosen
        // locale is applied again. Without a saved one, the device locale stays, as in onCreate.
        if (getSharedPreferences("Store", 0).contains("locale"))
            setLocale(this, locale);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            AppContext.init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing first keeps parsed entries from mixing with any already in the shared map.
        categories.clear();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String config = prefs.getString("Categories", null);
        // A missing or blank value skips parsing, and malformed JSON is only logged; either way
        // the default categories load below if nothing was parsed.
        if ((config != null) && (config.trim().length() > 0)) {
            try {
                AppHelper.parseCategories(categories, new JSONObject(config));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (categories.size() == 0) {
            AppHelper.loadDefaultCategories(categories);
        }

        try {
            File httpCacheDir = new File(getExternalCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB

            // The cache class is looked up by name at runtime, and any failure, including the
            // class being absent, leaves the app running without an HTTP response cache.
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
        }

        // Data cache
        File directory = null;
        // Uses internal cache storage when the external cache directory is unavailable or external
        // storage is not mounted.
        if ((getExternalCacheDir() == null) || (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            directory = new File(this.getCacheDir(), "cache1");
        } else {
            directory = new File(getExternalCacheDir(), "cache1");
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }

        try {
            // Arguments are app version 1, one value per entry, and a 20 * 2^20 = 20,971,520 byte
            // limit. On failure httpCache stays null, so every user of it must check for null.
            httpCache = DiskLruCache.open(directory, 1, 1, 20 * (long) Math.pow(2, 20));
        } catch (IOException e) {
            httpCache = null;
            e.printStackTrace();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both default to "" rather than null, so after onCreate the email null check in
        // startLoginForResult no longer triggers.
        email = prefs.getString("Email", "");
        password = prefs.getString("Password", "");

        prefs = getSharedPreferences("Store", 0);
        if (prefs.contains("locale")) {
            locale = prefs.getString("locale", "en");
            setLocale(this, locale);
        }
        // An empty currency is derived from the resources' country: "GB" gives GBP, while "DE"
        // falls to the default of USD. After setLocale with a saved locale the country is empty,
        // so the result is USD; the derived value is not saved.
        currency = prefs.getString("currency", "");

        try {
            if (currency.length() == 0) {
                String country = getResources().getConfiguration().locale.getCountry();
                switch (country) {
                    case "CA":
                        currency = "CAD";
                        break;
                    case "GB":
                        currency = "GBP";
                        break;
                    case "RU":
                        currency = "RUB";
                        break;
                    case "JP":
                        currency = "JPY";
                        break;
                    case "AU":
                        currency = "AUD";
                        break;
                    default:
                        currency = "USD";
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currency = "USD";
        }

        sortOption = prefs.getString("sortoption", "");
        defaultWishlist = prefs.getString("defaultwishlist", null);
        categoryFontSize = prefs.getInt("CategoryFontSize", 0);
        categoryReadabilityMode = prefs.getBoolean("CategoryReadabilityMode", true);

        prefs = getSharedPreferences("Auth", 0);
        String stmp = prefs.getString("Session", null);
        // The customer name is read only when a session exists, so both stay null after a logout.
        if (stmp != null) {
            session = prefs.getString("Session", null);
            customerName = prefs.getString("CustomerName", null);
        }

        cartManager = new CartManager(this);
    }

    /**
     * Returns true when the login screen was started or no activity was given, and false when a
     * session, customer name and email are all present. This is a looser test than isLoggedIn's
     * length check.
     */
    public static boolean startLoginForResult(Activity act, Fragment fragment, boolean forceShow) {
        if (act == null)
            return true;

        if (forceShow || (session == null) || (customerName == null) || (email == null)) {
            Intent i = new Intent(act, PrineNexLogin.class);
            if (fragment != null)
                fragment.startActivityForResult(i, 300);
            else
                act.startActivityForResult(i, 300);
            return true;
        }
        return false;
    }

    /**
     * A session of 20 characters or fewer counts as logged out; for example, a 20-character value
     * returns false.
     */
    public static boolean isLoggedIn() {
        return ((session != null) && (session.length() > 20));
    }

    public static void startLogin(Activity act) {
        Intent i = new Intent(act, PrineNexLogin.class);
        act.startActivityForResult(i, 300);
    }

    /**
     * Removes only the stored "Session". The customerName field and its saved value stay as they
     * are, so a later startLoginForResult still sees the null session and shows the login screen.
     */
    public static void clearSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Auth", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("Session");
        editor.apply();

        session = null;
        token = null;
        sessionExpiry = null;
    }

    /**
     * Data cache opened in onCreate; null if opening it failed.
     */
    public static DiskLruCache httpCache;

    /**
     * Reset to null by clearSession together with the session.
     */
    public static String token = null;
    public static Date sessionExpiry = null;
    public static CartManager cartManager = null;
}
