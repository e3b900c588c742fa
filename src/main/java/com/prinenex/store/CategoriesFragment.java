/*
 * Shows a paged, staggered grid of products for a category or a keyword search, and loads more
 * pages as the user scrolls. loadPage resets state for page 0 and starts a LoadCategoryTask. The
 * task calls PrineNexApi.searchProducts in the background, then on the UI thread appends to the
 * shared products list, updates the shared totalCount holder and matchingCategories, and rebuilds
 * the category filter spinner. ProductAdapter receives the same products list, totalCount holder
 * and executor, so the adapter and the fragment read the same data. The loading flag blocks
 * scroll-triggered loads while a task runs, and latestTask makes results from superseded tasks be
 * dropped. State is saved to the Bundle as JSON strings and rebuilt in onCreate.
 */
package com.prinenex.store;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.util.StaggeredGridLayoutManagerBugFixed;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.CountHolder;
import unnamed.PrineNexApi;
import unnamed.ProductAdapter;
import unnamed.StoreTabsFragment;

/**
 * Fragment hosted by a PrineNex activity; onCreate must run before onCreateView because the view
 * setup uses the adapter and lists built there.
 */
public class CategoriesFragment extends Fragment {

    public PrineNex activity;
    public ExecutorService executor;
    public FloatingActionButton searchFab;

    public RelativeLayout filtersLayout;
    public Spinner subcategorySpinner;

    /**
     * Spinner position saved across recreation, or -1 when none is pending; populateSubcategories
     * applies it once and then clears it.
     */
    public int restoreSubcategoryIndex = -1;
    /**
     * Last spinner position the listener acted on. It starts at 0 so the spinner's initial report
     * of row 0 triggers no reload.
     */
    public int selectedSubcategoryIndex = 0;
    public StaggeredGridLayoutManager layoutManager;
    public ProductAdapter adapter;
    public RecyclerView recyclerView;
    public  ProgressBar progressBar;
    public  TextView emptyView;
    /**
     * Zero-based index of the most recent page requested.
     */
    public int currentPageIndex = 0;
    /**
     * The adapter holds this same holder, so resets change its value in place rather than
     * replacing it.
     */
    public CountHolder totalCount = new CountHolder(); // From API response - guideline for when to stop loading
    public TextView filterView;
    public int categoryId;
    public String searchKeywords;
    /**
     * Loaded products in display order, shared by reference with ProductAdapter; written on the UI
     * thread.
     */
    public CopyOnWriteArrayList<JSONObject> products;

    public GoogleApiClient googleApiClient;
    public Uri appUri;
    public Uri webUri;
    public String filters;
    public String categoryName;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the latest task; while true, scrolling
     * requests no further page.
     */
    public Boolean loading = false;
    /**
     * The most recently constructed task; onPostExecute of any other task returns without touching
     * the UI.
     */
    public LoadCategoryTask latestTask;

    /**
     * Restarts from page 0 with the current category, keywords and filters; this clears the loaded
     * products first.
     */
    public void reload() {
        loadPage(categoryId, 0, searchKeywords, filters);
    }

    /**
     * True only when keywords are non-empty and categoryId is -100 or non-negative. For example,
     * categoryId 12 with "lamp" gives true, while -1 with "lamp" gives false. The result decides
     * whether a spinner choice changes categoryId or filters, and which sort option is sent and
     * shown.
     */
    public boolean isSearchActive() {
        return ((categoryId == -100 || categoryId >= 0) && (searchKeywords != null && searchKeywords.length() > 0));
    }

    // Category filters
    public CopyOnWriteArrayList<JSONObject> matchingCategories;

    /**
     * Rebuilds the spinner rows: row 0 is a synthetic "all" entry and the remaining rows come from
     * matchingCategories. With no matching categories it returns early and leaves the filter
     * layout's visibility unchanged.
     */
    public final void populateSubcategories() {
        if (matchingCategories == null || matchingCategories.size() == 0) {
            return;
        }

        filtersLayout.setVisibility(View.VISIBLE);

        // Each row map supplies name, heading and count to the three views of listitem_filter;
        // categoryID is read back by the spinner listener.
        List<Map<String, String>> data = new ArrayList<>();

        // Add "Everything in this category"
        if (categoryId != -1 && searchKeywords != null && searchKeywords.length() > 0) {
            // Add selection for a site-wide search
            data.add(new HashMap<String, String>() {{
                // Row 0 for a keyword search: choosing it makes the listener set categoryId to 0
                // for the next search.
                put("name", getString(R.string.search_all_matches));
                put("heading", getString(R.string.search_site_wide_search));
                put("count", String.valueOf(totalCount.value));
                put("categoryID", "0");
            }});
        } else {
            // Row 0 when not searching: its categoryID of -1 becomes the filter string
            // "CategoryID=-1" when chosen.
            data.add(new HashMap<String, String>() {{
                put("name", getString(R.string.filter_Show_all));
                // The plural form is picked by the number of matching categories; for example, 3
                // categories gives the plural string filled with 3.
                put("heading", getResources().getQuantityString(R.plurals.filter_x_matching_categories, matchingCategories.size(), matchingCategories.size()));
                put("count", String.valueOf(totalCount.value));
                put("categoryID", "-1");
            }});
        }


        // A category without an ID or ProductCount throws JSONException; it is logged and skipped,
        // and the loop continues with the next entry.
        for (final JSONObject matchingCategory : matchingCategories) {
            try {
                // Categories unknown to PrineNexApplication.categories are skipped. Because of
                // this, spinner positions after row 0 may not line up with indexes in
                // matchingCategories.
                if (PrineNexApplication.categories.get(matchingCategory.getInt("ID")) != null) {
                    data.add(new HashMap<String, String>() {{
                        put("name", AppHelper.getCategoryName(matchingCategory.getInt("ID")));
                        put("heading", AppHelper.getCategoryHeading((matchingCategory.getInt("ID"))));
                        // Per-category rows show that category's own ProductCount, while row 0
                        // shows the overall totalCount.
                        put("count", String.valueOf(matchingCategory.getInt("ProductCount")));
                        put("categoryID", String.valueOf(matchingCategory.getInt("ID")));
                    }});
                } else {
                     matchingCategory.getInt("ID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Maps the keys name, heading and count, in order, onto filterText, filterHeading and
        // filterCount.
        SimpleAdapter subcategoryAdapter = new SimpleAdapter(
                activity,
                data,
                R.layout.listitem_filter,
                new String[]{"name", "heading", "count"},
                new int[]{R.id.filterText, R.id.filterHeading, R.id.filterCount});
        subcategorySpinner.setAdapter(subcategoryAdapter);
        // Setting selectedSubcategoryIndex to the restored position makes the listener's equality
        // check skip a reload when the spinner reports this selection. Resetting to -1 keeps later
        // rebuilds from reapplying the saved position.
        if (restoreSubcategoryIndex >= 0) {
            subcategorySpinner.setSelection(restoreSubcategoryIndex);
            selectedSubcategoryIndex = restoreSubcategoryIndex;
            restoreSubcategoryIndex = -1;
        }
    }

    /**
     * Recomputes the column count for the new configuration and, only when it differs, changes
     * spans and rebinds a fresh adapter. Any exception during this is caught and the grid is left
     * as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
        try {

            int currentSpanCount = layoutManager.getSpanCount();
            int desiredSpanCount = AppHelper.calculateSpanCount((Context) activity, 190);
            if (desiredSpanCount != currentSpanCount) {
                int[] lastVisibleItems;
                try {
                    // Returns one first-visible position per span; if this fails, the method
                    // returns before changing the span count.
                    lastVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                layoutManager.setSpanCount(desiredSpanCount);
                // The new adapter receives the same products list and totalCount holder, so
                // nothing is fetched again.
                adapter = new ProductAdapter(activity, CategoriesFragment.this, categoryId, searchKeywords, products, progressBar, executor, recyclerView, totalCount, new ProductAdapter.NavigationListener() {
                    @Override
                    public void onMoreLikeThis(int categoryId) {
                        activity.showCategory(categoryId);
                    }

                    @Override
                    public void onProductClick(int productId) {
                        activity.openProductDetails(productId);
                    }
                });
                recyclerView.setAdapter(adapter);

                //noinspection ConstantConditions
                if (lastVisibleItems != null && lastVisibleItems.length > 0) {
                    // Scrolls back to the first span's first visible item, so the user stays near
                    // the same place after the column change.
                    layoutManager.scrollToPosition(lastVisibleItems[0]);
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Prepares state before any view exists: it restores from the saved Bundle if there is one,
     * otherwise it reads the arguments, and then creates the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save the parent
        activity = (PrineNex) getActivity();

        // Set up worker threads
        executor = Executors.newFixedThreadPool(5);

        // The lists are created before restoring so saved entries can be appended. They are the
        // instances later handed to the adapter.
        products = new CopyOnWriteArrayList<>();
        matchingCategories = new CopyOnWriteArrayList<>();


        // Get filter data from previous state or from passed bundle
        if (savedInstanceState != null) {
            // The keys here mirror those written in onSaveInstanceState. When keys are missing,
            // the defaults are category -1, page 0 and count 0.
            String filters = savedInstanceState.getString("mFilters");
            this.filters = filters;

            String categoryName = savedInstanceState.getString("mCategoryName");
            this.categoryName = categoryName;
            String searchKeywords = savedInstanceState.getString("mSearchKeywords");
            this.searchKeywords = searchKeywords;
            this.categoryId = savedInstanceState.getInt("mCategoryID", -1);

            this.currentPageIndex = savedInstanceState.getInt("currentPageIndex", 0);
            restoreSubcategoryIndex = savedInstanceState.getInt("restore_subcategoryfilter_index", -1);
            // A new holder replaces the field, and the adapter built below receives this one.
            this.totalCount = new CountHolder(savedInstanceState.getInt("totalMatchingItemsCount", 0));

            // A malformed saved product ends the loop at that entry; products parsed before it are
            // kept.
            try {
                String[] jsonProducts = savedInstanceState.getStringArray("products");
                if (jsonProducts != null) {
                    for (String product : jsonProducts) {
                        products.add(new JSONObject(product));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String[] jsonMatchingCategories = savedInstanceState.getStringArray("matchingCategories");
                if (jsonMatchingCategories != null) {
                    for (String category : jsonMatchingCategories) {
                        matchingCategories.add(new JSONObject(category));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Missing keys default to category -1 and empty keywords and filters. With no
            // arguments at all, categoryId stays 0 and the strings stay null.
            Bundle args = getArguments();
            if (args != null) {

                if (args.containsKey("CategoryID")) {
                    categoryId = args.getInt("CategoryID");
                } else {
                    categoryId = -1;
                }

                if (args.containsKey("SearchKeywords")) {
                    searchKeywords = args.getString("SearchKeywords");
                } else {
                    searchKeywords = "";
                }

                if (args.containsKey("Filters")) {
                    filters = args.getString("Filters");
                } else {
                    filters = "";
                }
            }

        }
        // progressBar and recyclerView are passed as they are now, before onCreateView assigns
        // them.
        adapter = new ProductAdapter(activity, CategoriesFragment.this, categoryId, searchKeywords, products, progressBar, executor, recyclerView, totalCount, new ProductAdapter.NavigationListener() {
            @Override
            public void onMoreLikeThis(int categoryId) {
                activity.showCategory(categoryId);
            }

            @Override
            public void onProductClick(int productId) {
                activity.openProductDetails(productId);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category, container, false);
        activity = (PrineNex) getActivity();

        searchFab = (FloatingActionButton) view.findViewById(R.id.fab_search);
        // Opens the toolbar search only when the parent fragment is a StoreTabsFragment whose
        // searchMenuItem exists; otherwise the tap does nothing.
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parent = getParentFragment();
                if (parent == null) return;

                if (!(parent instanceof StoreTabsFragment)) return;

                StoreTabsFragment stf = (StoreTabsFragment) parent;

                if (stf.searchMenuItem != null) {
                    stf.searchMenuItem.expandActionView();
                }
            }
        });

        filterView = (TextView) view.findViewById(R.id.category_filter);
        emptyView = (TextView) view.findViewById(R.id.category_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.category_progressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLongClickable(false);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setMinimumWidth(185);
        recyclerView.setHasFixedSize(true);
        // When resizing contents, such as when expanding search from toolbar, assume no change in size

        layoutManager = new StaggeredGridLayoutManagerBugFixed(AppHelper.calculateSpanCount(activity, 190), StaggeredGridLayoutManager.VERTICAL);
        // With GAP_HANDLING_NONE the layout manager does not move items between spans to close
        // gaps.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Restored products make the adapter non-empty, so no request is made after recreation; an
        // empty adapter loads page 0.
        if (adapter.getItemCount() == 0) {
            loadPage(categoryId, 0, searchKeywords, filters);
        } else {
             adapter.getItemCount();
        }
        // Example: with 40 products loaded, totalCount 100 and a last visible position of 36, the
        // check 36 >= 35 passes and page currentPageIndex + 1 is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                int[] lastItems = layoutManager.findLastVisibleItemPositions(null);

                // Load the next page once the last visible item is within five of the end
                //noinspection ConstantConditions
                if (!loading && totalCount.value > 0 && products.size() > 0 && products.size() < totalCount.value && (lastItems == null || lastItems.length == 0 || lastItems[0] >= products.size() - 5)) {
                    // The pre-increment stores the new page index before the request starts, so
                    // currentPageIndex names the latest page requested; a failed one steps it back.
                    loadPage(categoryId, ++currentPageIndex, searchKeywords, filters);
                }
            }
        });

        // Category filters
        filtersLayout = (RelativeLayout) view.findViewById(R.id.filters);

        // The spinner is filled immediately only when restored or earlier categories exist; later
        // responses fill it through populateSubcategories.
        subcategorySpinner = (Spinner) view.findViewById(R.id.filter_subcategory);
        if (matchingCategories != null && matchingCategories.size() > 0) {
            populateSubcategories();
            filtersLayout.setVisibility(View.VISIBLE);
        } else {
            filtersLayout.setVisibility(View.GONE);
        }
        subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores reports of the position already handled, including the initial row 0 and
                // a restored selection.
                if (selectedSubcategoryIndex == position) {
                    return;
                }
                selectedSubcategoryIndex = position;
                @SuppressWarnings("unchecked")
                Map<String, String> categoryFilter = (Map) parent.getAdapter().getItem(position);
                // During a search the row's categoryID becomes the searched category, with row 0
                // giving 0. Otherwise it becomes the filter string, for example 42 gives
                // "CategoryID=42", and categoryId is left unchanged.
                if (isSearchActive()) {
                    categoryId = Integer.valueOf(categoryFilter.get("categoryID"));
                } else {
                    filters = String.format("CategoryID=%s", categoryFilter.get("categoryID"));
                }
                // Page 0 clears the current products before the new results arrive.
                loadPage(categoryId, 0, searchKeywords, filters);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restore scroll if we have it
        if (savedInstanceState != null && savedInstanceState.containsKey("gridState")) {
            savedInstanceState.getInt("gridScroll");
            // The presence of gridState is only the trigger. The position used is the first
            // completely visible item stored under gridScroll.
            layoutManager.scrollToPosition(savedInstanceState.getInt("gridScroll"));
        }

        return view;
    }

    /**
     * Ends the App Indexing view action and disconnects the client. When no client was ever built,
     * the resulting exception is caught and teardown continues.
     */
    @Override
    public void onDestroy() {
        try {
            Action viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    categoryName + (totalCount.value > 0 ? " (" + totalCount + ")" : ""),
                    webUri,
                    appUri
            );
            AppIndex.AppIndexApi.end(googleApiClient, viewAction);

            googleApiClient.disconnect();
        } catch (Exception e) {
        }
        // The image pool made in onCreate ends with the fragment.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Writes every key that onCreate reads back, so a recreated fragment can redraw without a new
     * request.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Persist values we'd like to restore
        bundle.putString("mFilters", filters);
        bundle.putString("mCategoryName", categoryName);
        bundle.putString("mSearchKeywords", searchKeywords);
        bundle.putInt("mCategoryID", categoryId);
        bundle.putInt("currentPageIndex", currentPageIndex);
        bundle.putInt("totalMatchingItemsCount", totalCount == null ? 0 : totalCount.value);
        // The spinner position is saved only while the filter row is visible; otherwise onCreate
        // restores -1.
        if (filtersLayout.getVisibility() == View.VISIBLE) {
            bundle.putInt("restore_subcategoryfilter_index", subcategorySpinner.getSelectedItemPosition());
        }

        // Products and categories are stored as JSON text and parsed back into JSONObjects in
        // onCreate.
        String[] jsonProducts = new String[products.size()];
        for (int i = 0; i < products.size(); i++) {
            jsonProducts[i] = products.get(i).toString();
        }
        bundle.putStringArray("products", jsonProducts);

        String[] jsonMatchingCategories = new String[matchingCategories.size()];
        for (int i = 0; i < matchingCategories.size(); i++) {
            jsonMatchingCategories[i] = matchingCategories.get(i).toString();
        }
        bundle.putStringArray("matchingCategories", jsonMatchingCategories);

        bundle.putParcelable("gridState", layoutManager.onSaveInstanceState());
        // Saves the first span's first fully visible position as the scroll target that
        // onCreateView restores.
        bundle.putInt("gridScroll", layoutManager.findFirstCompletelyVisibleItemPositions(null)[0]);
    }

    /**
     * Exceptions thrown by the superclass start are caught, so start-up continues.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        return super.toString() + " mCategoryID=" + categoryId + " mSearchKeywords=" + searchKeywords + " currentPageIndex=" + currentPageIndex;
    }

    /**
     * Page 0 clears products, resets the page index and zeroes the shared count, then notifies the
     * adapter before the request starts. Other pages only start a task. Each call creates a new
     * task that becomes latestTask, so results from any earlier pending task are ignored.
     */
    public void loadPage(int categoryId, int pageNumber, String searchKeywords, String filters) {

        if (pageNumber == 0) {
            if (products != null) {
                products.clear();
            }

            this.currentPageIndex = 0;

            if (totalCount != null) {
                // Reset in place because ProductAdapter holds this same holder; a null holder is
                // replaced instead.
                totalCount.value = 0;
            } else {
                totalCount = new CountHolder(0);
            }

            adapter.notifyDataSetChanged();
        }

        new LoadCategoryTask(categoryId, pageNumber, searchKeywords, filters).execute();
    }

    /**
     * Fetches one page for the given category, page, keywords and filters, then applies it to the
     * fragment's shared state on the UI thread.
     */
    public class LoadCategoryTask extends AsyncTask<Void, Void, Object> {

        /**
         * Written on the background thread and read in onPostExecute; it stays null when the
         * request fails.
         */
        public JSONObject response;
        public int categoryId;
        public String keywords;
        public int pageIndex;
        public String filters;

        public LoadCategoryTask(int categoryId, int pageIndex, String keywords, String filters) {
            // Only the newest task may fill the list; an older one still in flight is ignored.
            latestTask = this;
            this.categoryId = categoryId;
            this.pageIndex = pageIndex;
            this.keywords = keywords;
            this.filters = filters;
        }

        @Override
        public void onPreExecute() {
            // The flag is set before the null check, so scroll loads are blocked even if no view
            // exists yet. Only the first page shows the indeterminate spinner.
            loading = true;
            if (progressBar == null) {
                return;
            }

            if (pageIndex <= 0) {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Object doInBackground(Void... params) {


            // Searches are sorted by PrineNexApplication.lastSearch and category browsing by
            // PrineNexApplication.sortOption. The same choice is repeated in the request and in
            // onPostExecute.

            try {
                // A JSONException leaves response null, which onPostExecute treats as a failed
                // page.
                response = PrineNexApi.searchProducts(getActivity(), 0, categoryId, pageIndex, keywords, filters, isSearchActive() ? PrineNexApplication.lastSearch : PrineNexApplication.sortOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The returned flag goes unused; onPostExecute inspects response directly.
            return response != null && response.has("Products");
        }

        @Override
        public void onPostExecute(Object result) {
            // Don't keep doing work if we don't have a view
            if (progressBar == null || getActivity() == null || latestTask != this) {
                return;
            }
            // The fragment adopts the task's category, so a category chosen from the spinner
            // during a search persists for later pages.
            CategoriesFragment.this.categoryId = categoryId;
            progressBar.setVisibility(View.GONE);
            loading = false;

            if (response == null) {
                // A failed next page is asked for again on the next scroll.
                if (pageIndex > 0) {
                    // Example: if page 3 fails, currentPageIndex drops to 2, and the next
                    // qualifying scroll asks for page 3 again.
                    currentPageIndex = pageIndex - 1;
                }
                return;
            }

            try {
                // A response without ResultsCount throws here; the error is logged and the rest of
                // the update is skipped, though the progress bar is already hidden.
                totalCount.value = response.getInt("ResultsCount");

                if (!response.has("Products") || response.isNull("Products")) {
                    // We need to do this or the recyclerview will try to keep adding items
                    totalCount.value = products.size();
                } else {
                    // The old size is the insertion start. For example, with 20 products held and
                    // 20 arriving, the adapter is told about items 20 to 39.
                    int previousCount = products.size();
                    JSONArray items = response.getJSONArray("Products");

                    for (int i = 0; i < items.length(); i++) {
                        products.add(items.getJSONObject(i));
                    }

                    // Notify the recycler view of changes
                    adapter.notifyItemRangeInserted(previousCount, (items.length()));
                }

                // Once every result is loaded, the adapter is told to remove the position just
                // after the last product.
                if (totalCount.value == products.size()) {
                    adapter.notifyItemRemoved(products.size());
                }

                // Categories are replaced only when the response carries them; otherwise the
                // previous list and spinner stay.
                if (response.has("Categories") && !response.isNull("Categories")) {
                    matchingCategories.clear();
                    // There are matching categories
                    JSONArray items = response.getJSONArray("Categories");

                    for (int i = 0; i < items.length(); i++) {
                        matchingCategories.add(items.getJSONObject(i));

                    }

                    populateSubcategories();
                }

                // Without a CategoryName, category -1 is titled with the new-arrivals string and
                // any other category with the app name.
                if (response.has("CategoryName")) {
                    categoryName = response.getString("CategoryName");
                } else {
                    if (categoryId != -1) {
                        categoryName = getString(R.string.app_name);
                    } else {
                        categoryName = getString(R.string.new_arrivals);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                // Only a first page scrolls back to the top; errors from scrolling are ignored.
                if (pageIndex == 0) {
                    recyclerView.scrollToPosition(0);
                }
            } catch(Exception e) {}

            // The placeholder appears whenever the list is empty after the update, whether from a
            // first page or a reset.
            if (products.size() == 0) {
                // If we don't have anything, consider a placeholder visible
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);

                if (pageIndex > 0) {
                    // Keep our existing filter information

                } else {
                    // Look for filter updates
                    String lastSearch = isSearchActive() ? PrineNexApplication.lastSearch : PrineNexApplication.sortOption;
                    // Whether to show a sort label depends on the active option, but the label
                    // text is always mapped from sortOption. The codes pop, date_desc, price_desc
                    // and price get display strings, and any other code is shown as it is.
                    if (lastSearch != null && lastSearch.length() > 0) {
                        // We have a non-default sort filter set
                        filterView.setText(getString(R.string.Sorted_by_x,
                                (PrineNexApplication.sortOption.equals("pop") ? getString(R.string.sort_display_popularity) :
                                        (PrineNexApplication.sortOption.equals("date_desc") ? getString(R.string.sort_display_date_desc) :
                                                (PrineNexApplication.sortOption.equals("price_desc") ? getString(R.string.sort_display_price_desc) :
                                                        (PrineNexApplication.sortOption.equals("price") ? getString(R.string.sort_display_price) :
                                                                PrineNexApplication.sortOption))))));
                        filterView.setVisibility(View.VISIBLE);
                    } else if (CategoriesFragment.this.filters != null && CategoriesFragment.this.filters.length() > 0) {
                        // The raw filter string is shown only when no sort option is set.
                        filterView.setText(CategoriesFragment.this.filters);
                        filterView.setVisibility(View.VISIBLE);
                    } else {
                        filterView.setVisibility(View.GONE);
                    }
                }


                // Start tracking navigation for Google Search
                if (googleApiClient == null) {
                    // With keywords, both URIs point to a search with the keywords URL-encoded as
                    // UTF-8; otherwise they point to the category path with its ID. The catch
                    // block encodes with the platform default instead.
                    if (!PrineNexApi.isBlank(searchKeywords)) {
                        try {
                            appUri = Uri.parse("android-app://com.prinenex.android/https/www.shop.example/search?" + URLEncoder.encode(searchKeywords, "UTF-8"));
                            webUri = Uri.parse("https://www.shop.example/search?" + URLEncoder.encode(searchKeywords, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            appUri = Uri.parse("android-app://com.prinenex.android/https/www.shop.example/search?" + URLEncoder.encode(searchKeywords));
                            webUri = Uri.parse("https://www.shop.example/search?" + URLEncoder.encode(searchKeywords));
                        }
                    } else {
                        appUri = Uri.parse("android-app://com.prinenex.android/https/www.shop.example/category/" + categoryId);
                        webUri = Uri.parse("https://www.shop.example/category/" + categoryId);
                    }

                    // The null check means the client is built and the view action started only
                    // once per fragment, on the first non-empty result.
                    googleApiClient = new GoogleApiClient.Builder(activity).addApi(AppIndex.API).build();

                    googleApiClient.connect();

                    // The title is the category name plus the total in parentheses when known, for
                    // example "Lamps (120)".
                    Action viewAction = Action.newAction(
                            "http://schema.org/ViewAction",
                            categoryName + (totalCount.value > 0 ? " (" + totalCount.value + ")" : ""),
                            webUri,
                            appUri
                    );
                    AppIndex.AppIndexApi.start(googleApiClient, viewAction);
                }
            }
        }
    }
}
