/*
 * Shows the shopping cart as a paged product grid and runs checkout either in an embedded web view
 * or in an external browser. onCreateView builds the grid and calls loadCartPage(0). Each
 * CartPageTask reads the next slice of up to ten SKUs from the shared cart manager, fetches their
 * details off the UI thread and appends them to the products list that the adapter also holds.
 * Scrolling near the end of the loaded rows requests the next slice, guarded by the loading flag.
 * The adapter's remove callback edits the cart manager directly and drops the row. Checkout may
 * first require login, which is retried from onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrefActivity;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.util.StaggeredGridLayoutManagerBugFixed;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment
{
	public PrineNex activity;
	public Menu optionsMenu;

    public ActionBar actionBar;
    /**
     * Rows shown by the grid; the same list instance is handed to the adapter, so it is cleared
     * and appended in place rather than replaced.
     */
    public List<JSONObject> products;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true the scroll listener
	 * starts no new page.
	 */
	public Boolean loading = false;
	public RecyclerView recyclerView;
	public StaggeredGridLayoutManager layoutManager;
	public ProductAdapter adapter;
	public ProgressBar categoryProgressBar;
	public ProgressBar webviewProgressBar;
	public TextView emptyView;
	/**
	 * Index of the last requested ten-SKU slice; loadCartPage(0) resets it to 0 and the scroll
	 * listener increments it.
	 */
	public int pageIndex = 0;
	public WebView webView;
	public FloatingActionButton checkoutButton;
    /**
     * Remove-confirmation dialog that is showing or was last shown; it is checked so that only one
     * can be open at a time.
     */
    public AlertDialog dialog = null;
    
    /**
     * Five-thread pool created in onCreate, handed to the adapter and shut down in onDestroy.
     */
    public ExecutorService executor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_shoppingcart, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked for the cart menu.
        setHasOptionsMenu(true);
        
        // The host must be the app's main activity type; any other host makes this cast throw.
        this.activity = (PrineNex)getActivity();
        this.actionBar = this.activity.getSupportActionBar();
        if (actionBar != null)
        {
        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        activity.setTitle("Cart");
        
		categoryProgressBar = (ProgressBar) view.findViewById(R.id.category_progressBar);
		emptyView = (TextView) view.findViewById(R.id.category_empty);
		
		webView = (WebView) view.findViewById(R.id.webview);
		webviewProgressBar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
		
		checkoutButton = (FloatingActionButton) view.findViewById(R.id.fab_checkout);
		checkoutButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
           {
               loadCheckout();
           }
        });
		
		this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		this.recyclerView.setLongClickable(false);
		this.recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.recyclerView.setScrollbarFadingEnabled(true);
		this.recyclerView.setMinimumWidth(285);
		this.recyclerView.setHasFixedSize(true);
		
        // AppHelper derives the column count from a per-column width of 285 plus 5, the same 285
        // as the minimum width above; onConfigurationChanged uses the same figure to decide
        // whether to rebuild.
        this.layoutManager = new StaggeredGridLayoutManagerBugFixed(AppHelper.calculateSpanCount(activity,(285 + 5)), StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        this.recyclerView.setLayoutManager(layoutManager);
		
	    // The adapter already exists here because onCreate, which calls setupAdapter, runs before
	    // this method.
	    this.recyclerView.setAdapter(this.adapter);
    		
		// Handle Initial Cart Load
	    if (this.products == null || this.products.size() == 0)
	    {
			// Fetches only when nothing is loaded yet, so a view recreated for the same fragment
			// keeps its rows instead of refetching them.
			this.loadCartPage(0);
	    }
    	
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                     
                // With a null argument the layout manager allocates a new array with one entry per
                // span; only the first span's entry is checked below.
                int[] lastVisiblePositions = CartFragment.this.layoutManager.findLastVisibleItemPositions(null);
                    
                // Load page if needed:
                if (!loading && PrineNexApplication.cartManager.getItemCount() > 0)
                {
                	// Pages are added only after the first page has produced rows, and only while
                	// fewer rows exist than the cart's item count.
                	if (products.size() > 0 && products.size() < PrineNexApplication.cartManager.getItemCount())
                	{
                		// Triggers when the first span's last visible position is within five of
                		// the end; for example, with 10 rows loaded, position 5 or more requests
                		// the next page.
                		if (lastVisiblePositions == null || lastVisiblePositions.length == 0 || lastVisiblePositions[0] >= products.size() - 5)
                        {               			
                			// The index is bumped before the call, and CartPageTask takes it as
                			// the next 10-SKU slice.
                			++pageIndex;
                			loadCartPage(pageIndex);
                		}
                	}
                }
            }
        });
        
        return view;
    }
    
    public void loadCartPage(int pageIndex)
    {
        // Page 0 means a full reload: the page counter, the rows and the adapter are all reset
        // before the task starts.
        if (pageIndex == 0)
        {
        	// Scrolling starts again after the first page.
        	this.pageIndex = 0;
        	if (products != null)
        	{
        		products.clear();
        	}
        	
        	if (adapter != null)
        	{
                adapter.notifyDataSetChanged();
        	}
        }
        
        // Each call creates a new task because an AsyncTask instance can run only once.
        new CartPageTask(pageIndex).execute();
    }
    
    /**
     * Runs in three steps: onPreExecute on the UI thread picks the SKUs of the requested slice,
     * doInBackground fetches their product JSON, and onPostExecute appends the result and updates
     * the views.
     */
    public class CartPageTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * SKUs of this slice. It stays null when the cart is empty or the slice index is past the
		 * last page, and doInBackground then fetches nothing.
		 */
		public int[] pageSkus = null;
		public int itemCount = 0;
		public int _pageIndex = 0;
		// Filled on the worker thread and added to products in onPostExecute, on the UI thread.
		public List<JSONObject> pageProducts = new ArrayList<JSONObject>();
		
		public CartPageTask(int pageIndex)
		{
        	// The caller's index is the 10-SKU slice, so 1 gives SKUs 10..19.
        	this._pageIndex = pageIndex;
		}
		
		@Override
		public void onPreExecute()
		{
			// Set before any early return, so every started task marks loading.
			loading = true;
           	itemCount = PrineNexApplication.cartManager.getItemCount();
           	if (itemCount == 0)
           	{
           		emptyView.setVisibility(View.VISIBLE);
           		return;
           	}
           	else
           	{
               	// Floor of the item count over ten: 25 items give 2, so slices 0, 1 and 2 pass and
               	// slice 3 is rejected. With exactly 20 items, slice 2 still passes and yields an
               	// empty range.
               	int cartPageCount = (int) Math.floor((float) itemCount / (float) 10);
               	if (cartPageCount < _pageIndex)
               	{
               		Log.wtf("Cart", "_pageIndex " + _pageIndex + " is greater than cartPageCount: " + cartPageCount);
               		return;
               	}
           		
        	    // The slice is taken in the iteration order of the cart map's key set, so page
        	    // boundaries follow that order.
        	    Integer[] cartSkus = new Integer[PrineNexApplication.cartManager.cartItems.size()];
        	    cartSkus = PrineNexApplication.cartManager.cartItems.keySet().toArray(cartSkus);
        	    // Slice k covers key positions k*10 up to k*10+10, capped at the item count; with
        	    // 25 items, slice 2 copies positions 20 to 24, which is five SKUs.
        	    Integer[] pageSkuArrayList = Arrays.copyOfRange(cartSkus, _pageIndex * 10, Math.min((_pageIndex * 10) + 10, itemCount));
        	    // Unboxed into a primitive array, the form the product request takes.
        	    pageSkus = new int[pageSkuArrayList.length];
        	    for (int i = 0; i < pageSkuArrayList.length; ++i)
        	    {
        	    	pageSkus[i] = pageSkuArrayList[i];
        	    }
           		
            	if (categoryProgressBar == null)
            	{
            		return;
            	}
            	
            	// The full-screen spinner shows only for the first slice; later slices load
            	// without it.
            	if (_pageIndex <= 0)
               	{
            		categoryProgressBar.setIndeterminate(true);
            		categoryProgressBar.setVisibility(View.VISIBLE);
               	}
              }          
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			Boolean success = false;
			// With nothing to fetch the task reports failure, and onPostExecute then only hides
			// the spinner and clears loading.
			if (pageSkus == null || pageSkus.length == 0)
			{
				return success;
			}
			
			try
			{
		        JSONObject response = PrineNexApi.getSpecificProducts(getActivity(), pageSkus);
		        // Success needs a response with a Products key; a null Products value still counts
		        // as success but adds no rows.
		        if (response != null && response.has("Products"))
		        {
					if (response.has("Products") && !response.isNull("Products"))
					{
						JSONArray items = response.getJSONArray("Products");
						for (int i = 0; i < items.length(); i++)
						{
							pageProducts.add(items.getJSONObject(i));
						}
					}
					success = true;
		        }
			}
			catch (JSONException e)
			{
				// A parse error stops the loop and the task reports failure, but rows parsed
				// before it are still appended, because onPostExecute adds pageProducts whatever
				// the result.
				e.printStackTrace();
			}
			
			return success;
		}
		
        @Override
        public void onPostExecute(Boolean result)
        {
			// Rows are appended before any check, so they reach the list even when the result is
			// false or the activity has gone.
			products.addAll(pageProducts);
			if (categoryProgressBar == null)
			{
				return;
			}
			
           	categoryProgressBar.setVisibility(View.GONE);
           	// loading is reset only after the progress-bar check above has passed.
           	loading = false;
           	if (getActivity() == null)
           	{
               return;
           	}
           	
            if (result)
            {
               	// A successful fetch that leaves the list empty shows the empty message.
               	if (products.size() == 0)
               	{
               		emptyView.setVisibility(View.VISIBLE);
               	}
               	else
               	{
        			emptyView.setVisibility(View.GONE);
        			if (recyclerView.getAdapter() == null)
        			{
                        recyclerView.setAdapter(adapter);
        			}
        			
                   	adapter.notifyDataSetChanged();
               	}
            }
        }
	}

	/**
	 * If startLoginForResult returns true, login is under way and this returns at once;
	 * onActivityResult calls it again after a successful result. Needs optionsMenu, which
	 * onPrepareOptionsMenu sets.
	 */
	public final void loadCheckout()
	{
		if (PrineNexApplication.startLoginForResult(this.activity, this, false))
		{
			return;
		}
		
        // CookieSyncManager must exist before its sync call below; on older platform versions that
        // sync is what persists the cookie.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clears session cookies left from an earlier visit before the current session is set as a
        // cookie on the shop host.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie("https://m.shop.example", "SSO=" + PrineNexApplication.session + ";Domain=m.shop.example");
        CookieSyncManager.getInstance().sync();
        
        final HashMap<String, String> extraHeaders = new HashMap<String, String>();
        // These headers go with every load from the web view, including the in-app navigations
        // below.
        extraHeaders.put("x-ftapp", "true");
        extraHeaders.put("x-requested-with", "XMLHttpRequest");
        
		// Once the web view is showing, the same menu item opens the cart in a browser instead;
		// see onOptionsItemSelected.
		this.optionsMenu.findItem(R.id.menu_Checkout).setTitle("Browser Checkout");
		this.webView.setVisibility(View.VISIBLE);
		this.checkoutButton.setVisibility(View.GONE);
		this.webView.setPadding(5, 5, 5, 20);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	     {
	        // Lets HTTPS pages include some HTTP content; this setter exists only from API 21.
	        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	     }
	     this.webView.setWebChromeClient(new WebChromeClient() {
	    	
	    	@Override
	    	public void onProgressChanged(WebView view, int progress)
	    	{
	    		// The bar tracks page loading and hides at 100 percent; shouldOverrideUrlLoading
	    		// shows it again for each in-app load.
	    		webviewProgressBar.setProgress(progress);
	    		if (progress == 100)
	    		{
		    		webviewProgressBar.setVisibility(View.GONE);
	    		}
	    	}
	     });
	     
	     // Matches a whole path such as /p/1234567, /products/1234567, /c/1234, /category/1234 or
	     // /categories/1234: seven digits after a product prefix, or four after a category prefix.
	     final Pattern internalLinkPattern = Pattern.compile("((\\/p(roduct)?(s)?\\/\\d{7}\\b)|(\\/c(ategor)?(y|(ies))?\\/\\d{4}\\b))");
	     this.webView.setWebViewClient(new WebViewClient()
	     {
	        @Override
	        public void onPageFinished(WebView view, String url) {}
	
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {}
	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        	Uri uri = Uri.parse(url);
        		// Links on the shop host or on either of the two payment host suffixes stay in the
        		// app, compared in lower case; any other host goes to an outside app.
        		if(uri.getHost() != null && (uri.getHost().toLowerCase().endsWith(".shop.example") || uri.getHost().toLowerCase().endsWith(".paypal.com") || uri.getHost().toLowerCase().endsWith(".bitpay.com")))
        		{        			
        			// matches() needs the whole path to fit, so /product/1234567/extra does not
        			// count as a product link.
        			if(internalLinkPattern.matcher(uri.getPath()).matches())
        			{
        				// Capture product clicks:
        				try
        				{
	        				// For /category/1234 the segments are category and 1234. A first
	        				// segment starting with c opens category 1234 natively, and anything
	        				// else opens the number as a product.
	        				List<String> products = uri.getPathSegments();
	        				if (products.get(0).toLowerCase().startsWith("c"))
	        				{
	        					activity.showCategory(Integer.parseInt(products.get(1)));
	        				}
	        				else
	        				{
	        					activity.openProductDetails(Integer.parseInt(products.get(1)));
	        				}
        				}
        				catch (Exception e)
        				{
        					// If native navigation throws, the link loads in the web view instead,
        					// with the cart's progress bar shown.
        					e.printStackTrace();
							categoryProgressBar.setProgress(0);
							categoryProgressBar.setVisibility(View.VISIBLE);
							view.loadUrl(url, extraHeaders);
        				}
        				return true;
        			}

        			// Capture other "in-app" webviews.
        			webviewProgressBar.setProgress(0);
					webviewProgressBar.setVisibility(View.VISIBLE);
        			view.loadUrl(url, extraHeaders);
        			return true;
        		}

        		// Kick off the default behavior.
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		// Other hosts are handed to whichever app handles ACTION_VIEW for the link.
        		try
        		{
        			startActivity(intent);
        		}
        		catch (ActivityNotFoundException ex)
        		{
        			// No app handles the link, so the checkout page stays as it is.
        			ex.printStackTrace();
        		}
        		// Every path returns true, so the web view never loads a URL on its own; loads
        		// happen only through the explicit loadUrl calls.
        		return true;
	        }
	     });
         
	     webviewProgressBar.setVisibility(View.VISIBLE);
	     // The cart contents travel in the i parameter, taken from cartManager.toString().
	     // The session goes only in the SSO cookie set above, never in the URL.
	     this.webView.loadUrl("https://m.shop.example/Checkout/Cart?i=" + PrineNexApplication.cartManager.toString(), extraHeaders);
	}

	/**
	 * Opens the checkout cart page in an external browser, preferring one fixed browser package
	 * and falling back to any app that handles the link when that package is missing.
	 */
	public final void openCartInBrowser()
	{
    	// Only the item list is sent; the session token would stay in the browser's history.
    	String cartUrlString = "https://m.shop.example/Checkout/Cart?i=" + PrineNexApplication.cartManager.toString();
    	Uri cartUrl = Uri.parse(cartUrlString);
   		Intent intent = new Intent(Intent.ACTION_VIEW, cartUrl);
   		// The application id lets the browser reuse one window for links coming from this app.
   		intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.prinenex.store");
   		intent.setPackage("com.android.chrome");
   		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
     		// Clearing the package lets the system choose any handler; if none exists, this second
     		// call throws ActivityNotFoundException to the caller.
     		intent.setPackage(null);
     		startActivity(intent);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The image pool made in onCreate ends with the fragment.
		executor.shutdown();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.activity = (PrineNex)getActivity();    			
		// The pool and the adapter are made here, before onCreateView, so on first creation the
		// adapter receives the view fields while they are still unset.
		this.executor = Executors.newFixedThreadPool(5);
		this.setupAdapter();
		// A sync is scheduled only for a logged-in user; its callback refreshes the grid and
		// reloads from the first page.
		if (PrineNexApplication.isLoggedIn())
		{
			PrineNexApplication.cartManager.scheduleSync(this.activity, false, new Callable<Void>() {
				@Override
				public Void call()
				{
					adapter.notifyDataSetChanged();
					loadCartPage(0);
					return null;
				}});
		}
	}
	

	/**
	 * Builds a new adapter around the existing products list, creating the list only the first
	 * time, so rows survive a rebuild. onCreate and onConfigurationChanged call it.
	 */
	public final void setupAdapter()
	{			
		if (products == null)
		{
			products = new ArrayList<JSONObject>();
		}
		
        this.adapter = new ProductAdapter(this.activity, this, 0, null, products, categoryProgressBar, executor, this.recyclerView, new CountHolder(), new ProductAdapter.NavigationListener() {
			@Override
			public void onMoreLikeThis(int categoryId)
			{
				// Opens a new instance of the host activity on the given category.
				Intent intent = new Intent(CartFragment.this.activity, PrineNex.class);
		         intent.putExtra("CategoryID", categoryId);
				startActivity(intent);
			}
			
			@Override
			public void onProductClick(int skuId)
			{
				Intent intent = new Intent(CartFragment.this.activity, ProductDetailsActivity.class);
				intent.putExtra("SKU", skuId);
		        startActivity(intent);
			}
		}, 1, new ProductAdapter.CartQuantityListener() {
			@Override
			public void onRemoveRequested(final int position, final int sku)
			{
            	// Repeat requests are ignored while a confirmation dialog is showing.
            	if (dialog != null && dialog.isShowing())
            	{
            		return;
            	}
            	
        		// A position outside the loaded rows is ignored, so a stale index never reaches
        		// products.get.
        		if (position < 0 || products.size() <= position)
        		{
        			return;
        		}

        		try
        		{
	        		// The dialog message is the row's Name field; if that field is missing, the
	        		// JSONException means no dialog is shown.
	        		dialog = new AlertDialog.Builder(CartFragment.this.activity)
	        			.setTitle(CartFragment.this.getString(R.string.remove_from_card_question))
	        			.setMessage(products.get(position).getString("Name"))
	        			.setPositiveButton(CartFragment.this.getString(R.string.remove), new DialogInterface.OnClickListener()
	        			{
	        					@Override
	        					public void onClick(DialogInterface dialog, int which)
	        					{		
	        						Activity currentActivity = CartFragment.this.activity;
	        						// The SKU is removed from the cart map, the cart is saved and
	        						// the SKU is recorded once in pendingSkus before a forced sync
	        						// is scheduled.
	        						PrineNexApplication.cartManager.cartItems.remove(Integer.valueOf(sku));
	        						PrineNexApplication.cartManager.saveCart();
	        						if (!PrineNexApplication.cartManager.pendingSkus.contains(sku))
	        						{
	        							PrineNexApplication.cartManager.pendingSkus.add(Integer.valueOf(sku));
	        						}
	        						
	        						// The snackbar and the sync need the activity; the row itself
	        						// is removed from the list either way.
	        						if (currentActivity != null)
	        						{
	        							View coordinator = currentActivity.findViewById(R.id.coordinatorLayout);
	        							if (coordinator != null)
	        							{
	        								Snackbar.make(coordinator, currentActivity.getString(R.string.removed_from_cart), Snackbar.LENGTH_SHORT).show();
	        							}
	        							PrineNexApplication.cartManager.scheduleSync(currentActivity, true, null);
	        						}
	        						
	        						// Uses the position captured when the dialog opened, then
	        						// refreshes the whole adapter.
	        						products.remove(position);
	        						adapter.notifyDataSetChanged();
	        					}
	        				}
	        			).setNegativeButton(CartFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
	        			{
	        					@Override
	        					public void onClick(DialogInterface dialog, int which)
	        					{
	        						// Cancelling also refreshes the grid before the dialog closes.
	        						adapter.notifyDataSetChanged();
	        				        dialog.cancel();
	        					}
	        		        }).show();
        		}
        		catch (JSONException e)
        		{
        			e.printStackTrace();
        		}
			}
		}, null, null);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {        
        inflater.inflate(R.menu.menu_cart, menu);
    }

	@Override
	public void onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Keeps the menu so that loadCheckout can retitle the checkout item.
		this.optionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_Preferences:
			{
	        	if (this.activity == null)
	        	{
	        		this.activity = (PrineNex)getActivity();
	        	}
	        	
	        	PrineNex activity = this.activity;
	            Intent settingsActivity = new Intent(activity, PrefActivity.class);
	            startActivity(settingsActivity);
	            return true;
			}
			case R.id.menu_Checkout:
			  	// The first press shows checkout in the web view; once it is visible, the same
			  	// item opens the cart in a browser.
			  	if (this.webView.getVisibility() != View.VISIBLE)
			  	{
			  		loadCheckout();
			  	}
			  	else	
			  	{
					openCartInBrowser();
			  	}
				return true;
				
			case R.id.menu_CheckoutInBrowser:
				openCartInBrowser();
				return true;
			case R.id.menu_OpenInBrowser:
				// As in openCartInBrowser, only the item list is sent, never the session token.
				String cartUrlString = "https://m.shop.example/ShoppingCart?i=" + PrineNexApplication.cartManager.toString();
		    	// Same browser preference and fallback as openCartInBrowser, but for the shopping
		    	// cart page rather than the checkout cart page.
		    	Uri cartUrl = Uri.parse(cartUrlString);
		   		Intent intent = new Intent(Intent.ACTION_VIEW, cartUrl);
		   		intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.prinenex.store");
		   		intent.setPackage("com.android.chrome");
		   		try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
		     		intent.setPackage(null);
		     		startActivity(intent);
				}
				return true;
			
			default:
		        return super.onOptionsItemSelected(item);
       	}
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        try
        {
        	// Rebuilds only when the computed column count changes, for example from 2 to 3
        	// columns after rotating.
        	int startingSpanCount = this.layoutManager.getSpanCount();
        	int endingSpanCount = AppHelper.calculateSpanCount(this.activity,(285 + 5));
        	
        	if (endingSpanCount != startingSpanCount)
        	{
           		// First visible positions are saved before the span change so the grid can scroll
           		// back to the first span's item.
           		int[] lastVisiblePositions = this.layoutManager.findFirstVisibleItemPositions(null);
           		this.layoutManager.setSpanCount(endingSpanCount);
           		// A fresh adapter is attached around the same products list, so no reload is
           		// needed.
           		this.setupAdapter();
                this.recyclerView.setAdapter(this.adapter);
        		if (lastVisiblePositions != null && lastVisiblePositions.length > 0)
        		{
               		this.layoutManager.scrollToPosition(lastVisiblePositions[0]);
        		}
        	}
        }
        catch (Exception e) {}
    }
    
    @Override
    public void onDetach()
    {
    	super.onDetach();
    	try
    	{
    		// Hides the web view progress bar on detach; any exception, such as one from a bar
    		// that was never created, is ignored.
    		webviewProgressBar.setVisibility(View.GONE);
    	}
    	catch (Exception ex) {}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	if (this.activity == null)
    	{
    		this.activity = (PrineNex)getActivity();
    	}
    	
    	// Only request code 300 is handled, and only a RESULT_OK result retries checkout.
    	if (requestCode == 300)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			loadCheckout();
    		}
    	}
    }
}
