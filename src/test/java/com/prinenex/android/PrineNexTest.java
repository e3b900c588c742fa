/*
 * Exercises the PrineNex main activity: its first start with new arrivals, the drawer built from
 * server categories, navigation from drawer items, links and extras, back handling, the account
 * popup, search reopening and Smart Lock credential results. Each test builds the activity with
 * Robolectric, sometimes with a VIEW or extras intent, and waits with Shop.await for fragments and
 * lists that fill asynchronously. The static helpers at the end are shared: header reads the
 * drawer header, content finds the fragment in content_frame, view builds VIEW intents, and
 * assertProductOpened and assertTabs check where an intent led. PrineNexLoginTest also uses
 * header.
 */
package com.prinenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.CartFragment;
import unnamed.ForumFragment;
import unnamed.HomeFragment;
import unnamed.WishListFragment;
import unnamed.StoreTabsFragment;

/** Main screen: start, drawer, sections, intents and back. */
@RunWith(RobolectricTestRunner.class)
public class PrineNexTest {
    @Before
    public void setUp() throws Exception {
        // Starts every test from the same served data and empty preferences.
        Shop.fresh();
    }

    @Test
    public void startShowsDrawerAndNewArrivalsFromTheServer() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        RecyclerView list = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        // The list fills only after the new-arrivals request returns, so the test waits for
        // adapter items before reading anything.
        Shop.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertEquals(main.getString(R.string.new_arrivals), main.getSupportActionBar().getTitle());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_cart).isVisible());
        // The category refresh stores the server's categories where the next start reads them.
        Shop.await(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("Categories", "").contains("Lighting"));

        // Adapter items exist before rows are laid out; the product name can only be read once the
        // first child view exists.
        Shop.await(() -> list.getChildCount() > 0);
        assertEquals("Solar Lantern Mini", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_product_name)).getText().toString());
        // With no session, the header shows the default welcome text and the sign-in prompt.
        assertEquals("Welcome", header(main, R.id.customer_name));
        assertEquals("Sign in here", header(main, R.id.customer_email));
        // The drawer of this start and of the next one, built from the categories the server sent.
        for (PrineNex shown : new PrineNex[] {main, Robolectric.buildActivity(PrineNex.class).setup().get()}) {
            Menu drawer = shown.navigationView.getMenu();
            assertEquals("Browse Store:", drawer.getItem(4).getTitle().toString());
            // A row and a submenu of enabled children per top-level category (id ending in 99).
            assertEquals("  Lighting", drawer.findItem(1099).getTitle().toString());
            Menu lighting = drawer.findItem(10990).getSubMenu();
            assertEquals("    \u00bb Flashlights", lighting.findItem(1001).getTitle().toString());
            // Lighting gets rows for 1001 and 1002 but none for 1003, and the second category has
            // 2001 but not 2004.
            assertTrue(lighting.findItem(1002) != null && lighting.findItem(1003) == null);
            assertTrue(drawer.findItem(2099) != null && drawer.findItem(2001) != null && drawer.findItem(2004) == null);
        }
        // The exchange-rate refresh stores the rates prices are converted with.
        Shop.await(() -> PreferenceManager.getDefaultSharedPreferences(main).getFloat("FX:GBP", 0) == 0.79f);
    }

    @Test
    public void drawerEntriesOpenTheirSectionsAndCategoryTabs() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        Menu drawer = main.navigationView.getMenu();
        // performIdentifierAction runs the drawer's selection handler as a tap would, so each call
        // swaps the fragment in content_frame.
        drawer.performIdentifierAction(R.id.nav_cart, 0);
        Shop.await(() -> content(main) instanceof CartFragment);
        drawer.performIdentifierAction(R.id.nav_forums, 0);
        // The forum check also waits for the fragment's WebView, whose last loaded URL must then
        // be FORUM_URL.
        Shop.await(() -> content(main) instanceof ForumFragment && main.forumFragment.webView != null);
        assertEquals(ForumFragment.FORUM_URL, shadowOf(main.forumFragment.webView).getLastLoadedUrl());
        drawer.performIdentifierAction(R.id.nav_wishlists, 0);
        Shop.await(() -> content(main) instanceof WishListFragment);
        drawer.performIdentifierAction(R.id.nav_home, 0);
        Shop.await(() -> content(main) instanceof HomeFragment);

        // 1099 is the Lighting row built from the server categories; choosing it opens the
        // category tabs with one page per child.
        drawer.performIdentifierAction(1099, 0);
        Shop.await(() -> content(main) instanceof StoreTabsFragment && main.categoryFragment.viewPager != null);
        StoreTabsFragment tabs = main.categoryFragment;
        assertEquals("Flashlights", tabs.pagerAdapter.getPageTitle(0).toString());
        assertEquals("Headlamps", tabs.pagerAdapter.getPageTitle(1).toString());
        // Two pages, matching the two children listed under Lighting in the drawer.
        assertEquals(2, tabs.pagerAdapter.getCount());
        assertEquals("Lighting", main.getTitle().toString());
        // A child of the category on screen only moves the pager.
        drawer.performIdentifierAction(1002, 0);
        Shop.await(() -> true);
        // assertSame proves no new fragment was made; only the pager moved, to page 1 (Headlamps).
        assertSame(tabs, content(main));
        assertEquals(1, tabs.viewPager.getCurrentItem());
    }

    @Test
    public void linksOpenProductDetailsAndSections() throws Exception {
        // The leading digits of the path segment become the SKU extra, and the name after the dash
        // is ignored.
        Activity details = Robolectric.buildActivity(PrineNex.class, view("https://www.shop.example/product/1234567-some-name/")).setup().get();
        assertProductOpened(details, 1234567);

        // With the prinenex scheme, the host names the section to open.
        PrineNex cart = Robolectric.buildActivity(PrineNex.class, view("prinenex://cart")).setup().get();
        Shop.await(() -> content(cart) instanceof CartFragment);
    }

    @Test
    public void linkAndExtraRoutingRules() throws Exception {
        // One controller is reused, so each newIntent goes to the running activity rather than to
        // a fresh start.
        ActivityController<PrineNex> controller = Robolectric.buildActivity(PrineNex.class).setup();
        PrineNex main = controller.get();
        controller.newIntent(view("https://www.shop.example/products/1001002-tactical-flashlight/"));
        assertProductOpened(main, 1001002);
        controller.newIntent(view("https://m.shop.example/p/3001001"));
        assertProductOpened(main, 3001001);
        // A non-numeric id after /p/ opens nothing, so no activity is started.
        controller.newIntent(view("https://m.shop.example/p/lamp"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The same Store event opens a product for 2001003 but opens category tabs for 1002
        // further down.
        controller.newIntent(new Intent().putExtra("Event", "Store").putExtra("ID", "2001003"));
        assertProductOpened(main, 2001003);

        // Each call gives the requested id, the category the tabs show and the page selected.
        // Subcategory 2002 shows parent 2099 on page 1. A non-numeric ID leaves both at -1 on page
        // 0. 4242 is shown as itself on page 0.
        assertTabs(controller, view("https://www.shop.example/category/2002"), 2002, 2099, 1);
        assertTabs(controller, view("https://m.shop.example/c/3002-tools"), 3002, 3099, 1);
        assertTabs(controller, new Intent().putExtra("Event", "Store").putExtra("ID", "1002"), 1002, 1099, 1);
        assertTabs(controller, new Intent().putExtra("Event", "Store").putExtra("ID", "new"), -1, -1, 0);
        assertTabs(controller, view("https://www.shop.example/category/4242/"), 4242, 4242, 0);

        controller.newIntent(view("prinenex://wishlist"));
        Shop.await(() -> content(main) instanceof WishListFragment);
        // The upper-case host still opens the forum, so section names are matched without regard
        // to case.
        controller.newIntent(view("prinenex://FORUMS"));
        Shop.await(() -> content(main) instanceof ForumFragment);
        // An unrecognised section name falls back to the home fragment.
        controller.newIntent(view("prinenex://tns"));
        Shop.await(() -> content(main) instanceof HomeFragment);
    }

    @Test
    public void backClosesDrawerAndSearchThenAsksBeforeExit() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        // The search item comes from the category fragment's options menu, which appears only
        // after that fragment is created.
        Shop.await(() -> main.categoryFragment != null && main.categoryFragment.searchMenuItem != null);
        main.drawerLayout.openDrawer(main.navigationView, false);
        main.onBackPressed();
        for (int frame = 0; frame < 3; frame++) { // the drawer slides shut over drawn frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // computeScroll is called by hand to step the drawer's closing animation, which the
            // test would not otherwise advance.
            main.drawerLayout.computeScroll();
        }
        assertFalse(main.drawerLayout.isDrawerOpen(main.navigationView));

        // Back handles only the first thing that applies: an open drawer, then an expanded search,
        // then the exit prompt.
        main.categoryFragment.searchMenuItem.expandActionView();
        main.onBackPressed();
        assertFalse(main.categoryFragment.searchMenuItem.isActionViewExpanded());

        // With nothing left open, the first press only arms the exit and shows the prompt; the
        // second press finishes.
        main.onBackPressed();
        Shop.await(() -> Shop.snackbarShows(main, "Tap back again to exit"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWalksTheForumHistoryFirst() throws Exception {
        PrineNex forum = Robolectric.buildActivity(PrineNex.class, view("prinenex://forums")).setup().get();
        Shop.await(() -> forum.forumFragment != null && forum.forumFragment.webView != null);
        // Two history entries give the WebView a page to go back to, so back goes to it instead of
        // arming the exit.
        shadowOf(forum.forumFragment.webView).pushEntryToHistory(ForumFragment.FORUM_URL);
        shadowOf(forum.forumFragment.webView).pushEntryToHistory("https://m.shop.example/forums/thread/1");
        forum.onBackPressed();
        assertEquals(1, shadowOf(forum.forumFragment.webView).getGoBackInvocations());
        // exitPending stays false because the forum used the press, so the next back press would
        // not exit.
        assertFalse(forum.exitPending);
    }

    @Test
    public void accountPopupSignsInAndOutAndOpensAccountAndSettings() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        // The handle in the drawer header opens the account popup, and while signed out its Sign
        // out item is hidden.
        main.navigationView.getHeaderView(0).findViewById(R.id.nav_menu_handle).performClick();
        assertFalse(main.accountMenu.getMenu().findItem(R.id.menu_SignOut).isVisible());
        main.accountMenu.getMenu().performIdentifierAction(R.id.menu_SignIn, 0);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        // Signs in through Shop directly, then delivers RESULT_OK for the login intent that was
        // started, so the activity refreshes its header as if the form had returned.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("Alice Archer", header(main, R.id.customer_name));
        assertEquals(Shop.ALICE, header(main, R.id.customer_email));

        main.accountMenu.getMenu().performIdentifierAction(R.id.menu_MyAccount, 0);
        // My account opens a VIEW intent for the account page, and Preferences starts
        // PrefActivity.
        assertEquals(Uri.parse("https://m.store.example/account"), shadowOf(main).getNextStartedActivity().getData());
        main.accountMenu.getMenu().performIdentifierAction(R.id.menu_Preferences, 0);
        assertEquals(PrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Sign out takes effect at once: the session is removed, the header goes back to the
        // defaults and Sign in shows again.
        main.accountMenu.getMenu().performIdentifierAction(R.id.menu_SignOut, 0);
        assertEquals("Welcome", header(main, R.id.customer_name));
        assertFalse(PrineNexApplication.isLoggedIn());
        assertNull(main.getSharedPreferences("Auth", 0).getString("Session", null));
        assertTrue(main.accountMenu.getMenu().findItem(R.id.menu_SignIn).isVisible());
    }

    @Test
    public void toolbarTapReopensSearchWithTheLastKeywords() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        Shop.await(() -> main.categoryFragment != null && main.categoryFragment.searchMenuItem != null);
        StoreTabsFragment tabs = main.categoryFragment;
        // Submits "lantern", then collapses the search and clears its text, so only keywords the
        // app kept can bring the word back.
        tabs.searchMenuItem.expandActionView();
        ((SearchView) tabs.searchMenuItem.getActionView()).setQuery("lantern", true);
        tabs.searchMenuItem.collapseActionView();
        ((SearchView) tabs.searchMenuItem.getActionView()).setQuery("", false);

        // A tap on the toolbar expands search again and refills the last submitted keywords.
        main.toolbar.performClick();
        assertTrue(tabs.searchMenuItem.isActionViewExpanded());
        assertEquals("lantern", ((SearchView) tabs.searchMenuItem.getActionView()).getQuery().toString());
    }

    @Test
    public void smartLockCredentialFillsEmailAndPassword() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        Credential google = new Credential.Builder("g@example.com").setAccountType("https://accounts.google.com").build();
        // A credential with an account type and no password must not be taken as the email.
        main.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, google));
        assertFalse("g@example.com".equals(PrineNexApplication.email));
        Credential password = new Credential.Builder("carol@example.com").setPassword("carol-pass3").build();
        // A credential with a password fills both the email and the password in
        // PrineNexApplication.
        main.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, password));
        assertEquals("carol@example.com", PrineNexApplication.email);
        assertEquals("carol-pass3", PrineNexApplication.password);
        // A cancelled result gives a toast instead of filling anything.
        main.onActivityResult(500, Activity.RESULT_CANCELED, null);
        assertEquals("Credential Read Failed", ShadowToast.getTextOfLatestToast());
    }

    static String header(PrineNex main, int id) {
        // Reads a text view from the first drawer header, where the signed-in customer's name and
        // email are shown.
        return ((TextView) main.navigationView.getHeaderView(0).findViewById(id)).getText().toString();
    }

    static Fragment content(PrineNex main) {
        // Returns the fragment now in content_frame, which drawer items and links replace.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    static void assertProductOpened(Activity from, int sku) {
        // Takes the next started activity from the queue, so successive calls check successive
        // starts in order.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(sku, started.getIntExtra("SKU", 0));
    }

    static void assertTabs(ActivityController<PrineNex> controller, Intent intent, int requested, int shown, int page) throws InterruptedException {
        PrineNex main = controller.get();
        // Sends the intent to the running activity and waits until the category fragment fills
        // content_frame with its pager built. It then checks the shown category, the requested
        // category and the page.
        controller.newIntent(intent);
        Shop.await(() -> content(main) == main.categoryFragment && main.categoryFragment.viewPager != null);
        assertEquals(shown, main.categoryFragment.categoryId);
        assertEquals(requested, main.categoryFragment.requestedCategoryId);
        assertEquals(page, main.categoryFragment.viewPager.getCurrentItem());
    }
}
