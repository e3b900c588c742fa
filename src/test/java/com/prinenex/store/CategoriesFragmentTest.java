/*
 * Tests CategoriesFragment, the page inside the main screen's category tabs, against served
 * products: paging on scroll, stale and failed pages, the empty view, the subcategory spinner,
 * sorting and search. Every test gets the page through loaded, which waits for the first page, and
 * page, which takes the pager adapter's primary fragment. A page rebuilt after a search or sort is
 * therefore picked up afresh. name reads a card by position, and row flattens a spinner entry to
 * name|heading|count for comparison.
 */
package com.prinenex.store;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Store browsing: category pages, paging, filter, sort and search. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    @Test
    public void newArrivalsLoadOnScrollUntilEveryProductIsShown() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = loaded(main);
        // The first page holds 10 products while the adapter already counts all 18 rows, so row 17
        // can be scrolled to before its product is loaded.
        assertEquals(10, page.products.size());
        assertEquals(18, page.adapter.getItemCount());

        // Scrolling to the last row asks for the next page, and the wait ends once all 18 products
        // have arrived.
        page.recyclerView.scrollToPosition(17);
        Shop.await(() -> page.products.size() == 18 && !page.loading);
        // Scrolling away and back must not fetch another page: the SKU set shows 18 distinct
        // products and currentPageIndex stays 1.
        page.recyclerView.scrollToPosition(0);
        page.recyclerView.scrollToPosition(17);
        Shop.await(() -> !page.loading);
        TreeSet<Integer> skus = new TreeSet<>();
        for (JSONObject p : page.products) {
            skus.add(p.getInt("SKU"));
        }
        assertEquals(18, skus.size());
        assertEquals(18, page.products.size());
        assertEquals(1, page.currentPageIndex);
        assertEquals("CR123A Lithium Cell (Discontinued)", name(page, 17));
    }

    @Test
    public void aPageForAnEarlierFilterIsDroppedAndAFailedPageIsAskedForAgain() throws Exception {
        // The next page is on its way when a subcategory is picked: only the new choice's products show.
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = loaded(main);
        // Incrementing currentPageIndex here does what a scroll would, so the request in flight is
        // for the second page.
        page.loadPage(page.categoryId, ++page.currentPageIndex, page.searchKeywords, page.filters);
        // Position 2 is Headlamps, as the spinner rows in the filter test show.
        page.subcategorySpinner.getOnItemSelectedListener().onItemSelected(page.subcategorySpinner, null, 2, 2);
        Shop.await(() -> !page.loading);
        assertEquals(2, page.products.size());
        assertEquals("Red-light Headlamp H5 (Sold out)", name(page, 0));

        PrineNex again = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment next = loaded(again);
        // While offline, the page requested by the scroll to row 9 fails with a snackbar and the
        // first 10 products stay.
        Shop.offline();
        next.recyclerView.scrollToPosition(9);
        Shop.await(() -> Shop.snackbarShows(again, again.getString(R.string.network_error)) && !next.loading);
        assertEquals(10, next.products.size());
        // Serves the unchanged data again; scrolling back and forth must ask for the failed page
        // again and reach 18 distinct products.
        Shop.serve(data -> { });
        next.recyclerView.scrollToPosition(0);
        next.recyclerView.scrollToPosition(17);
        Shop.await(() -> next.products.size() == 18 && !next.loading);
        TreeSet<Integer> skus = new TreeSet<>();
        for (JSONObject p : next.products) {
            skus.add(p.getInt("SKU"));
        }
        assertEquals(18, skus.size());
    }

    @Test
    public void emptyResultsShowTheEmptyTextAndServerFailureASnackbar() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        loaded(main);
        // A search with no matches still counts as loaded because the empty view is visible.
        search(main, "zeppelin");
        CategoriesFragment page = loaded(main);
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        assertEquals(0, page.adapter.getItemCount());

        // With the server stopped, the next search request fails and the network error snackbar
        // shows.
        Shop.server().stop();
        search(main, "lantern");
        Shop.await(() -> Shop.snackbarShows(main, main.getString(R.string.network_error)));
    }

    @Test
    public void subcategoryFilterListsCountsAndNarrowsTheGrid() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        CategoriesFragment page = loaded(main);
        assertEquals(View.VISIBLE, page.filtersLayout.getVisibility());
        // Row 0 is the show-all entry over the 7 categories and 18 products, so the spinner holds
        // 8 rows.
        assertEquals("Show all|7 matching categories|18", row(page, 0));
        assertEquals("Flashlights|Lighting|3", row(page, 1));
        assertEquals("Headlamps|Lighting|2", row(page, 2));
        assertEquals(8, page.subcategorySpinner.getAdapter().getCount());

        page.subcategorySpinner.setSelection(2);
        Shop.await(() -> !page.loading && page.products.size() == 2);
        // Choosing Headlamps sets filters to its CategoryID and reloads with only its 2 products.
        assertEquals("CategoryID=1002", page.filters);
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("Red-light Headlamp H5 (Sold out)", name(page, 0));
        assertEquals("Running Headlamp H2", name(page, 1));
    }

    @Test
    public void sortChoiceIsStoredAndReloadsThePagesInThatOrder() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        loaded(main);
        // The sort choice is stored as "sortoption" in the "Store" preferences and the page
        // reloads in that order.
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_sort_price_desc, 0);
        CategoriesFragment page = loaded(main);
        assertEquals("price_desc", main.getSharedPreferences("Store", 0).getString("sortoption", null));
        assertEquals("Tactical Flashlight T40", name(page, 0));
        assertEquals("Folding Multi-tool", name(page, 1));
        assertEquals("Sorted by Price: high to low", page.filterView.getText().toString());
        assertEquals(View.VISIBLE, page.filterView.getVisibility());
    }

    @Test
    public void searchShowsTheSiteWideMatchesWithTheirCount() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        loaded(main);
        search(main, "lantern");
        CategoriesFragment page = loaded(main);
        // A search page uses category id -100, keeps the keywords and turns its first spinner row
        // into the site-wide count.
        assertEquals(-100, page.categoryId);
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("Camping Lantern L1", name(page, 0));
        assertEquals("Solar Lantern Mini", name(page, 1));
        assertEquals("Search all matches|Site-wide search|2", row(page, 0));
        assertEquals("lantern", main.getTitle().toString());
        assertEquals("lantern", main.categoryFragment.searchKeywords);
    }

    /** Submits keywords in the toolbar's search view. */
    static void search(PrineNex main, String keywords) throws InterruptedException {
        // The search item only exists once the fragment's options menu is built, so the test waits
        // for it.
        Shop.await(() -> main.categoryFragment.searchMenuItem != null);
        main.categoryFragment.searchMenuItem.expandActionView();
        ((SearchView) main.categoryFragment.searchMenuItem.getActionView()).setQuery(keywords, true);
    }

    /** The category page on screen, once its first page has arrived. */
    public static CategoriesFragment loaded(PrineNex main) throws InterruptedException {
        // The wait ends when the page is not loading and shows either products or the empty view,
        // so empty results also end it. A non-null progressBar shows that the page's views exist.
        Shop.await(() -> page(main) != null && page(main).progressBar != null && !page(main).loading
                && (page(main).products.size() > 0 || page(main).emptyView.getVisibility() == View.VISIBLE));
        return page(main);
    }

    static CategoriesFragment page(PrineNex main) {
        boolean shown = main.categoryFragment != null && main.categoryFragment.pagerAdapter != null;
        // Null while the tabs or their adapter are not built yet, which keeps loaded polling.
        return shown ? (CategoriesFragment) main.categoryFragment.pagerAdapter.primary : null;
    }

    /** The product name the card at the position shows, after scrolling it into view. */
    public static String name(CategoriesFragment page, int position) throws InterruptedException {
        View card = Shop.holder(page.recyclerView, position).itemView;
        return ((TextView) card.findViewById(R.id.listitem_product_name)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static String row(CategoriesFragment page, int position) {
        // Spinner entries are maps keyed "name", "heading" and "count", which is why the cast is
        // unchecked.
        Map<String, String> row = (Map<String, String>) page.subcategorySpinner.getAdapter().getItem(position);
        return row.get("name") + "|" + row.get("heading") + "|" + row.get("count");
    }
}
