package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The cart screen: lines from the server, paging, quantity, remove, sync and checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    static PrineNex open(String host) {
        // setup() takes the activity through create, start and resume, so the cart fragment has
        // begun loading by the time the instance is returned.
        return Robolectric.buildActivity(PrineNex.class, new Intent(Intent.ACTION_VIEW, Uri.parse("prinenex://" + host))).setup().get();
    }

    /** The signed-in customer's cart as the server holds it. */
    static Map<Integer, Integer> serverCart() {
        try {
            // The reply holds two parallel arrays, SKU and Quantity, and entry i of one belongs to
            // entry i of the other.
            JSONObject d = PrineNexApi.getShoppingCart(null);
            JSONArray skus = d.getJSONArray("SKU"), qty = d.getJSONArray("Quantity");
            Map<Integer, Integer> cart = new HashMap<>();
            // Both arrays are read with the same index, so they are assumed to be the same length;
            // if a SKU appeared twice, put would keep the later quantity.
            for (int i = 0; i < skus.length(); i++)
                cart.put(skus.getInt(i), qty.getInt(i));
            return cart;
        } catch (org.json.JSONException e) {
            // Wrapping JSONException lets this method declare no checked exception, so it can be
            // called inside the Shop.await lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * Collecting into a set drops order and duplicates, so comparing it with cartItems.keySet()
     * checks membership only; the tests check the row count separately.
     */
    static Set<Integer> shownSkus(CartFragment f) throws Exception {
        Set<Integer> skus = new HashSet<>();
        for (JSONObject p : f.products)
            skus.add(p.getInt("SKU"));
        return skus;
    }

    /**
     * The index in f.products is used as the adapter position for Shop.holder, so this relies on
     * the rows being in the same order as products. It fails the test if the SKU is not on screen.
     */
    static ProductAdapter.ProductViewHolder holderFor(CartFragment f, int sku) throws Exception {
        for (int i = 0; i < f.products.size(); i++)
            if (f.products.get(i).getInt("SKU") == sku)
                return Shop.holder(f.recyclerView, i);
        throw new AssertionError("not shown: " + sku);
    }

    @Test
    public void cartShowsEachProductOnceTenAtATimeAndAnEmptyText() throws Exception {
        // With nothing added, the first open must show the empty view with the cart_is_empty text.
        PrineNex empty = open("cart");
        Shop.await(() -> empty.cartFragment.emptyView.isShown());
        assertNotNull(WishListFragmentTest.find(empty.cartFragment.getView(), empty.getString(R.string.cart_is_empty)));

        // There are fifteen distinct SKUs at quantity 1 each. A page holds ten, so the first load
        // shows 10, and reaching row 9 (the last loaded row) fetches the remaining 5, for 10 + 5 =
        // 15.
        int[] skus = {1001001, 1001002, 1001003, 1002001, 1002002, 1003001, 2001001, 2001002, 2001003, 2002001,
                2002002, 2003001, 2003002, 3001001, 3001002};
        for (int sku : skus)
            PrineNexApplication.cartManager.addItem(sku, 1, null);
        CartFragment f = open("cart").cartFragment;
        Shop.await(() -> f.products.size() == 10);
        assertFalse(f.emptyView.isShown());
        f.recyclerView.scrollToPosition(9);
        // The test waits for loading to finish as well as for the count to pass 10, then requires
        // exactly 15, so a page appended twice would fail.
        Shop.await(() -> !f.loading && f.products.size() > 10);
        assertEquals(15, f.products.size());
        assertEquals(PrineNexApplication.cartManager.cartItems.keySet(), shownSkus(f));
    }

    @Test
    public void cartReloadPagesFromTheStartAndPagesJoinTheListOnTheMainThread() throws Exception {
        for (int sku : new int[] {1001001, 1001002, 1001003, 1002001, 1002002, 1003001, 2001001, 2001002, 2001003, 2002001,
                2002002, 2003001, 2003002, 3001001, 3001002})
            PrineNexApplication.cartManager.addItem(sku, 1, null);
        CartFragment f = open("cart").cartFragment;
        Shop.await(() -> f.products.size() == 10);
        f.recyclerView.scrollToPosition(9);
        Shop.await(() -> !f.loading && f.products.size() == 15);

        // After a reload from page 0, as a sync makes, scrolling asks for the second page again.
        f.loadCartPage(0);
        // The count drops back to 10, which shows that page 0 replaces the list rather than adding
        // to it.
        Shop.await(() -> !f.loading && f.products.size() == 10);
        // Scrolling away and back makes the list reach its last loaded row again, which should ask
        // for the second page once more.
        f.recyclerView.scrollToPosition(0);
        f.recyclerView.scrollToPosition(9);
        Shop.await(() -> !f.loading && f.products.size() == 15);
        assertEquals(PrineNexApplication.cartManager.cartItems.keySet(), shownSkus(f));

        // A page read on its worker thread reaches the list only on the main thread.
        f.loadCartPage(0);
        Shop.await(() -> !f.loading && f.products.size() == 10);
        // After the worker has finished, the list still has 10 rows; the 15 appear only once the
        // main looper runs inside Shop.await.
        f.loadCartPage(1);
        Shop.backgroundWorkDone();
        assertEquals(10, f.products.size());
        Shop.await(() -> f.products.size() == 15);
    }

    @Test
    public void openingTheCartSignedInMergesTheServerCart() throws Exception {
        // The signed-in server cart holds 1001003 x2 and 2001001 x1; adding 3001001 locally means
        // the merged cart must show all three.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNexApplication.cartManager.addItem(3001001, 1, null);
        CartFragment f = open("cart").cartFragment;
        Shop.await(() -> f.products.size() == 3);
        // 1001003 was only on the server, so its local quantity comes from there.
        assertEquals(2, PrineNexApplication.cartManager.cartItems.get(1001003).Quantity);
        assertEquals(new HashSet<>(Arrays.asList(1001003, 2001001, 3001001)), shownSkus(f));
        // A new CartManager reads the stored cart, which proves that the merge was saved, not just
        // held in memory.
        assertEquals(3, new CartManager(f.activity).getItemCount());
    }

    @Test
    public void quantityPickerSavesShowsCartUpdatedAndSyncs() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = open("cart");
        CartFragment f = main.cartFragment;
        Shop.await(() -> f.products.size() == 2);
        ProductAdapter.ProductViewHolder h = holderFor(f, 2001001);
        assertEquals(1, h.quantityPicker.getValue());
        // The private setValueInternal is called with notify set to true, so the picker's change
        // listener fires as it would for a user's scroll; a plain setValue call does not notify.
        ReflectionHelpers.callInstanceMethod(h.quantityPicker, "setValueInternal",
                ClassParameter.from(int.class, 4), ClassParameter.from(boolean.class, true));
        Shop.await(() -> WishListFragmentTest.find(main.getWindow().getDecorView(), "Cart updated") != null);
        // Reloading through a new CartManager checks that quantity 4 was saved, and the await
        // below checks that it also reached the server.
        assertEquals(4, new CartManager(main).cartItems.get(2001001).Quantity);
        Shop.await(() -> Integer.valueOf(4).equals(serverCart().get(2001001)));
    }

    @Test
    public void deleteIconAsksThenRemovesSavesAndSyncs() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = open("cart");
        CartFragment f = main.cartFragment;
        Shop.await(() -> f.products.size() == 2);
        // The card menu asks the same question; Cancel keeps the line.
        holderFor(f, 1001003).popupMenu.getMenu().performIdentifierAction(R.id.menu_RemoveFormCart, 0);
        // The card menu opens the same confirmation dialog; pressing the negative button must
        // leave both the screen and the manager unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, f.products.size());
        assertEquals(2, PrineNexApplication.cartManager.getItemCount());

        holderFor(f, 1001003).deleteView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.remove_from_card_question), shadowOf(dialog).getTitle().toString());
        // Only the positive button removes the line; the removed_from_cart text, the saved store
        // and the server cart are then all checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shop.await(() -> WishListFragmentTest.find(main.getWindow().getDecorView(), main.getString(R.string.removed_from_cart)) != null);
        assertEquals(Collections.singleton(2001001), shownSkus(f));
        assertEquals(Collections.singleton(2001001), new CartManager(main).cartItems.keySet());
        Shop.await(() -> !serverCart().containsKey(1001003));
        // After the removal has synced, exactly one line remains on the server.
        assertEquals(Collections.singleton(2001001), serverCart().keySet());
    }

    @Test
    public void checkoutAsksForLoginThenShowsTheCheckoutPageWithLinksAndBack() throws Exception {
        PrineNexApplication.cartManager.addItem(1001001, 2, null);
        PrineNex main = open("cart");
        CartFragment f = main.cartFragment;
        Shop.await(() -> f.products.size() == 1);
        // While signed out, Checkout starts the login screen for a result instead of loading the
        // page.
        f.checkoutButton.performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        // Clearing the recorded starts means later getNextStartedActivity calls see only
        // activities started after this point.
        shadowOf(main).clearNextStartedActivities();
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // Signing in first and then delivering RESULT_OK for the login intent is what makes the
        // fragment go on to load checkout in its WebView.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        Shop.await(() -> f.webView.isShown());

        String session = PrineNexApplication.session;
        ShadowWebView web = shadowOf(f.webView);
        // The session goes in the SSO cookie only, never in the URL.
        assertEquals("https://m.shop.example/Checkout/Cart?i=1001001%3D2", web.getLastLoadedUrl());
        assertEquals("true", web.getLastAdditionalHttpHeaders().get("x-ftapp"));
        assertEquals("XMLHttpRequest", web.getLastAdditionalHttpHeaders().get("x-requested-with"));
        assertTrue(CookieManager.getInstance().getCookie("https://m.shop.example").contains("SSO=" + session));
        // The checkout button hides while the page is showing.
        assertFalse(f.checkoutButton.isShown());

        WebViewClient client = web.getWebViewClient();
        // A product link on the shop's own host is handled by the app: it returns true and opens
        // ProductDetailsActivity with the SKU taken from the path.
        assertTrue(client.shouldOverrideUrlLoading(f.webView, "https://m.shop.example/p/1001002"));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1001002, details.getIntExtra("SKU", 0));
        // A link to another web host loads in the same WebView and starts no activity.
        client.shouldOverrideUrlLoading(f.webView, "https://www.paypal.com/pay?x=1");
        assertEquals("https://www.paypal.com/pay?x=1", web.getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A link without a host goes to the app for it; with no such app the page stays.
        assertTrue(client.shouldOverrideUrlLoading(f.webView, "mailto:help@shop.example"));
        assertEquals("mailto:help@shop.example", shadowOf(main).getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric starts only intents that some activity resolves,
        // so the tel: link finds no app; the client still returns true and the page stays put.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(f.webView, "tel:5550100"));
        shadowOf(main.getApplication()).checkActivities(false);
        assertEquals("https://www.paypal.com/pay?x=1", web.getLastLoadedUrl());

        // Back first closes the checkout page and brings the button back, and it does not count
        // toward exiting, so exitPending stays false.
        main.onBackPressed();
        assertFalse(f.webView.isShown());
        assertTrue(f.checkoutButton.isShown());
        assertFalse(main.exitPending);
        assertEquals(main.getString(R.string.checkout), f.optionsMenu.findItem(R.id.menu_Checkout).getTitle().toString());
        // The Checkout menu item opens the checkout too; while it shows, the item goes to the browser.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_Checkout));
        assertTrue(f.webView.isShown());
        // A second click while the page shows sends the current page URL to the browser instead of
        // reloading it.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_Checkout));
        assertEquals(web.getLastLoadedUrl(), shadowOf(main).getNextStartedActivity().getDataString());

        // A category link on the shop's host opens the category fragment, with CategoryID taken
        // from the path.
        client.shouldOverrideUrlLoading(f.webView, "https://m.shop.example/c/1001");
        Shop.await(() -> main.categoryFragment != null && main.categoryFragment.isVisible());
        assertEquals(1001, main.categoryFragment.getArguments().getInt("CategoryID"));
    }

    @Test
    public void checkoutAndCartInTheBrowser() throws Exception {
        PrineNexApplication.cartManager.addItem(1001001, 2, null);
        PrineNex main = open("cart");
        Shop.await(() -> main.cartFragment.products.size() == 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_CheckoutInBrowser));
        // Checkout in the browser gets the same cart-encoded checkout URL as the WebView, while
        // Open in browser gets the shopping-cart page with the same query.
        assertEquals("https://m.shop.example/Checkout/Cart?i=1001001%3D2", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_OpenInBrowser));
        assertEquals("https://m.shop.example/ShoppingCart?i=1001001%3D2", shadowOf(main).getNextStartedActivity().getDataString());

        // Signed in, the browser gets the same URLs: the session token stays out of its history.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_CheckoutInBrowser));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://m.shop.example/Checkout/Cart?i=1001001%3D2", browser.getDataString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_OpenInBrowser));
        assertEquals("https://m.shop.example/ShoppingCart?i=1001001%3D2", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
