/*
 * Robolectric tests for the settings screen, a PrefActivity hosting MainSettingsFragment:
 * currency, language, the default wish list and the Report bugs entry. The helpers find the
 * fragment in pref_container, tap a row by its title, and pick a ListPreference entry through its
 * dialog, idling the main looper so that listeners run. Each test checks the value stored in the
 * "Store" preferences, then uses Shop.restart or a newly built activity to confirm that the choice
 * is applied outside the settings screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrefActivity;
import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;
import com.prinenex.tracknsupport.SubmitTicket;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (PrefActivity hosting MainSettingsFragment): language, currency, wish list, version, bugs. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    @Test
    public void choosingJpyShowsWholeYenPricesAfterARestart() throws Exception {
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ListPreference currency = choose(settings, "currency", "JPY");
        assertEquals("JPY", settings.getSharedPreferences("Store", 0).getString("currency", null));
        // The summary must name JPY and the rates-downloaded text with today's date in US M/d/yyyy
        // form, so it waits for a download made on the same day.
        String today = new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date());
        Shop.await(() -> String.valueOf(currency.getSummary()).contains("JPY")
                && String.valueOf(currency.getSummary()).contains(settings.getString(R.string.perf_rates_downloaded, today)));

        // After the restart, PrineNexApplication.currency must have been read back from the stored
        // preference.
        Shop.restart();
        assertEquals("JPY", PrineNexApplication.currency);
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        RecyclerView list = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        Shop.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        String price = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listitem_product_pricetag)).getText().toString();
        // The price tag must be the yen sign, optional spaces, then digits only, with no decimal
        // part.
        assertTrue(price, price.matches("\u00a5 *\\d+"));
        double usd = ((ProductAdapter) list.getAdapter()).products.get(0).getDouble("Price");
        // The shown figure must be within 1.0 of the server's Price times 151.2, so rounding in
        // either direction passes.
        assertEquals(usd * 151.2, Double.parseDouble(price.substring(1).trim()), 1.0);
    }

    @Test
    public void languageAppliesAndRecreatesAndTheOtherEntries() throws Exception {
        ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
        PrefActivity first = controller.get();
        assertTrue(String.valueOf(fragment(first).findPreference("version").getSummary()).startsWith("1.0 - "));
        choose(first, "locale", "de");
        assertEquals("de", first.getSharedPreferences("Store", 0).getString("locale", null));
        // Choosing a language recreates the activity, so the controller ends up holding a new
        // instance.
        Shop.await(() -> controller.get() != first);
        assertEquals("de", controller.get().getResources().getConfiguration().locale.getLanguage());
        Shop.restart();
        assertEquals("de", PrineNexApplication.locale);

        // Report bugs opens the app's own support form for a new general question.
        clickRow(fragment(controller.get()), controller.get().getString(R.string.settings_report_bugs));
        Intent form = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SubmitTicket.class.getName(), form.getComponent().getClassName());
        assertEquals("GNRL", form.getStringExtra("TicketType"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aConfigurationChangeKeepsTheDeviceLanguageUntilOneIsChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shop.restart();
        // With no language stored, a configuration change keeps the device's fr from the
        // qualifiers.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());

        app.getSharedPreferences("Store", 0).edit().putString("locale", "de").commit();
        PrineNexApplication.locale = "de";
        // Once de is in both the stored preference and PrineNexApplication.locale, the same change
        // switches the resources to de.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void defaultWishListOffersTheServerListsAndFavouritesGoThere() throws Exception {
        // Signing in lets the preference load the server's wish lists, which the test waits for.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ListPreference wishlist = fragment(settings).findPreference("defaultwishlist");
        Shop.await(() -> Arrays.asList(wishlist.getEntries()).contains("Gifts"));
        // The default list is always the first entry, under the my_wish_list name.
        assertEquals(settings.getString(R.string.my_wish_list), wishlist.getEntries()[0].toString());
        choose(settings, "defaultwishlist", "Gifts");
        assertEquals("Gifts", settings.getSharedPreferences("Store", 0).getString("defaultwishlist", null));
        assertEquals(settings.getString(R.string.settings_wishlist_products_go_to, "Gifts"), wishlist.getSummary().toString());

        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("SKU", 1001002)).setup().get();
        shadowOf(details).clickMenuItem(R.id.menu_Favourite);
        Shop.await(() -> Shop.snackbarShows(details, details.getString(R.string.added_to_your_wishlist)));
        // The favourite is checked on the server by reading page 0 of the Gifts list.
        JSONArray gifts = PrineNexApi.getWishlistProducts(details, "Gifts", 0, "").getJSONArray("Products");
        assertTrue(gifts.toString(), gifts.toString().contains("\"SKU\":1001002"));

        // The default list is stored as "", and the screen names it again when reopened.
        choose(settings, "defaultwishlist", settings.getString(R.string.my_wish_list));
        assertEquals("", PrineNexApplication.defaultWishlist);
        // A newly built screen must map the stored "" back to the my_wish_list name in its
        // summary.
        PrefActivity reopened = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_wishlist_products_go_to, settings.getString(R.string.my_wish_list)),
                fragment(reopened).findPreference("defaultwishlist").getSummary().toString());
    }

    static MainSettingsFragment fragment(PrefActivity activity) {
        // The fragment is the one attached to pref_container in the support fragment manager.
        return (MainSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pref_container);
    }

    /** Taps the row with this title in the settings list. */
    static void clickRow(MainSettingsFragment fragment, String title) throws InterruptedException {
        RecyclerView rows = fragment.getListView();
        Shop.await(() -> rows.getChildCount() > 0);
        // Only rows attached to the RecyclerView are searched, so the row must be on screen;
        // otherwise the test fails with no row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                rows.getChildAt(i).performClick();
                // Idling the main looper runs the work that the click posted, such as opening the
                // dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the list preference's dialog from its row and picks the entry with this value. */
    static ListPreference choose(PrefActivity activity, String key, String value) throws InterruptedException {
        ListPreference pref = fragment(activity).findPreference(key);
        clickRow(fragment(activity), pref.getTitle().toString());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry is found by its stored value, not its label, and its index is both the list
        // position and the id passed to performItemClick.
        int index = Arrays.asList(pref.getEntryValues()).indexOf(value);
        assertTrue(value, index >= 0);
        choices.performItemClick(null, index, index);
        // Idling lets the preference save the value and run its change listener before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }
}
