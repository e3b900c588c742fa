/*
 * Fragment that pages through one wish list's products in a staggered grid. onCreate builds the
 * shared product list, executor and adapter and restores any saved pages. onCreateView wires the
 * grid and a paging scroll listener, then starts WishListNamesTask (or the login screen), whose
 * navigation callback picks a list and calls loadPage. Each LoadPageTask appends one page to
 * products in the background and refreshes the adapter on the UI thread; the loading flag keeps
 * the scroll listener from starting a second page meanwhile, and pageState holds the server's
 * total so paging stops once all items are in.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.util.StaggeredGridLayoutManagerBugFixed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the products of one wish list in a staggered grid and loads further pages as the user
 * scrolls near the end.
 */
public class WishListFragment extends Fragment {

	/**
	 * Host activity cast to PrineNex; read again in onCreate and onCreateView, and in
	 * onActivityResult when still null.
	 */
	public PrineNex activity;

	/** The currently selected wish list name. */
	public String wishListName = null;

	/** The currently rendered page index. */
	public int pageIndex = 0;

	/** The products loaded so far. */
	public List<JSONObject> products = null;

	/** The total number of matching items. */
	public CountHolder pageState;

	/** Request code of the login screen. */
	private static final int REQUEST_LOGIN = 300;

	/** The action bar. */
	public ActionBar actionBar;

	/**
	 * Assigned in onCreateView, so it is still null when onCreate builds the first adapter.
	 */
	public RecyclerView recyclerView;

	/**
	 * Created in onCreateView; both onConfigurationChanged and the scroll listener read it.
	 */
	public StaggeredGridLayoutManager layoutManager;

	/**
	 * The selection listener reads this field when it fires, so it queries whichever adapter is
	 * current.
	 */
	public ProductAdapter productAdapter;

	/* Executor handed to the product adapter. */
	public ExecutorService executor;

	/** The currently active action mode. */
	public ActionMode actionMode = null;

	/**
	 * Null until onCreateView; the load tasks test it to tell whether the views exist yet.
	 */
	public ProgressBar progressBar;

	/**
	 * Shown by LoadPageTask when a load leaves the list empty, hidden otherwise.
	 */
	public TextView emptyView;

	/** The wish list names adapter. */
	public WishListNameAdapter wishListNamesAdapter;

	/**
	 * Filled by the name tasks and round-tripped through the saved state under "listNames"; may be
	 * null.
	 */
	public String[] listNames = null;

	/**
	 * Guards the scroll listener against a second page request; each task sets it in onPreExecute
	 * and LoadPageTask clears it in onPostExecute once the views exist.
	 */
	public Boolean loading = false;

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The 190 passed here matches onCreateView, so the counts only differ when the screen
		// width really changed.
		int spanCount = layoutManager.getSpanCount();
		int newSpanCount = AppHelper.calculateSpanCount(activity, 190);

		if (newSpanCount != spanCount) {

			// Stays null only if the lookup below throws, and then the method returns.
			int[] firstVisibleItem = null;
			try {
				// Captured before the span count changes because the grid is laid out again
				// afterwards. If the lookup throws, the old span count and adapter stay.
				firstVisibleItem = layoutManager.findFirstVisibleItemPositions(null);
			}
			catch (Exception e) {
				e.printStackTrace();

				return;
			}

			// Set before the new adapter so the grid lays the items out with the new count.
			layoutManager.setSpanCount(newSpanCount);

			// The same products list is passed in, so the loaded pages survive the adapter swap.
			productAdapter = new ProductAdapter(activity, this, products, null, executor, recyclerView, pageState,
					new ProductAdapter.NavigationListener() {
						@Override public void onProductClick(int position)
						{
							activity.openProductDetails(position);
						}

						@Override public void onMoreLikeThis(int position)
						{
							activity.showCategory(position);
						}
					},
					new ProductAdapter.SelectionListener() {
						@Override public void onSelectionToggled(int position, int value, boolean isChecked)
						{

						}
					},
					new WishListActionModeCallback(this));

			// Setting an adapter rebinds every item, which loses the scroll position; hence the
			// scroll below.
			recyclerView.setAdapter(productAdapter);

			// Position of the first span only; the grid scrolls back to roughly where the user
			// was.
			if (firstVisibleItem != null && firstVisibleItem.length > 0) {
				layoutManager.scrollToPosition(firstVisibleItem[0]);
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String message = "onCreate savedInstanceState=" + savedInstanceState;

		activity = (PrineNex) getActivity();
		// A total of 0 keeps the scroll listener from paging until a first page reports
		// ResultsCount.
		pageState = new CountHolder(0);
		// Five worker threads, handed to the adapter.
		executor = Executors.newFixedThreadPool(5);
		// Copy-on-write because LoadPageTask appends from its background thread while the UI
		// thread reads the list.
		products = new CopyOnWriteArrayList<>();

		// Built before any view exists so the same adapter and list survive view recreation;
		// onCreateView only attaches it.
		productAdapter = new ProductAdapter(activity, this, products, null, executor, recyclerView, pageState,
				new ProductAdapter.NavigationListener() {
					@Override public void onProductClick(int position)
					{
						activity.openProductDetails(position);
					}

					@Override public void onMoreLikeThis(int position)
					{
						activity.showCategory(position);
					}
				},
				new ProductAdapter.SelectionListener() {
					@Override public void onSelectionToggled(int position, int value, boolean isChecked)
					{
						// Selection changes only update the subtitle while an action mode is open.
						if (actionMode == null) {
							return;
						}

						// Counted after the toggle, so checking a third item yields 3 and the
						// plural form for 3.
						int selected = productAdapter.getSelectedCount();
						getResources().getQuantityString(R.plurals.x_items_selected, selected, selected);

						String subtitle = getResources().getQuantityString(
								R.plurals.x_items_selected, selected, selected);

						actionMode.setSubtitle(subtitle);
						// Invalidating makes the action mode prepare its menu again, so it can
						// follow the new count.
						actionMode.invalidate();
					}
				},
				new WishListActionModeCallback(this));

		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// Each key falls back to its default when missing, e.g. pageIndex 0 and a total of 0.
			wishListName = savedInstanceState.getString("currentWishListName");
			pageIndex = savedInstanceState.getInt("currentPageIndex", 0);
			pageState = (pageState == null) ? new CountHolder(0) : pageState;
			pageState.value = savedInstanceState.getInt("totalMatchingItemsCount", 0);
			listNames = savedInstanceState.getStringArray("listNames");

			// On a malformed entry the products parsed before it stay in the list and the rest are
			// dropped.
			try {
				String[] productsState = null;
				productsState = savedInstanceState.getStringArray("products");
				products = products == null ? new CopyOnWriteArrayList<JSONObject>() : products;
				if (productsState != null) {
					for (String state : productsState) {
						// Each string is one product's JSON text, in the order onSaveInstanceState
						// wrote it.
						products.add(new JSONObject(state));
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override public void onDestroy()
	{
		// Shutdown lets queued work finish but accepts no new tasks after the fragment is gone.
		super.onDestroy();
		// The pool made in onCreate ends with the fragment.
		executor.shutdown();
	}

	public void loadPage(String wishListName, int pageIndex)
	{
		// execute() uses AsyncTask's default serial executor, so pages requested back to back are
		// fetched one after another.
		new LoadPageTask(wishListName, pageIndex).execute();
	}

	/**
	 * Result is three-valued: true means loaded, false means a JSON error, and null means no
	 * "Products" in the response, which sends the user to login.
	 */
	public class LoadPageTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Page and list name are fixed at construction, so later changes to the fragment's fields
		 * don't alter a request in flight.
		 */
		public int page;
		public String listName;

		public LoadPageTask(String wishListName, int pageIndex)
		{
			this.page = pageIndex;
			this.listName = wishListName;
		}

		@Override public void onPreExecute()
		{
			// Set before the view check, so paging stays blocked even when no views exist yet.
			loading = true;

			// Before onCreateView there are no views, and the first-page reset is skipped too.
			if (progressBar == null) {
				return;
			}

			// Page 0 (or below) starts over: the total and the list are cleared before the
			// request.
			if (page <= 0) {
				// first page: start from an empty list
				pageState.value = 0;
				// The adapter is told at once so the grid never shows items that are no longer in
				// the list.
				products.clear();
				productAdapter.notifyDataSetChanged();
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override public Boolean doInBackground(Void... args)
		{
			try {
				String.format("Requesting wishlist %s page %s sort %s", listName, page, PrineNexApplication.sortOption);
				// The sort option is read from the global setting at request time; a null result
				// or one without "Products" means the server refused the request.
				JSONObject pagination = PrineNexApi.getWishlistProducts(activity, this.listName, page,
						PrineNexApplication.sortOption);

				if ((pagination == null) || !pagination.has("Products")) {

					return null;
				}
				// getJSONArray throws JSONException if "Products" is not an array, which returns
				// false below.
				JSONArray items = pagination.getJSONArray("Products");

				// append this page's products
				for (int i = 0; i < items.length(); i++) {
					// Runs on the worker thread; the adapter is told only in onPostExecute.
					products.add(items.getJSONObject(i));
				}

				// This total is what the scroll listener compares against to stop paging.
				pageState.value = pagination.getInt("ResultsCount");

				return true;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached only after a JSONException; products appended before it stay in the list.
			return false;
		}

		@Override public void onPostExecute(Boolean result)
		{
			// The login screen is started, but the rest of the method still runs.
			if (result == null) {
				PrineNexApplication.startLoginForResult(activity, WishListFragment.this, true);
			}

			if (progressBar == null) {
				return;
			}

			// Hidden for every result, including the login and error cases.
			progressBar.setVisibility(View.GONE);
			loading = false;

			if ((activity == null) || (products == null)) {
				return;
			}

			// Counts all pages loaded so far, not just this one.
			final int total = products.size();

			// With nothing loaded, the empty view shows and the title and adapter are left as they
			// are.
			if (total == 0) {
				emptyView.setVisibility(View.VISIBLE);
				return;
			}

			emptyView.setVisibility(View.GONE);
			// The title shows pageState, the total reported by the server, rather than the number
			// loaded.
			activity.setTitle(String.format("(%s)", pageState));

			// One full refresh covers all items appended in doInBackground.
			productAdapter.notifyDataSetChanged();

			// Registered only after a non-empty load, so the context menu appears once products
			// are shown.
			registerForContextMenu(recyclerView);
		}
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = activity.getMenuInflater();
		// The wish list actions are inflated before super adds any of its own.
		inflater.inflate(R.menu.menu_context_wishlist, menu);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Same result convention as LoadPageTask: null when no names came back, false on a JSON error.
	 */
	public class LoadWishListNamesTask extends AsyncTask<Void, Void, Boolean> {

		@Override public void onPreExecute()
		{
			// Unlike LoadPageTask, this class defines no onPostExecute here.
			loading = true;

			if (progressBar == null) {
				return;
			}

			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override public Boolean doInBackground(Void... params)
		{
			try {
				// Written straight into the fragment's field from the worker thread.
				listNames = PrineNexApi.getWishlistNames(activity);
				// Maps a null name array to a null result, the login case in the shared
				// convention.
				return listNames != null ? true : null;
			}
			catch (JSONException e) {
				e.printStackTrace();

				return false;
			}
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View androidView = inflater.inflate(R.layout.fragment_wishlists, container, false);
		String message = "onCreateView savedInstanceState=" + savedInstanceState;
		String state = "totalMatchingItemsCount="
				+ pageState
				+ " currentWishListName="
				+ wishListName
				+ " currentPageIndex="
				+ pageIndex
				+ " products="
				+ products;

		// Read again because onCreate may have run with an earlier activity instance.
		activity = (PrineNex) getActivity();
		// Cleared until LoadPageTask sets the total as title.
		activity.setTitle(null);

		/* Get references to the view. */
		emptyView = (TextView) androidView.findViewById(R.id.view_empty);
		progressBar = (ProgressBar) androidView.findViewById(R.id.progressBar);

		recyclerView = (RecyclerView) androidView.findViewById(R.id.recycler_view);
		recyclerView.setLongClickable(false);
		recyclerView.setScrollBarStyle(RecyclerView.SCROLLBARS_INSIDE_OVERLAY);
		recyclerView.setScrollbarFadingEnabled(true);
		recyclerView.setMinimumWidth(185);
		// Fixed size tells RecyclerView that adapter changes never resize the view itself, which
		// saves layout passes.
		recyclerView.setHasFixedSize(true);

		// Must use the same width argument as onConfigurationChanged so span counts compare equal
		// there.
		layoutManager = new StaggeredGridLayoutManagerBugFixed(
				AppHelper.calculateSpanCount(activity, 190),
				StaggeredGridLayoutManager.VERTICAL);
		// With GAP_HANDLING_NONE the manager never moves items between spans to close gaps after
		// scrolling.
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
		recyclerView.setLayoutManager(layoutManager);

		// Attaches the adapter made in onCreate, so restored products appear without a new
		// request.
		recyclerView.setAdapter(productAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView rv, int dx, int dy)
			{
				super.onScrolled(rv, dx, dy);

				// Only the first span's last visible position is tested. Example: with 40 products
				// loaded of 100 matching, the next page starts once that position reaches 35 (40 -
				// 5); with 100 of 100 loaded, paging stops.
				int[] visibleItemPositions = layoutManager.findLastVisibleItemPositions(null);

				// manage auto paging
				if (!loading && (pageState.value > 0) && (products.size() > 0) && (products.size() < pageState.value)
							&& ((visibleItemPositions == null)
							|| (visibleItemPositions.length == 0)
							|| (visibleItemPositions[0] >= products.size() - 5))) {

					// AsyncTask.execute runs onPreExecute at once on this thread, so loading is
					// true before the next scroll event.
					pageIndex++;
					// The field keeps the incremented page so the next scroll asks for the page
					// after it.
					loadPage(wishListName, pageIndex);
				}
			}
		});

		/* Set up the action bar. */
		actionBar = activity.getSupportActionBar();
		// List mode must be on before WishListNamesTask installs its navigation callbacks.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Without a login the wish lists cannot be read, so the login screen is opened instead.
		if (PrineNexApplication.isLoggedIn()) {

			String adapterState = "mWishListNamesAdapter=" + wishListNamesAdapter + " listNames=" + listNames;

			// The task selects the current list when done, which leads to page 0 being loaded.
			new WishListNamesTask(this).execute();
		}

		else {
			/* Force the user to login to continue. */
			PrineNexApplication.startLoginForResult(activity, this, false);
		}

		// Returned with the grid possibly empty; content arrives once a list is selected.
		return androidView;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The fragment may have no cached activity yet when the result arrives.
		if (activity == null) {
			activity = (PrineNex) getActivity();
		}

		// Only the login result is handled; other request codes are ignored.
		switch (requestCode) {
			// Matched against the constant 300; other request codes fall through the switch
			// untouched.
			case REQUEST_LOGIN:
				// check if the login was successful and respond accordingly
				if (resultCode == Activity.RESULT_OK) {
					// A fresh names task reselects a list and reloads it from page 0.
					new WishListNamesTask(this).execute();
				}

				break;
		}
	}

	@Override public void onSaveInstanceState(Bundle oldInstanceState)
	{
		// super runs first so the fragment's own state is saved before these keys are added.
		super.onSaveInstanceState(oldInstanceState);

		oldInstanceState.putString("currentWishListName", wishListName);
		oldInstanceState.putInt("currentPageIndex", pageIndex);
		// Saving the total lets the scroll listener keep paging at once after restore.
		oldInstanceState.putInt("totalMatchingItemsCount", pageState.value);
		oldInstanceState.putStringArray("listNames", listNames);

		// Products are saved as JSON text and parsed back in onCreate.
		String[] productsState = new String[products.size()];
		for (int i = 0; i < products.size(); i++) {
			// toString yields the JSON text that onCreate parses back with new JSONObject.
			productsState[i] = products.get(i).toString();
		}

		oldInstanceState.putStringArray("products", productsState);
	}

}
