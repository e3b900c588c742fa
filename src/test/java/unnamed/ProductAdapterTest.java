/*
 * Robolectric tests that build the main PrineNex activity, wait for the categories page to load
 * and then read product cards by adapter position through the holder helper. They check the card's
 * text, price formatting, thumbnail loading and disk caching, and the intents and app state that a
 * tap or a popup-menu item produces. The currency is a static field on PrineNexApplication that
 * the tests set before the cards bind or rebind, and price() changes it again and then forces a
 * rebind. Each test starts after Shop.fresh().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.store.CategoriesFragment;
import com.prinenex.store.CategoriesFragmentTest;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Product cards: what they show, their thumbnails, tap and overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ProductAdapterTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a newly set-up Shop fixture rather than
        // from what an earlier test left behind.
        Shop.fresh();
    }

    @Test
    public void cardShowsProductWithPriceInTheChosenCurrencyAndOpensDetails() throws Exception {
        // Set before the activity is built so that the first bind of the cards already uses GBP.
        PrineNexApplication.currency = "GBP";
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = CategoriesFragmentTest.loaded(main);
        // Position 7 is the Tactical Flashlight T40 card, the same card that price() reads.
        ProductAdapter.ProductViewHolder card = holder(page, 7);
        assertEquals("Tactical Flashlight T40", card.nameView.getText().toString());
        assertEquals("Zoomable 900 lumen beam", card.taglineView.getText().toString());
        // The base price 34.50 shows as 27.26 in GBP, a rate of about 0.79, formatted as symbol,
        // space, two decimals.
        assertEquals("\u00a3 27.26", card.priceView.getText().toString());
        assertEquals("25 reviews", card.reviewCountView.getText().toString());
        assertTrue(card.ratingBar.isShown() && card.ratingBar.getRating() > 0);
        // The thumbnail arrives asynchronously, so the test polls until the drawable carries a
        // bitmap.
        Shop.await(() -> ((BitmapDrawable) card.thumbnailView.getDrawable()).getBitmap() != null);

        card.itemView.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The default of 0 makes the assertion fail if the SKU extra is missing.
        assertEquals(1001002, details.getIntExtra("SKU", 0));
    }

    @Test
    public void pricesUseTheCurrencyRateSymbolAndDecimals() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = CategoriesFragmentTest.loaded(main);
        // USD shows the base amount unchanged, 34.50.
        assertEquals("$ 34.50", price(page, "USD"));
        // JPY has no decimals and two spaces after the symbol; 5216 / 34.50 is a rate of about
        // 151.2.
        assertEquals("\u00a5  5216", price(page, "JPY"));
        assertEquals("CA$ 46.92", price(page, "CAD"));
        // A currency without a downloaded rate keeps the base price.
        assertEquals("CHF 34.50", price(page, "CHF"));
    }

    @Test
    public void thumbnailIsCachedOnDiskAndNotFetchedOffline() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = CategoriesFragmentTest.loaded(main);
        ImageView thumbnail = holder(page, 0).thumbnailView;
        Shop.await(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        String url = (String) thumbnail.getTag();
        // The cache file is named by the decimal url.hashCode() inside the DiskCache directory.
        assertTrue(new File(new DiskCache(main).directory, String.valueOf(url.hashCode())).exists());
        // Once fetched, the image comes from the disk without the network.
        assertNotNull(ProductImageLoader.loadBitmap(main, thumbnail, url, false));

        // A null active network makes the device look offline for the loader run below.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImageView other = new ImageView(main);
        String missing = "https://www.webshop.example/img/thumb-grey.png";
        other.setTag(missing);
        // run() is called directly, so the load happens on the test thread and can be checked
        // right after.
        new ProductImageLoader(missing, other, 0, null, main).run();
        // An uncached URL while offline must leave no cache file and no drawable.
        assertFalse(new File(new DiskCache(main).directory, String.valueOf(missing.hashCode())).exists());
        assertNull(other.getDrawable());
    }

    @Test
    public void cardMenuSharesAddsToCartFavouritesOpensBrowserAndShowsMoreLikeThis() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = CategoriesFragmentTest.loaded(main);
        Menu menu = holder(page, 0).popupMenu.getMenu(); // Solar Lantern Mini, 3001002, in Camping

        // Each menu action is followed by taking its started intent, so the checks consume the
        // intents in the same order as the actions.
        menu.performIdentifierAction(R.id.menu_Share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message, so a mismatch prints the whole share text.
        assertTrue(text, text.contains("Solar Lantern Mini") && text.contains("$16.40") && text.contains("https://m.shop.example/p/3001002"));

        menu.performIdentifierAction(R.id.menu_OpenInBrowser, 0);
        assertEquals(Uri.parse("https://m.shop.example/p/3001002"), shadowOf(main).getNextStartedActivity().getData());

        menu.performIdentifierAction(R.id.menu_AddToCart, 0);
        // The cart is keyed by SKU; one add gives quantity 1.
        assertEquals(1, PrineNexApplication.cartManager.cartItems.get(3001002).Quantity);
        Shop.await(() -> Shop.snackbarShows(main, main.getString(R.string.added_to_cart)));

        menu.performIdentifierAction(R.id.menu_Favourite, 0);
        // Favourite is tried without a signed-in user and must start the login screen for a
        // result.
        assertEquals(PrineNexLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        assertEquals("Browse Camping", menu.findItem(R.id.menu_MoreLikeThis).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_MoreLikeThis, 0);
        // Waits until the category fragment has requested category 3001 and built its pager before
        // the tab title is read.
        Shop.await(() -> main.categoryFragment.requestedCategoryId == 3001 && main.categoryFragment.viewPager != null);
        assertEquals("Camping", main.categoryFragment.pagerAdapter.getPageTitle(main.categoryFragment.viewPager.getCurrentItem()).toString());
    }

    static ProductAdapter.ProductViewHolder holder(CategoriesFragment page, int position) throws InterruptedException {
        return Shop.holder(page.recyclerView, position);
    }

    /** The price the card of Tactical Flashlight T40 (34.50 in the base currency) shows in the currency. */
    static String price(CategoriesFragment page, String currency) throws InterruptedException {
        // Changing the static currency alone does not redraw cards; notifyDataSetChanged forces
        // the rebind.
        PrineNexApplication.currency = currency;
        page.adapter.notifyDataSetChanged();
        // The condition already holds, so this wait only gives the queued rebind a turn before the
        // text is read.
        Shop.await(() -> true);
        return holder(page, 7).priceView.getText().toString();
    }
}
