/*
 * Shows one product, chosen by the int extra "SKU", as a set of tabs. onCreate checks the SKU and
 * wires the toolbar, pager and add-to-cart button. It then starts ProductLoadTask, which fetches
 * the product JSON in the background and stores it, along with its rating, thread and related
 * counts, in fields. On completion the task fills the pager adapter with description and specs
 * pages, optional reviews and related pages, and a forum page last. SsoLoginTask separately
 * refreshes a sign-on token kept in shared application state. The loaded product also feeds the
 * share intent and the title on later tabs, and back presses first walk the forum page's web
 * history.
 */
package com.prinenex.store;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrefActivity;
import com.prinenex.android.R;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.MessageBuilder;
import unnamed.WishlistSaveTask;
import unnamed.WishlistViewListener;
import unnamed.DialogCancelListener;
import unnamed.ViewProductOnWebListener;
import unnamed.DismissAndFinishListener;
import unnamed.DescriptionFragment;
import unnamed.PrineNexApi;
import unnamed.ForumFragment2;
import unnamed.RelatedProductsFragment;
import unnamed.ProductReviewsFragment;
import unnamed.ProductSpecsFragment;
import unnamed.ProductPagerAdapter;

public class ProductDetailsActivity extends AppCompatActivity {

	/**
	 * Zero means no product; onCreate finishes for any value not above zero.
	 */
	public int sku = 0;
	/**
	 * Set before a wishlist save starts and cleared in its onPostExecute, so repeated taps cannot
	 * start overlapping saves.
	 */
	public boolean favouriteInProgress = false;
	/**
	 * Written by ProductLoadTask on its background thread and read in onPostExecute to decide
	 * which tabs exist and how they are titled.
	 */
	public int ratingSampleSize = 0, threadCount = 0, relatedCount = 0;
	public String pageTitle = null;
	/**
	 * Null until a load succeeds, and reset to null when loading fails.
	 */
	public JSONObject product = null;
	public ProgressBar progressBar;
	public ProductPagerAdapter pagerAdapter;
	public Menu optionsMenu;
	public MenuItem favouriteItem, searchItem;
	public TabLayout tabLayout;
	public ViewPager viewPager;
	public ShareActionProvider shareProvider;

	public GoogleApiClient apiClient;
	public Uri webUri, appUri;

	/**
	 * Returns null when the product has not loaded or any of the five fields is missing or
	 * mistyped.
	 */
	public Intent createShareIntent() {
		if (product == null) return null;
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		try {
			return AppHelper.createShareIntent(product.getString("Name"),
					product.getString("OptionName"),
					product.getDouble("Price"),
					product.getInt("SKU"),
					product.getBoolean("NonFreeShipping")
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public FloatingActionButton addToCartButton;
	@Override
	public void onBackPressed() {
		boolean callSuper = true;
		// Only the last page gets special handling, because onPostExecute always appends the forum
		// page last; the size check keeps getFragment inside the fragments list.
		if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
			ForumFragment2 forumFragment2 = null;
			if (pagerAdapter.fragments.size() > viewPager.getCurrentItem()) {
				if (pagerAdapter.getFragment(viewPager.getCurrentItem()) != null) {
					forumFragment2 = (ForumFragment2) pagerAdapter.getFragment(viewPager.getCurrentItem());
				}
			}
			if (forumFragment2 == null) Log.wtf("onBackPressed()", "Fragment cannot be casted as forums!");
			else if (forumFragment2.webView.canGoBack()) {
				forumFragment2.webView.goBack();
				callSuper = false;
			}
		}
		if (callSuper) super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// finish() does not end onCreate, so the isFinishing check below is what stops setup; a
		// missing extra leaves sku at 0 and is caught by the next test.
		if (intent == null || !intent.hasExtra("SKU")) finish();
		else sku = intent.getIntExtra("SKU", 0);
		if (sku <= 0) finish();
		if (isFinishing()) return;

		setTitle(MessageBuilder.start("SKU ").append(sku).toString());
		setContentView(R.layout.activity_product_details);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager(), ProductDetailsActivity.this);
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected (int position) {
				// Pages 0 and 1 are description and specs; later pages show the product name and
				// hide the cart button. If the product is not loaded, the exception is dropped and
				// the title stays unchanged.
				if (position > 1) {
					try {
						setTitle(product.getString("Name"));
					} catch (Exception ignored) {}
					addToCartButton.setVisibility(View.GONE);
				} else {
					setTitle(MessageBuilder.start("SKU ").append(sku).toString());
					addToCartButton.setVisibility(View.VISIBLE);;
				}
			}

			@Override
			public void onPageScrollStateChanged (int state) { }
		});

		progressBar = (ProgressBar) findViewById(R.id.product_progressBar);
		// The product load starts before the network dialog and the sign-on task, which run
		// independently of it.
		new ProductDetailsActivity.ProductLoadTask(sku).execute();
		PrineNexApi.showNoNetworkDialog(this);
		new ProductDetailsActivity.SsoLoginTask().execute();

		// Both addresses identify this product for the app indexing action ended in onStop.
		appUri = Uri.parse("android-app://com.prinenex.android/https/www.shop.example/product/".concat(String.valueOf(sku)));
		webUri = Uri.parse(MessageBuilder.start("https://www.shop.example/product/").append(sku).toString());
		apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

		addToCartButton = (FloatingActionButton) findViewById(R.id.add_to_cart);
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				PrineNexApplication.cartManager.addItem(sku, 1, ProductDetailsActivity.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_store, menu);

		optionsMenu = menu;
		favouriteItem = menu.findItem(R.id.menu_Favourite);
		// On this screen the favourite action is shown and product search is hidden.
		favouriteItem.setVisible(true);
		searchItem = menu.findItem(R.id.menu_SearchProduct);
		searchItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_Favourite:
				// A true result from startLoginForResult ends handling without saving; a save also
				// never starts while one is already running.
				if (PrineNexApplication.startLoginForResult(ProductDetailsActivity.this, null, false)) return true;
				else if (favouriteInProgress) return true;
				favouriteInProgress = true;
				WishlistSaveTask wishlistSaveTask = new WishlistSaveTask(
						ProductDetailsActivity.this,
						PrineNexApplication.defaultWishlist,
						null,
						sku,
						true,
						false,
						progressBar
				) {
					@Override
					public void onPostExecute(Object result) {
						Boolean ok = (Boolean) result;
						ok.toString();
						if (this.progressBar != null) this.progressBar.setVisibility(View.GONE);
						if (ok) {
							Snackbar snackbar = Snackbar.make(
									ProductDetailsActivity.this.findViewById(R.id.coordinatorLayout),
									getString(R.string.added_to_your_wishlist),
									Snackbar.LENGTH_SHORT);
							snackbar.setAction(
									getString(R.string.View),
									new WishlistViewListener(this)
							);
							snackbar.show();
						}
						favouriteInProgress = false;
					}
				};
				wishlistSaveTask.execute(new Void[0]);
				return true;
			case R.id.menu_Preferences:
				startActivity(new Intent(ProductDetailsActivity.this, PrefActivity.class));
				return true;
			case R.id.menu_AddToCart:
				PrineNexApplication.cartManager.addItem(sku, 1, ProductDetailsActivity.this);
				return true;
			case R.id.menu_OpenInBrowser:
				Intent intent;
				try {
					// Opens the mobile product page in one named browser package first; if that
					// package is missing, the restriction is cleared so any handler can open it.
					// The outer catch covers the case where none exists.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/p/".concat(String.valueOf(sku))));
					intent.putExtra("com.android.browser.application_id", "com.prinenex.store");
					intent.setPackage("com.android.chrome");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						intent.setPackage(null);
						startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return  true;
		}
        // Returning false for any other item leaves it to other handlers.
        return false;
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs only when the menu already exists; onPostExecute repeats this after loading, since
		// the share intent is null until the product is present.
		if (optionsMenu != null) {
			MenuItem shareItem = optionsMenu.findItem(R.id.menu_Share);
			if (shareItem != null) {
				shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
				if (shareProvider != null) shareProvider.setShareIntent(createShareIntent());
			}
		}
	}

	@Override
	public void onStop() {
		// Ends the view action built from pageTitle and the two addresses; failures are logged so
		// super.onStop still runs.
		try {
			Action action = Action.newAction(
					Action.TYPE_VIEW,
					pageTitle,
					webUri,
					appUri
			);
			AppIndex.AppIndexApi.end(apiClient, action);
			apiClient.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onStop();
	}

	public class ProductLoadTask extends AsyncTask<Void, Void, Boolean> {
		public int sku;
		public final ProductDetailsActivity activity = ProductDetailsActivity.this;

		public ProductLoadTask(int sku) {
			this.sku = sku;
		}

		/**
		 * Searches by SKU and uses only the first product returned. "ProductRatingSampleSize" is
		 * required, while "ThreadCount" and "RelatedProducts" are optional. Any exception resets
		 * product to null and yields false.
		 */
		public Boolean doInBackground(Void... results) {
			boolean ok = false;
			try {
				JSONArray products = PrineNexApi
					.searchProducts(ProductDetailsActivity.this, sku, 0, 0, "", null, "")
					.getJSONArray("Products");
				if (products != null && products.length() != 0) {
					product = products.getJSONObject(0);
					ratingSampleSize = product.getInt("ProductRatingSampleSize");
					if (product.has("ThreadCount")) threadCount = product.getInt("ThreadCount");
					if (product.has("RelatedProducts") && !product.isNull("RelatedProducts")) {
						relatedCount = product.getJSONArray("RelatedProducts").length();
					}
					ok = true;
				}
			} catch (Exception ex) {
				product = null;
				ex.printStackTrace();
			}
			return ok;
		}

		public void onPostExecute(Boolean ok) {
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			// If the adapter already has pages, they are left alone, so a repeated load cannot add
			// duplicate tabs.
			if (viewPager.getAdapter().getCount() > 0) return;

			if (ok) {
				try {
					// The adapter keeps three parallel lists, so each page must add exactly one
					// class name, title and argument bundle at the same index.
					ProductPagerAdapter adapter = ((ProductPagerAdapter) viewPager.getAdapter());
					String specsTag = DescriptionFragment.class.getName();
					String specsTitle = getString(R.string.Description);
					adapter.fragmentClasses.add(specsTag);
					adapter.pageTitles.add(specsTitle);
					adapter.fragmentArgs.add(null);
					specsTag = ProductSpecsFragment.class.getName();
					specsTitle = getString(R.string.Specifications);
					adapter.fragmentClasses.add(specsTag);
					adapter.pageTitles.add(specsTitle);
					adapter.fragmentArgs.add(null);

					// A reviews tab appears only when there are ratings; a count of 12 gives a
					// title like "Reviews (12)", with the SKU passed as an argument.
					if (ratingSampleSize > 0) {
						Bundle ratingArgs = new Bundle();
						ratingArgs.putInt("SKU", ProductDetailsActivity.this.sku);
						specsTag = ProductReviewsFragment.class.getName();
						specsTitle = String.format("%s (%s)", getString(R.string.Reviews), ratingSampleSize);
						adapter.fragmentClasses.add(specsTag);
						adapter.pageTitles.add(specsTitle);
						adapter.fragmentArgs.add(ratingArgs);
					}

					if (relatedCount > 0) {
						specsTag = RelatedProductsFragment.class.getName();
						specsTitle = String.format("%s (%s)", getString(R.string.Related), relatedCount);
						adapter.fragmentClasses.add(specsTag);
						adapter.pageTitles.add(specsTitle);
						adapter.fragmentArgs.add(null);
					}

					Bundle discArgs = new Bundle();
					discArgs.putInt("SKU", ProductDetailsActivity.this.sku);
					specsTag = ForumFragment2.class.getName();
					// The forum page is always appended last, which onBackPressed depends on; the
					// count appears in its title only when positive.
					specsTitle = (threadCount > 0) ? String.format("%s (%s)", getString(R.string.Forum), threadCount) : getString(R.string.Forum);
					adapter.fragmentClasses.add(specsTag);
					adapter.pageTitles.add(specsTitle);
					adapter.fragmentArgs.add(discArgs);
					adapter.notifyDataSetChanged();
					// Tabs are attached after notifyDataSetChanged so they are built from the
					// finished page list.
					tabLayout.setupWithViewPager(viewPager);
				} catch (Exception ex) { }
				if (optionsMenu != null) {
					MenuItem shareItem = optionsMenu.findItem(R.id.menu_Share);
					if (shareItem != null) {
						shareProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
						if (shareProvider != null) shareProvider.setShareIntent(createShareIntent());
					}
				}
			} else {
				// The title distinguishes a reachable network with a failed server from an offline
				// device; the buttons close and finish the activity or open the product on the
				// web.
				AlertDialog.Builder dialog = new AlertDialog.Builder(ProductDetailsActivity.this);
				dialog.setMessage(getString(R.string.network_error))
						.setTitle(PrineNexApi.isNetworkAvailable(ProductDetailsActivity.this) ?
								getString(R.string.prinenex_server_unavailable) : getString(R.string.Device_Offline))
						.setCancelable(true)
						.setNegativeButton(getString(R.string.close), new DismissAndFinishListener(this))
						.setPositiveButton(getString(R.string.View_in_browser), new ViewProductOnWebListener(this))
						.setOnCancelListener(new DialogCancelListener(this));
				try {
					dialog.create().show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		public void onPreExecute() {
			if (progressBar != null) {
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Signs in with the stored email and password if there is no session, then fetches a sign-on
	 * ticket and stores it with the time it was obtained.
	 */
	public class SsoLoginTask extends AsyncTask<Void, Void, Boolean> {
		public Boolean doInBackground(Void... voids) {
			boolean ok = false;
			try {
				// Authentication runs only when the session is null or empty; if it fails, no
				// ticket is requested.
				if ((PrineNexApplication.session == null || PrineNexApplication.session.length() == 0)
						&& !PrineNexApi.authenticate(PrineNexApplication.email, PrineNexApplication.password)) {
					return false;
				}
				String token = PrineNexApi.getSsoTicket();
				if (token != null && token.length() != 0) {
					PrineNexApplication.token = token;
					// The time stored here is the age reference that onPreExecute compares
					// against.
					PrineNexApplication.sessionExpiry = new Date();
					ok = true;
				}
			} catch (Exception e) { e.printStackTrace(); }
			return ok;
		}

		public void onPostExecute(Boolean result) {
			String message = "SSO Async Result: " + result;
		}

		public void onPreExecute() {
			if (PrineNexApplication.token != null && PrineNexApplication.sessionExpiry != null) {
				// 1800000 ms is thirty minutes, so a token fetched ten minutes earlier gives
				// 600000 and cancels the run. Cancelling here, before the work is queued, keeps
				// doInBackground from running; missing credentials cancel it the same way.
				if ((new Date().getTime() - PrineNexApplication.sessionExpiry.getTime()) < 1800000) cancel(true);
			}
			if (PrineNexApplication.email == null || PrineNexApplication.email.length() == 0
					|| PrineNexApplication.password == null || PrineNexApplication.password.length() == 0) {
				cancel(true);
			}
		}
	}
}
