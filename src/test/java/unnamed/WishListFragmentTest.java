package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The wish-list screen: names, products, favourite, multi-select, remove, move, copy, new list. */
@RunWith(RobolectricTestRunner.class)
public class WishListFragmentTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    /** The SKUs of a wish list (first page) as the server holds them. */
    static List<Integer> serverList(String name) {
        try {
            // Reads page 0 straight from the API with no search text, so the server's state is
            // checked apart from what the fragment shows.
            JSONArray products = PrineNexApi.getWishlistProducts(null, name, 0, "").getJSONArray("Products");
            List<Integer> skus = new ArrayList<>();
            for (int i = 0; i < products.length(); i++)
                skus.add(products.getJSONObject(i).getInt("SKU"));
            return skus;
        } catch (JSONException e) {
            // JSON errors become assertion failures, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    static List<Integer> shown(WishListFragment f) {
        List<Integer> skus = new ArrayList<>();
        // optInt gives 0 for a product without a SKU, which would show up as a mismatch.
        for (JSONObject p : f.products)
            skus.add(p.optInt("SKU"));
        return skus;
    }

    static View card(WishListFragment f, int position) throws InterruptedException {
        return Shop.holder(f.recyclerView, position).itemView;
    }

    static View find(View root, String text) {
        // Matches only a visible TextView whose whole text equals the given string.
        return find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Depth-first search that tests the root before its children and returns the first match, or
     * null.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Signs in as Alice and opens her wish list "Gifts" (2002001, 3002001, 3002002). */
    static WishListFragment openGifts() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        WishListFragment f = CartFragmentTest.open("wishlist").wishListFragment;
        // The default list, with its 2 products, loads first.
        Shop.await(() -> f.products.size() == 2);
        // Navigation item 1 is "Gifts" among "", "Gifts" and "- New Wish List -".
        f.actionBar.setSelectedNavigationItem(1);
        // Also waits for loading to end and 3 products, because the default list's 2 products can
        // still be showing just after the switch.
        Shop.await(() -> "Gifts".equals(f.wishListName) && !f.loading && f.products.size() == 3);
        return f;
    }

    /** Long-presses the first card, taps the others and clicks the action-mode item. */
    static void select(WishListFragment f, int count, int menuId) throws Exception {
        card(f, 0).performLongClick();
        for (int i = 1; i < count; i++)
            card(f, i).performClick();
        // Calling the callback directly skips the action-mode menu UI but still runs the item's
        // action.
        f.productAdapter.actionModeCallback.onActionItemClicked(f.actionMode, f.actionMode.getMenu().findItem(menuId));
    }

    @Test
    public void signedOutItAsksForLoginThenLoads() throws Exception {
        PrineNex main = CartFragmentTest.open("wishlist");
        // The login is started for a result, so its intent comes from
        // getNextStartedActivityForResult.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        Shop.await(() -> main.wishListFragment.products.size() == 2);
        // Alice's default list holds 1001001 and 3001001.
        assertEquals(Arrays.asList(1001001, 3001001), shown(main.wishListFragment));
    }

    @Test
    public void listNamesFromTheServerAndPickingOneShowsItsProducts() throws Exception {
        WishListFragment f = openGifts();
        // The list-name spinner is found anywhere inside the toolbar.
        Spinner names = (Spinner) find(f.activity.findViewById(R.id.toolbar), v -> v instanceof Spinner);
        assertEquals(f.wishListNamesAdapter, names.getAdapter());
        assertEquals(Arrays.asList("", "Gifts", "- New Wish List -"), f.wishListNamesAdapter.items);
        // The default list's empty name is shown as "My Wish List".
        assertEquals("My Wish List", ((TextView) names.getAdapter().getView(0, null, names)).getText().toString());
        assertEquals(1, names.getSelectedItemPosition());
        f.actionBar.setSelectedNavigationItem(2); // "- New Wish List -" only re-selects the list shown
        Shop.await(() -> names.getSelectedItemPosition() == 1);
        assertEquals("Gifts", f.wishListName);
        assertEquals(serverList("Gifts"), shown(f));
        // The title is the list's product count in parentheses.
        assertEquals("(3)", f.activity.getTitle().toString());
    }

    @Test
    public void aLongListLoadsPageByPageEachProductOnce() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // Adds 12 SKUs to the default list's 2, 14 in all; the first page holds 10.
        int[] more = {1001002, 1001003, 1002001, 1003001, 2001001, 2001002, 2002001, 2002002, 2003001, 2003002, 3001002, 3001003};
        assertTrue(PrineNexApi.batchUpdateWishlistProducts(null, "", more, true));
        WishListFragment f = CartFragmentTest.open("wishlist").wishListFragment;
        Shop.await(() -> f.products.size() == 10);
        assertEquals("(14)", f.activity.getTitle().toString());
        // Scrolling to the last loaded position, 9, makes the fragment fetch the next page.
        f.recyclerView.scrollToPosition(9);
        Shop.await(() -> !f.loading && f.products.size() > 10);
        assertEquals(14, f.products.size());
        // A set of 14 distinct SKUs proves no product was loaded twice.
        assertEquals(14, new HashSet<>(shown(f)).size());
    }

    @Test
    public void favouriteFromACardAddsToTheDefaultListAndViewOpensIt() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        RecyclerView list = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        Shop.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        ProductAdapter.ProductViewHolder card = (ProductAdapter.ProductViewHolder) list.findViewHolderForAdapterPosition(0);
        // The SKU is taken from the adapter's product data for card 0, the card whose menu is
        // used.
        int sku = ((ProductAdapter) list.getAdapter()).products.get(0).getInt("SKU");
        card.popupMenu.getMenu().performIdentifierAction(R.id.menu_Favourite, 0);
        // Waits for the confirmation text anywhere in the window, then checks that the server's
        // default list holds the SKU.
        Shop.await(() -> find(main.getWindow().getDecorView(), main.getString(R.string.added_to_your_wishlist)) != null);
        assertTrue(serverList("").contains(sku));

        // The View action next to the confirmation opens the wish-list screen.
        find(main.getWindow().getDecorView(), main.getString(R.string.View)).performClick();
        Shop.await(() -> main.wishListFragment != null && main.wishListFragment.isVisible()
                && !main.wishListFragment.loading && shown(main.wishListFragment).contains(sku));
    }

    @Test
    public void longPressStartsMultiSelect() throws Exception {
        WishListFragment f = openGifts();
        card(f, 0).performLongClick();
        assertEquals("Edit Wish List", f.actionMode.getTitle().toString());
        // The subtitle counts the selection, in singular for one item.
        assertEquals("1 item selected", f.actionMode.getSubtitle().toString());
        card(f, 2).performClick();
        assertEquals("2 items selected", f.actionMode.getSubtitle().toString());
    }

    @Test
    public void removeSelectedDropsThemHereAndOnTheServer() throws Exception {
        WishListFragment f = openGifts();
        // The third card is not selected by select(f, 2, ...), so it is the only one that stays.
        int kept = shown(f).get(2);
        select(f, 2, R.id.menu_remove);
        Shop.await(() -> f.products.size() == 1);
        assertEquals(Arrays.asList(kept), shown(f));
        assertEquals(1, f.pageState.value);
        assertEquals(Arrays.asList(kept), serverList("Gifts"));
    }

    @Test
    public void moveToAnotherListChangesBothListsOnTheServer() throws Exception {
        WishListFragment f = openGifts();
        List<Integer> moved = shown(f).subList(0, 2);
        select(f, 2, R.id.menu_move);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Move to...", shadowOf(picker).getTitle().toString());
        // The current list is marked "*current*" and the default list's empty name shows as "My
        // Wish List".
        assertArrayEquals(new CharSequence[] {"My Wish List", "Gifts *current*", "- New Wish List -"}, shadowOf(picker).getItems());
        // Item 0 is the default list.
        shadowOf(picker).clickOnItem(0);
        Shop.await(() -> f.products.size() == 1);
        assertEquals(1, serverList("Gifts").size());
        assertTrue(serverList("").containsAll(moved));
    }

    @Test
    public void copyKeepsTheItemsAndTheCurrentListIsNoTarget() throws Exception {
        WishListFragment f = openGifts();
        int copied = shown(f).get(0);
        select(f, 1, R.id.menu_copy);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Copy to...", shadowOf(picker).getTitle().toString());
        // Choosing the current list must copy nothing; a second copy then goes to the default
        // list.
        shadowOf(picker).clickOnItem(1); // "Gifts *current*"
        select(f, 1, R.id.menu_copy);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Shop.await(() -> serverList("").contains(copied));
        assertEquals(3, serverList("Gifts").size());
        // Copying leaves Gifts with all 3 products, both on the server and on screen.
        assertEquals(3, f.products.size());
    }

    @Test
    public void newWishListTakesTheMovedItemsAndJoinsTheNames() throws Exception {
        WishListFragment f = openGifts();
        List<Integer> moved = new ArrayList<>(shown(f).subList(0, 2));
        select(f, 2, R.id.menu_move);
        // Item 2 opens a dialog for the new list's name instead of moving at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "- New Wish List -"
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Later");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shop.await(() -> f.products.size() == 1);
        assertEquals(shown(f), serverList("Gifts"));
        assertEquals(new HashSet<>(moved), new HashSet<>(serverList("Later")));
        // The new name is inserted before the "- New Wish List -" entry.
        assertEquals(Arrays.asList("", "Gifts", "Later", "- New Wish List -"), f.wishListNamesAdapter.items);

        // Index 2 is now "Later".
        f.actionBar.setSelectedNavigationItem(2);
        Shop.await(() -> "Later".equals(f.wishListName) && !f.loading && f.products.size() == 2);
        assertEquals(new HashSet<>(moved), new HashSet<>(shown(f)));
    }

    @Test
    public void leavingTheWishListsEndsTheirImageThreads() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        ActivityController<PrineNex> c = Robolectric.buildActivity(PrineNex.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("prinenex://wishlist"))).setup();
        WishListFragment f = c.get().wishListFragment;
        Shop.await(() -> f.products.size() == 2);
        // Running the activity through pause, stop and destroy must shut down the fragment's
        // executor.
        c.pause().stop().destroy();
        assertTrue(f.executor.isShutdown());
    }
}
