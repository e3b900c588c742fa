/*
 * Robolectric tests that drive ProductDetailsActivity against the local shop server, which Shop
 * restarts from seed data before each test. Each test opens the activity for a SKU with open,
 * which idles the main looper until the pager has pages or a failure dialog shows. The page helper
 * selects a tab and waits for its fragment's view, and snackbarAction finds a snackbar's action
 * button by its message. Assertions then read fragment views, started intents, the cart manager
 * and the application's static session fields. Every helper relies on Shop.await running the main
 * looper, so background requests and the UI updates they post finish between steps.
 */
package com.prinenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrefActivity;
import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.DescriptionFragment;
import unnamed.ForumFragment2;
import unnamed.PrineNexApi;
import unnamed.ProductReviewsFragment;
import unnamed.ProductSpecsFragment;
import unnamed.RelatedProductsFragment;

/** Product details: tabs, reviews, related, forum, cart, wish list, share and the failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts from unchanged seed data with the app signed out, so the review
        // counts, wish lists and tokens asserted below come from the seed data and not from an
        // earlier test.
        Shop.fresh();
    }

    /**
     * Builds the activity with the SKU extra and runs it through create, start and resume. The
     * wait ends on either outcome, so this helper serves both products that load and SKUs that end
     * in the failure dialog, and the caller must check which one it got.
     */
    static ProductDetailsActivity open(int sku) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("SKU", sku);
        ProductDetailsActivity a = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        Shop.await(() -> a.pagerAdapter.getCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /**
     * Reads the tab labels in order; String.valueOf turns a null label into the text null instead
     * of throwing.
     */
    static List<String> tabs(ProductDetailsActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.tabLayout.getTabCount(); i++)
            out.add(String.valueOf(a.tabLayout.getTabAt(i).getText()));
        return out;
    }

    /** Selects the tab and returns its page fragment once it has a view. */
    static <T> T page(ProductDetailsActivity a, int position) throws InterruptedException {
        // Selecting is not enough on its own: the pager creates the fragment and then its view
        // later on the main looper, so the wait covers both. The unchecked cast means a wrong type
        // parameter fails only where the caller uses the result.
        a.tabLayout.getTabAt(position).select();
        Shop.await(() -> a.pagerAdapter.getFragment(position) != null && a.pagerAdapter.getFragment(position).getView() != null);
        @SuppressWarnings("unchecked") T f = (T) a.pagerAdapter.getFragment(position);
        return f;
    }

    /**
     * Waits until a snackbar shows the message, then looks up the action button by its id from the
     * root of that snackbar's view tree.
     */
    static View snackbarAction(ProductDetailsActivity a, String text) throws InterruptedException {
        View root = a.findViewById(R.id.coordinatorLayout);
        Shop.await(() -> find(root, text) != null);
        return find(root, text).getRootView().findViewById(com.google.android.material.R.id.snackbar_action);
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, so only
     * views with the snackbar text id count. Returns that view's parent, which is the snackbar
     * content layout, or null while no snackbar shows the text.
     */
    static View find(View v, String text) {
        ArrayList<View> out = new ArrayList<>();
        v.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View found : out)
            if (found.getId() == com.google.android.material.R.id.snackbar_text)
                return (View) found.getParent();
        return null;
    }

    @Test
    public void detailsShowTitleTabsAndProductHtml() throws Exception {
        // In the seed data SKU 1001002 has 25 reviews, 3 related products and 4 forum entries, and
        // the tab labels carry these counts in brackets; until a page changes it, the title shows
        // the SKU.
        ProductDetailsActivity a = open(1001002);
        assertEquals("SKU 1001002", a.getTitle().toString());
        assertEquals(List.of("Description", "Specifications", "Reviews (25)", "Related (3)", "Forum (4)"), tabs(a));
        DescriptionFragment description = page(a, 0);
        assertEquals("Tactical Flashlight T40", description.nameView.getText().toString());
        assertEquals("$34.50", description.priceView.getText().toString());
        // The description HTML reaches the WebView through loadDataWithBaseURL, so the shadow's
        // last such call holds the markup to search.
        assertTrue(shadowOf(description.descriptionView).getLastLoadDataWithBaseURL().data.contains("Ships from our warehouse"));
        ProductSpecsFragment specs = page(a, 1);
        assertTrue(shadowOf(specs.specsView).getLastLoadDataWithBaseURL().data.contains("<td>252 g</td>"));

        // Tapping the image opens it in the lightbox.
        description.imageView.performClick();
        // getNextStartedActivity removes the oldest intent not yet read, so each check consumes
        // the intent it asserts on.
        Intent lightbox = shadowOf(a).getNextStartedActivity();
        assertEquals(LightboxActivity.class.getName(), lightbox.getComponent().getClassName());
        assertEquals(List.of("https://www.webshop.example/img/blue.png"), lightbox.getStringArrayListExtra("URLs"));

        // Without reviews or related products those tabs are left out; a sold-out product says so.
        ProductDetailsActivity soldOut = open(1002002);
        // Product 1002002 has neither reviews nor related products, so three tabs remain, and here
        // the forum label carries no count.
        assertEquals(List.of("Description", "Specifications", "Forum"), tabs(soldOut));
        DescriptionFragment soldOutDescription = page(soldOut, 0);
        // The sold-out name is the formatted string resource wrapped around the product name, so
        // the check builds the expected text from the resource rather than from fixed text.
        assertEquals(soldOut.getString(R.string.card_product_name_soldout, "Red-light Headlamp H5"),
                soldOutDescription.nameView.getText().toString());
    }

    @Test
    public void reviewsShowFirstPageAndLoadTheRestOnScroll() throws Exception {
        ProductDetailsActivity a = open(1001002);
        ProductReviewsFragment reviews = page(a, 2);
        ListView list = reviews.listView;
        // The first page holds 10 of the 25 reviews. Waiting on the adapter count rather than on
        // the loading flag makes sure the rows are there before they are read.
        Shop.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        assertEquals("Tactical Flashlight T40", a.getTitle().toString());

        // Row 0 is built straight from the adapter with no convertView, so the check does not
        // depend on layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.listitem_productreview_overallrating)).getRating(), 0.01);
        assertEquals("Fine (review 8)", text(row, R.id.listitem_productreview_summary));
        assertEquals("Well made", text(row, R.id.listitem_productreview_pros));
        assertTrue(text(row, R.id.listitem_productreview_review).startsWith("Used it for 9 weeks. Handy overall."));
        assertTrue(text(row, R.id.listitem_productreview_username).matches("by ana on 12/2[123]/2024"));
        // The add-to-cart button is hidden while the reviews tab is selected.
        assertEquals(View.GONE, a.addToCartButton.getVisibility());
        // A recycled row shows nothing of the earlier review where this one has no text.
        View recycled = list.getAdapter().getView(3, list.getAdapter().getView(5, null, list), list);
        assertEquals("", text(recycled, R.id.listitem_productreview_pros));
        assertEquals("", text(recycled, R.id.listitem_productreview_cons));
        assertEquals("", text(recycled, R.id.listitem_productreview_review));
        // Tapping a review opens its page in the browser.
        list.performItemClick(row, 0, 0);
        assertEquals("https://m.shop.example/reviews/1001002/5008", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));

        // Each scroll to the last row asks for the next page, so 10 rows become 20 and then 25.
        // The page counter starts at 0, so it stands at 2 after three pages, and a fourth scroll
        // leaves it there.
        scrollToEnd(list);
        Shop.await(() -> list.getAdapter().getCount() == 20 && !reviews.loading);
        scrollToEnd(list);
        Shop.await(() -> list.getAdapter().getCount() == 25 && !reviews.loading);
        // All 25 are shown: scrolling on asks for no further page.
        scrollToEnd(list);
        Shop.await(() -> !reviews.loading);
        assertEquals(25, list.getAdapter().getCount());
        assertEquals(2, reviews.page);
    }

    @Test
    public void reviewPagesJoinTheListOnTheMainThreadAndAFailedPageIsAskedForAgain() throws Exception {
        ProductDetailsActivity a = open(1001002);
        ProductReviewsFragment reviews = page(a, 2);
        ListView list = reviews.listView;
        Shop.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // With the server stopped, the request for the second page fails, the list stays at 10
        // rows, and the next scroll asks for the same page again.
        Shop.offline();
        scrollToEnd(list);
        Shop.await(() -> !reviews.loading);
        assertEquals(10, list.getAdapter().getCount());
        // An empty edit restarts the server from unchanged seed data; the server's sessions are
        // dropped, but the app's state is kept.
        Shop.serve(data -> { });
        scrollToEnd(list);
        Shop.await(() -> list.getAdapter().getCount() == 20 && !reviews.loading);

        // A page read on its worker thread reaches the list only on the main thread.
        reviews.new ReviewPageTask(++reviews.page).execute();
        // backgroundWorkDone waits for the serial executor without idling the main looper. The
        // count therefore stays at 20 until await lets onPostExecute run, and only then reaches
        // 25.
        Shop.backgroundWorkDone();
        assertEquals(20, list.getAdapter().getCount());
        Shop.await(() -> list.getAdapter().getCount() == 25 && !reviews.loading);
    }

    @Test
    public void leavingTheScreenEndsTheRelatedGridsImageThreads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("SKU", 1001002);
        // The controller is kept so the lifecycle can later be driven through to destroy. The
        // related page is opened first so that its executor exists.
        ActivityController<ProductDetailsActivity> c = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
        Shop.await(() -> c.get().pagerAdapter.getCount() > 0);
        RelatedProductsFragment related = page(c.get(), 3);
        c.pause().stop().destroy();
        // After destroy the fragment's executor is shut down, so image loads started for the grid
        // cannot outlive the screen.
        assertTrue(related.executor.isShutdown());
    }

    /** Scrolls the list to its last row and lets it come to rest, as a finger would. */
    static void scrollToEnd(ListView list) throws InterruptedException {
        // setSelection only moves the list. The helper therefore calls the list's own scroll
        // listener the way a settled scroll would: first onScroll with the visible range, then the
        // idle state.
        list.setSelection(list.getAdapter().getCount() - 1);
        Shop.await(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
        l.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getAdapter().getCount());
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Fails with ClassCastException if the id names a view that is not a TextView, and with
     * NullPointerException if the row has no view with that id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void relatedListsTheRelatedProductsAndOpensOne() throws Exception {
        ProductDetailsActivity a = open(1001002);
        RelatedProductsFragment related = page(a, 3);
        RecyclerView grid = related.recyclerView;
        // Waits until the first card is bound, which needs both the related list loaded and the
        // grid laid out.
        Shop.await(() -> grid.findViewHolderForAdapterPosition(0) != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(2001002, related.relatedProducts.get(0).getInt("SKU"));
        View card = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("18650 Li-ion Cell 3000 mAh", text(card, R.id.listitem_product_name));
        // Tapping a card starts a new details screen for that product's SKU, not a tab change on
        // this one.
        card.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2001002, started.getIntExtra("SKU", 0));
    }

    @Test
    public void forumTabShowsTheProductForumAndBackWalksItsHistory() throws Exception {
        ProductDetailsActivity a = open(1001002);
        ForumFragment2 forum = page(a, 4);
        WebView web = forum.webView;
        // The forum tab loads the product's forum page by URL in its WebView.
        assertEquals("https://m.shop.example/forums/product/1001002", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView keeps history only as told: the forum page, then a thread opened from it.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://m.shop.example/forums/thread/7");
        // The first back press goes back in the WebView's history and leaves the activity open.
        // With only one entry left, the second back press finishes the activity.
        a.onBackPressed();
        assertEquals("https://m.shop.example/forums/product/1001002", web.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void addToCartAddsTheProductAndViewOpensTheCart() throws Exception {
        ProductDetailsActivity a = open(1001002);
        // The first tap creates the cart line for this SKU with quantity 1; cartItems is keyed by
        // SKU.
        a.addToCartButton.performClick();
        assertEquals(1, PrineNexApplication.cartManager.cartItems.get(1001002).Quantity);
        // The snackbar's action starts an intent carrying the cart URI, and that intent is reused
        // below to open the main activity.
        snackbarAction(a, a.getString(R.string.added_to_cart)).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("prinenex://cart", String.valueOf(view.getData()));

        // The menu item adds another one.
        shadowOf(a).clickMenuItem(R.id.menu_AddToCart);
        // The menu item raises the same line's quantity to 2 rather than adding a second line.
        assertEquals(2, PrineNexApplication.cartManager.cartItems.get(1001002).Quantity);

        // Opening the main activity with that intent shows the cart. It lists one line, since both
        // adds went to the same SKU.
        PrineNex main = Robolectric.buildActivity(PrineNex.class, view).setup().get();
        RecyclerView cart = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        Shop.await(() -> cart.getAdapter() != null && cart.getAdapter().getItemCount() == 1
                && cart.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Tactical Flashlight T40", text(cart.findViewHolderForAdapterPosition(0).itemView, R.id.listitem_product_name));
    }

    @Test
    public void favouriteAsksForLoginOrAddsToTheDefaultWishList() throws Exception {
        ProductDetailsActivity out = open(1001002);
        // While signed out, the favourite item opens the login screen and does not touch any wish
        // list.
        shadowOf(out).clickMenuItem(R.id.menu_Favourite);
        assertEquals(PrineNexLogin.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        // Signing in through the login screen stores the session that the activity opened next
        // uses.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        ProductDetailsActivity a = open(1003001);
        shadowOf(a).clickMenuItem(R.id.menu_Favourite);
        View view = snackbarAction(a, a.getString(R.string.added_to_your_wishlist));
        // The wish list is read back from the server through the app's API call, which confirms
        // that the server kept the product.
        JSONArray products = PrineNexApi.getWishlistProducts(a, "", 0, "").getJSONArray("Products");
        boolean found = false;
        for (int i = 0; i < products.length(); i++)
            found |= products.getJSONObject(i).getInt("SKU") == 1003001;
        assertTrue(found);
        view.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PrineNex.class.getName(), started.getComponent().getClassName());
        assertEquals("prinenex://wishlist", String.valueOf(started.getData()));
    }

    @Test
    public void shareOpenInBrowserAndPreferences() throws Exception {
        // Prices show in the chosen currency at the stored rate; yen without decimals.
        PrineNexApplication.currency = "JPY";
        // The rate stored under FX:JPY is 151.2, and 34.50 × 151.2 = 5216.4, which is shown as
        // ¥5216 with no decimals in both the share text and the price view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("FX:JPY", 151.2f).commit();
        // Registers the only activity that accepts plain-text sends, so the first share target
        // listed is that one.
        installMailApp();
        ProductDetailsActivity a = open(1001002);
        // The test waits until the activity has set shareProvider, because the share intent is
        // only reachable through it.
        Shop.await(() -> a.shareProvider != null);
        Intent share = shareIntent(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text puts the name with its colour, the converted price plus shipping, and the
        // product link on separate lines.
        assertEquals("Tactical Flashlight T40 (Colour: Olive)\n\u00a55216 + shipping\nhttps://m.shop.example/p/1001002",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("\u00a55216", ((DescriptionFragment) page(a, 0)).priceView.getText().toString());

        shadowOf(a).clickMenuItem(R.id.menu_OpenInBrowser);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://m.shop.example/p/1001002", String.valueOf(browser.getData()));
        shadowOf(a).clickMenuItem(R.id.menu_Preferences);
        assertEquals(PrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The component of the installed share target; shareIntent checks that the started share goes
     * to it.
     */
    static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Send");

    /** Installs a share target for plain text. */
    static void installMailApp() throws Exception {
        // The filter accepts ACTION_SEND with text/plain in the default category, since implicit
        // intents resolve only to activities that declare CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // The activity must be known to the package manager before an intent filter can be
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MAIL);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MAIL, filter);
    }

    /** The intent the share target gets when picked from the Share item's list. */
    static Intent shareIntent(ProductDetailsActivity a) {
        // The provider fills a temporary submenu on the activity's options menu with one item per
        // target. Performing the first item makes the provider start the share aimed at that
        // component.
        SubMenu targets = a.optionsMenu.addSubMenu("targets");
        a.shareProvider.onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(MAIL, sent.getComponent());
        return sent;
    }

    @Test
    public void unknownSkuShowsTheFailureDialog() throws Exception {
        // 9999999 is not in the seed data, so loading fails and open returns once the dialog
        // shows.
        ProductDetailsActivity a = open(9999999);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.prinenex_server_unavailable), shadowOf(dialog).getTitle().toString());
        // The positive button opens the product's web page and keeps the screen open. Idling the
        // looper runs the handling that the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.shop.example/p/9999999", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));
        assertFalse(a.isFinishing());
        // The negative button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineFailureDialogAndCancelFinish() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("SKU", 9999999);
        // The controller is built but not set up, so the network can be removed before onCreate
        // runs.
        ActivityController<ProductDetailsActivity> c = Robolectric.buildActivity(ProductDetailsActivity.class, intent);
        // A null active network makes the device look offline, so the dialog's title is the
        // offline message rather than the server-unavailable one.
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ProductDetailsActivity a = c.setup().get();
        Shop.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && a.getString(R.string.Device_Offline).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Cancelling the dialog, as back or a tap outside would, also finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void signsInInTheBackgroundAndFetchesTheSsoTicket() throws Exception {
        // The credentials are put straight into the application's statics with no token, so
        // opening any product starts a background sign-in.
        PrineNexApplication.email = Shop.ALICE;
        PrineNexApplication.password = Shop.ALICE_PASSWORD;
        open(1001002);
        // The token arrives asynchronously; the server issues 32-character tokens, and the
        // customer name is filled in with it.
        Shop.await(() -> PrineNexApplication.token != null);
        assertEquals(32, PrineNexApplication.token.length());
        assertTrue(PrineNexApplication.isLoggedIn());
        assertEquals("Alice Archer", PrineNexApplication.customerName);
    }
}
