/*
 * Keeps two page sets, the category pages and at most one search page, and a custom pager adapter
 * shows whichever is active. Every state change rebuilds the adapter's list through
 * StorePagerAdapter.refresh, then fixes tab visibility and the title. Page tags carry a sort or
 * search generation, so a new order or query yields new tags and the adapter drops the old
 * fragments instead of reusing them. Search state, tab position and both generations survive
 * recreation through the saved bundle. onCreate must run before onCreateView, because the adapter
 * reads categoryPages and searchPage.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.CategoriesFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The store's category tabs, created with the int argument "CategoryID". A top-level category
 * (id ending in 99) gets one CategoriesFragment page per enabled child, in menu order; -1 gets the
 * single new-arrivals page; any other id gets one page of its own. The pager starts on the page of
 * the requested id.
 *
 * The fragment owns the toolbar search: submitting a query shows one page of results, within the
 * category (or site-wide for new arrivals), and collapsing the search view brings the tabs back.
 * Its menu also sets the sort order, which is stored and reloads the pages.
 */
public class StoreTabsFragment extends Fragment {
    /** The argument before unwrapping: a child id selects that child's tab. */
    public int requestedCategoryId = -1;

    /** The category whose tabs are shown (AppHelper.unwrapCategoryId of the argument). */
    public int categoryId = -1;

    /**
     * These three fields are set in onCreateView and cleared in onDestroyView, so every method
     * that uses them checks for null first.
     */
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public StorePagerAdapter pagerAdapter;

    /**
     * Set by onCreateOptionsMenu; until then markSortItems does nothing.
     */
    public MenuItem searchMenuItem;
    public Menu optionsMenu;

    /** The category of the last search: -100 for site-wide, -1 while there was no search. */
    public int searchCategoryId = -1;
    /**
     * Keywords of the last search, which are also the screen title while results show.
     */
    public String searchKeywords = "";

    /** The category tab shown before the search, restored when the search closes. */
    public int lastCategoryPosition = 0;

    /**
     * Rebuilt by buildCategoryPages in onCreate and on every sort change. It is never empty, since
     * building adds a fallback page.
     */
    public List<Page> categoryPages = new ArrayList<>();
    /** The search results page while the pager shows it instead of the category tabs, else null. */
    public Page searchPage;

    /** Bumped when the sort order changes, so every category page is created afresh. */
    public int sortGeneration = 0;

    /** Bumped by every search, so each query gets a fresh results page. */
    public int searchGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which wires the search view and the sort items.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        requestedCategoryId = args != null ? args.getInt("CategoryID", -1) : -1;
        // Pages come from the unwrapped id, while the requested id still picks the starting tab in
        // onCreateView.
        categoryId = AppHelper.unwrapCategoryId(requestedCategoryId);

        boolean searchShown = false;
        if (savedInstanceState != null) {
            searchCategoryId = savedInstanceState.getInt("searchCategoryId", -1);
            searchKeywords = savedInstanceState.getString("searchKeywords", "");
            // Only whether a search was showing is saved. The page is rebuilt below from the saved
            // category, keywords and generation, so its tag matches the results fragment the
            // FragmentManager restored.
            searchShown = savedInstanceState.getBoolean("searchShown", false);
            lastCategoryPosition = savedInstanceState.getInt("lastCategoryPosition", 0);
            // Restoring sortGeneration keeps category page tags equal to those of the restored
            // child fragments, so those fragments are reattached instead of created again.
            sortGeneration = savedInstanceState.getInt("sortGeneration", 0);
            searchGeneration = savedInstanceState.getInt("searchGeneration", 0);
        }

        categoryPages = buildCategoryPages();
        // A searchCategoryId of -1 means no search ever ran, so no results page is rebuilt.
        if (searchShown && searchCategoryId != -1) {
            searchPage = new Page("search:" + searchGeneration, searchCategoryId, searchKeywords, searchKeywords);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_store_tabs, container, false);
        tabLayout = root.findViewById(R.id.store_tabs);
        viewPager = root.findViewById(R.id.store_pager);

        // A new adapter is needed for each view because onDestroyView drops the old one. Its
        // placedTags start empty, so older fragments are tracked for removal only once
        // instantiateItem places them again.
        pagerAdapter = new StorePagerAdapter(getChildFragmentManager());
        pagerAdapter.refresh();
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter's page titles and rebuilds them
        // whenever the adapter notifies a change.
        tabLayout.setupWithViewPager(viewPager);
        updateTabsVisibility();

        if (searchPage == null) {
            // positionById is keyed by category id, so a requested child id finds its tab, and an
            // id with no page falls back to the first tab. This is skipped during a search, when
            // the pager holds only the results page.
            Integer position = pagerAdapter.positionById.get(requestedCategoryId);
            viewPager.setCurrentItem(position != null ? position : 0, false);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored when this screen comes back into view.
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("searchCategoryId", searchCategoryId);
        outState.putString("searchKeywords", searchKeywords);
        // Saved as a flag because Page cannot go into a Bundle; onCreate rebuilds the page.
        outState.putBoolean("searchShown", searchPage != null);
        outState.putInt("lastCategoryPosition", lastCategoryPosition);
        outState.putInt("sortGeneration", sortGeneration);
        outState.putInt("searchGeneration", searchGeneration);
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so stale views are dropped. Methods called meanwhile
        // see null and skip the view work.
        viewPager = null;
        tabLayout = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_store_tabs, menu);
        optionsMenu = menu;

        searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem == null) {
            return;
        }

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Blank or whitespace-only queries start no search, but focus still leaves the
                    // field.
                    String keywords = query == null ? "" : query.trim();
                    if (keywords.length() > 0) {
                        showSearch(keywords);
                    }
                    searchView.clearFocus();
                    // Returning true tells the SearchView the submit is handled, so it does not
                    // run its own default search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A collapse with no results showing, for example after a blank query, leaves the
                // pager as it is.
                if (searchPage != null) {
                    showCategoryPages();
                }
                // Returning true lets the collapse go ahead.
                return true;
            }
        });

        // A rebuilt menu starts collapsed; results on screen need the expanded search view, whose
        // collapse is the way back to the tabs.
        if (searchPage != null) {
            searchMenuItem.expandActionView();
            if (searchMenuItem.isActionViewExpanded() && searchView != null) {
                // With submit false, setQuery refills the box without firing onQueryTextSubmit, so
                // no new search or generation bump happens.
                searchView.setQuery(searchKeywords, false);
                searchView.clearFocus();
            } else {
                // The item did not expand, so the results are closed at once.
                showCategoryPages();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so the checks follow the shared static sortOption.
        markSortItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String value = sortValueOf(item.getItemId());
        if (value == null) {
            return super.onOptionsItemSelected(item);
        }

        // Choosing the current order again returns to the server's default order.
        setSortOption(value.equals(PrineNexApplication.sortOption) ? "" : value);
        return true;
    }

    /** Returns the sort value of a sort menu item, or null for any other item. */
    public static String sortValueOf(int itemId) {
        if (itemId == R.id.menu_sort_pop) {
            return "pop";
        } else if (itemId == R.id.menu_sort_date_desc) {
            return "date_desc";
        } else if (itemId == R.id.menu_sort_price_desc) {
            return "price_desc";
        } else if (itemId == R.id.menu_sort_price) {
            return "price";
        }
        // onOptionsItemSelected and markSortItems rely on null here. Every id in markSortItems'
        // array maps to a value, so equals there never runs on null.
        return null;
    }

    /** Checks the sort menu item of the current order. */
    public void markSortItems() {
        if (optionsMenu == null) {
            return;
        }
        int[] ids = {R.id.menu_sort_pop, R.id.menu_sort_date_desc, R.id.menu_sort_price_desc, R.id.menu_sort_price};
        for (int id : ids) {
            MenuItem item = optionsMenu.findItem(id);
            if (item != null) {
                item.setCheckable(true);
                // When sortOption is empty, no value matches and no item is checked, which is how
                // the default order shows.
                item.setChecked(sortValueOf(id).equals(PrineNexApplication.sortOption));
            }
        }
    }

    /**
     * Stores the sort order (PrineNexApplication.sortOption and preference Store/sortoption) and
     * reloads the category pages with it.
     */
    public void setSortOption(String value) {
        PrineNexApplication.sortOption = value;
        Activity activity = getActivity();
        if (activity != null) {
            // Mode 0 is MODE_PRIVATE. apply writes in the background, while the static field
            // already holds the new value for pages built next.
            activity.getSharedPreferences("Store", 0).edit().putString("sortoption", value).apply();
        }
        markSortItems();

        // Read before the rebuild, so the same tab index can be shown again afterwards. Category
        // pages keep their order across a sort change.
        int position = viewPager != null ? viewPager.getCurrentItem() : 0;
        // The new generation gives every category page a new tag; for example, store:0:12 becomes
        // store:1:12. refresh then removes the old fragments, and instantiateItem creates fresh
        // ones under the new order.
        sortGeneration++;
        categoryPages = buildCategoryPages();
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
            updateTabsVisibility();
            // During a search the pager holds only the results page. Its tag has no sort
            // generation, so the results are not reloaded, and the tabs come back later at
            // lastCategoryPosition.
            if (searchPage == null && viewPager != null) {
                viewPager.setCurrentItem(position, false);
            }
        }
    }

    /** Shows the results of a query in place of the tabs. */
    public void showSearch(String keywords) {
        // The tab is remembered only when coming from the tabs. A search made from search results
        // keeps the tab saved before the first search.
        if (searchPage == null && viewPager != null) {
            lastCategoryPosition = viewPager.getCurrentItem();
        }

        searchKeywords = keywords;
        // -1 (new arrivals) searches site-wide as -100. Any other category, including a top-level
        // one, is searched as itself.
        searchCategoryId = categoryId == -1 ? -100 : categoryId;
        // Even a repeat of the same keywords gets a new tag, for example search:3 after search:2.
        // The old results fragment becomes unwanted and is removed while a new one loads.
        searchGeneration++;
        searchPage = new Page("search:" + searchGeneration, searchCategoryId, keywords, keywords);

        if (pagerAdapter != null) {
            // refresh must run after searchPage is set, since it reads searchPage to choose the
            // pages.
            pagerAdapter.refresh();
        }
        updateTabsVisibility();
        updateTitle();
    }

    /** Closes the search results and shows the tabs again, on the tab shown before. */
    public void showCategoryPages() {
        // The old search tag stops being wanted, so refresh removes its fragment. searchKeywords
        // and searchCategoryId keep their values but are ignored, as the saved flag is now false.
        searchPage = null;

        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
        updateTabsVisibility();
        // The bound check skips a saved index that no longer names a category page; the pager then
        // keeps its current item.
        if (viewPager != null && lastCategoryPosition < categoryPages.size()) {
            viewPager.setCurrentItem(lastCategoryPosition, false);
        }
        updateTitle();
    }

    /** Tabs show only while there are several category pages to choose from. */
    public void updateTabsVisibility() {
        if (tabLayout != null) {
            // Hidden during a search and for a single page, such as new arrivals or a category
            // without enabled children.
            tabLayout.setVisibility(searchPage == null && categoryPages.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /** Titles the screen with the query, the category name, or "New Arrivals". */
    public void updateTitle() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitle(searchPage != null ? searchKeywords : titleOf(categoryId));
    }

    /** The display name of a category id. */
    public String titleOf(int id) {
        // -1 is new arrivals, and an id AppHelper does not know falls back to the app name.
        if (id == -1) {
            return getString(R.string.new_arrivals);
        }
        String name = AppHelper.getCategoryName(id);
        return name != null ? name : getString(R.string.app_name);
    }

    /** Builds the category pages for categoryId under the current sort generation. */
    public List<Page> buildCategoryPages() {
        // Tags look like store:<generation>:<categoryId>, one per page and per sort order. The
        // adapter uses them to find, keep or drop fragments.
        String prefix = "store:" + sortGeneration + ":";
        List<Page> pages = new ArrayList<>();

        // For example, 199 is top-level and collects the enabled categories whose parentId is 199,
        // while 150 skips the loop and gets one page of its own.
        if (categoryId != -1 && categoryId % 100 == 99) {
            List<Category> children = new ArrayList<>();
            SparseArray<Category> categories = PrineNexApplication.categories;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.valueAt(i);
                if (category.parentId == categoryId && category.enabled != 0) {
                    children.add(category);
                }
            }
            Collections.sort(children, new Comparator<Category>() {
                @Override
                public int compare(Category a, Category b) {
                    // Ties in menu order are broken by id, so tab order is stable across rebuilds
                    // and setSortOption can restore the same index.
                    return a.order != b.order ? Integer.compare(a.order, b.order) : Integer.compare(a.id, b.id);
                }
            });
            for (Category child : children) {
                pages.add(new Page(prefix + child.id, child.id, "", child.name));
            }
        }

        // A top-level category with no enabled children, or any other id, gets a single page for
        // itself, so the list is never empty.
        if (pages.isEmpty()) {
            pages.add(new Page(prefix + categoryId, categoryId, "", titleOf(categoryId)));
        }
        return pages;
    }

    /** One pager page: a CategoriesFragment for a category id and optional keywords. */
    public static class Page {
        public final String tag;
        public final int categoryId;
        public final String keywords;
        public final CharSequence title;

        public Page(String tag, int categoryId, String keywords, CharSequence title) {
            this.tag = tag;
            this.categoryId = categoryId;
            this.keywords = keywords;
            this.title = title;
        }

        public CategoriesFragment createFragment() {
            Bundle args = new Bundle();
            args.putInt("CategoryID", categoryId);
            args.putString("SearchKeywords", keywords);
            // Filters is always empty. Keywords are empty for category pages and hold the query
            // for the search page.
            args.putString("Filters", "");
            CategoriesFragment fragment = new CategoriesFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Pages on the child FragmentManager, tagged by page. A page that leaves the screen but is
     * still wanted (a category tab, or the current search) is detached and later reattached with
     * its loaded products; a page that is no longer wanted is removed.
     */
    public class StorePagerAdapter extends PagerAdapter {
        /** Position of each category page by its category id. */
        public final SparseArray<Integer> positionById = new SparseArray<>();

        public final FragmentManager fragmentManager;
        public List<Page> pages = new ArrayList<>();
        /**
         * Collects the attach, add, detach and remove calls of one pager update pass, and is
         * committed once in finishUpdate.
         */
        public FragmentTransaction transaction;
        /**
         * The fragment whose options menu is visible. All others are hidden, so only the current
         * page adds menu items.
         */
        public Fragment primary;

        /** Tags of the fragments this adapter has placed, for removing them once unwanted. */
        public final Set<String> placedTags = new HashSet<>();

        public StorePagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        /** Takes the search or category pages from the fragment and removes unwanted fragments. */
        public void refresh() {
            // When present, the search page replaces all category pages, so the pager has one page
            // while searching.
            pages = new ArrayList<>();
            if (searchPage != null) {
                pages.add(searchPage);
            } else {
                pages.addAll(categoryPages);
            }

            positionById.clear();
            // Built from categoryPages even while searching, because positions refer to the tab
            // order.
            for (int i = 0; i < categoryPages.size(); i++) {
                positionById.put(categoryPages.get(i).categoryId, i);
            }

            // Makes the pager call getItemPosition for each live fragment. Those returning
            // POSITION_NONE go through destroyItem, where isWanted decides between detach and
            // remove.
            notifyDataSetChanged();
            // Catches unwanted fragments the pager no longer holds, such as detached tabs of an
            // older sort generation, which destroyItem never sees again.
            removeUnwanted();
        }

        /** Whether the tag belongs to a current category page or the current search page. */
        public boolean isWanted(String tag) {
            if (tag == null) {
                return false;
            }
            // The check uses the current page sets, not the pager's list, so category tabs stay
            // wanted while a search hides them.
            if (searchPage != null && searchPage.tag.equals(tag)) {
                return true;
            }
            for (Page page : categoryPages) {
                if (page.tag.equals(tag)) {
                    return true;
                }
            }
            return false;
        }

        /** Removes placed fragments that no page wants any more, such as detached old pages. */
        public void removeUnwanted() {
            FragmentTransaction removal = null;
            for (Iterator<String> it = placedTags.iterator(); it.hasNext(); ) {
                String tag = it.next();
                if (isWanted(tag)) {
                    continue;
                }
                // Dropped from the set before the lookup, so a tag whose fragment is already gone
                // is forgotten too.
                it.remove();
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    if (removal == null) {
                        removal = fragmentManager.beginTransaction();
                    }
                    removal.remove(fragment);
                }
            }
            if (removal != null) {
                // Runs at once, so the removed fragments are gone before the next
                // findFragmentByTag. Allowing state loss keeps the commit from throwing after the
                // state was saved.
                removal.commitNowAllowingStateLoss();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position < pages.size() ? pages.get(position).title : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One transaction gathers every change of the update pass.
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }

            Page page = pages.get(position);
            Fragment fragment = fragmentManager.findFragmentByTag(page.tag);
            // A fragment with this tag, detached earlier or restored by the FragmentManager, is
            // reattached with its state instead of created again.
            if (fragment != null) {
                transaction.attach(fragment);
            } else {
                fragment = page.createFragment();
                transaction.add(container.getId(), fragment, page.tag);
            }
            // Tracked so removeUnwanted can find it once its tag is no longer wanted.
            placedTags.add(page.tag);

            if (fragment != primary) {
                // New or reattached pages start with their menu hidden until setPrimaryItem picks
                // one.
                fragment.setMenuVisibility(false);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }

            Fragment fragment = (Fragment) object;
            // A page still wanted is only detached: its view is destroyed, but the fragment stays
            // for reattaching.
            if (isWanted(fragment.getTag())) {
                transaction.detach(fragment);
            } else {
                transaction.remove(fragment);
                placedTags.remove(fragment.getTag());
            }
            if (fragment == primary) {
                // Cleared so a removed fragment does not stay primary and later get
                // setMenuVisibility(false).
                primary = null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            // The pager calls this often, so the check makes it act only when the current page
            // changes.
            if (fragment != primary) {
                if (primary != null) {
                    primary.setMenuVisibility(false);
                }
                fragment.setMenuVisibility(true);
                primary = fragment;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                FragmentTransaction pending = transaction;
                transaction = null;
                // The field is cleared before committing, so a pager callback during the commit
                // starts a new transaction instead of reusing the committed one.
                pending.commitNowAllowingStateLoss();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view is the fragment's root view, which exists only after finishUpdate has
            // committed the transaction.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getItemPosition(Object object) {
            String tag = ((Fragment) object).getTag();
            for (int i = 0; i < pages.size(); i++) {
                // Matching by tag keeps a fragment at its new index after refresh. A tag missing
                // from the new list, such as an old sort generation or the previous search,
                // returns POSITION_NONE, so the pager destroys it.
                if (pages.get(i).tag.equals(tag)) {
                    return i;
                }
            }
            return POSITION_NONE;
        }
    }
}
