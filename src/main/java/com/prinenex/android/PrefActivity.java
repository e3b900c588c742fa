/*
 * Builds the settings screen: onCreate applies the stored locale, inflates activity_pref with its
 * toolbar as the action bar, and adds the settings fragment only on a fresh start. The Up arrow
 * simply finishes the activity.
 */
package com.prinenex.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import unnamed.MainSettingsFragment;

/**
 * The settings screen. It hosts a MainSettingsFragment in R.id.pref_container; its layout also
 * holds the coordinatorLayout that Snackbars need. A chosen locale is applied before the fragment
 * is created, so the screen recreated by LocaleChangeListener shows the new language.
 */
public class PrefActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in PrineNexApplication, the locale is applied only when one was chosen. It comes
        // before super.onCreate, which already recreates a restored settings fragment.
        if (getSharedPreferences("Store", 0).contains("locale")) {
            PrineNexApplication.setLocale(this, PrineNexApplication.locale);
        }
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar and R.id.pref_container can be found below.
        setContentView(R.layout.activity_pref);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // replace rather than add, so the container ends up holding exactly one settings
            // fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pref_container, new MainSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to whichever activity started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
