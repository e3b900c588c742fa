/*
 * Hosts a navigation drawer and swaps the home, wish list, cart, forum and store-category
 * fragments into one content frame. onCreate wires the toolbar and drawer, starts an asynchronous
 * saved-credential lookup when nobody is logged in, adds store categories to the drawer menu, then
 * routes the launch intent either to onNewIntent or to the default store view (section 4).
 * navigateToSection maps a section number to a fragment and hands it to replaceFragment, which
 * commits the swap and puts every fragment after the first on the back stack. onBackPressed peels
 * back the drawer, search, web views and fragments before a two-press exit. updateHeaderViews
 * rebuilds the drawer header and account popup on create, on resume, after login results and after
 * sign-out.
 */
package com.prinenex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinenex.store.ProductDetailsActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedList;

import unnamed.AppHelper;
import unnamed.Category;
import unnamed.CartFragment;
import unnamed.ForumFragment;
import unnamed.HomeFragment;
import unnamed.MenuItemAdapter;
import unnamed.MessageBuilder;
import unnamed.WishListFragment;
import unnamed.StoreTabsFragment;
import unnamed.PrineNexApi;

/**
 * The main activity. Fragment fields are created lazily and reused, except categoryFragment, which
 * is replaced each time another category is shown.
 */
public class PrineNex extends AppCompatActivity {
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public Menu navigationMenu;
    public Toolbar toolbar;

    public HomeFragment homeFragment;
    public StoreTabsFragment categoryFragment;
    public WishListFragment wishListFragment;
    public CartFragment cartFragment;
    public ForumFragment forumFragment;

    public ActionBarDrawerToggle drawerToggle;

    public PopupMenu accountMenu;

    public FragmentManager fragmentManager;

    /**
     * Stays false until replaceFragment commits the first fragment, so that first screen sits
     * under an empty back stack and back exits from it instead of leaving a blank frame.
     */
    public boolean backStackEnabled = false;
    /**
     * Set by the first unconsumed back press and cleared by a delayed Runnable after 4000 ms; a
     * second press while it is true exits.
     */
    public boolean exitPending = false;

    /**
     * Taken from the "allowSingleTapAppExit" intent extra in onNewIntent; when true, one back
     * press with an empty back stack exits at once.
     */
    public boolean allowSingleTapExit = false;

    /**
     * Keyed by top-level category id, holding (order % 1000) * 2 + 6; for order 1003 that is 3 * 2
     * + 6 = 12. It is only written here.
     */
    public SparseArray<Integer> menuGroupIds;

    /**
     * Static wrapper used by the sign-out handler inside the account popup listener.
     */
    public static void refreshHeader(PrineNex prineNex) {
        prineNex.updateHeaderViews();
    }

    /**
     * Only credentials with no account type, meaning password credentials, are copied into the
     * shared email and password fields; any other credential is ignored.
     */
    public static void onCredentialRetrieved(PrineNex prineNex, Credential credential) {
        if (credential.getAccountType() == null) {
            PrineNexApplication.email = credential.getId();
            PrineNexApplication.password = credential.getPassword();
        }
    }

    /**
     * Only RESOLUTION_REQUIRED starts the system picker, under request code 500, whose answer
     * returns through onActivityResult. Other failure codes and a failed IntentSender launch end
     * silently.
     */
    public static void resolveCredentialStatus(PrineNex prineNex, Status status) {
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(prineNex, 500);
            } catch (IntentSender.SendIntentException ex) {
            }
        }
    }

    /**
     * Request code 300 and any code of 100000 or more are handled as returns from a login flow;
     * 500 is the credential picker started by resolveCredentialStatus.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300 || requestCode >= 100000) {
            // A login that ended signed out sends the user to section 4, the default store view,
            // instead of leaving the header stale.
            if (PrineNexApplication.isLoggedIn()) {
                updateHeaderViews();
            } else {
                navigateToSection(4);
            }
        } else if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the data intent is dereferenced directly, so the picker must return
                // it with the credential extra.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                // Same account-type rule as onCredentialRetrieved, so only password credentials
                // fill the session fields.
                if (credential.getAccountType() == null) {
                    PrineNexApplication.email = credential.getId();
                    PrineNexApplication.password = credential.getPassword();
                }
            } else {
                Toast.makeText(PrineNex.this, "Credential Read Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The branches run in priority order and each consumes the press, so an open drawer is closed
     * before any search view or web view is touched.
     */
    @Override
    public void onBackPressed() {
        // The layout's second child is treated as the drawer; this relies on the drawer being
        // declared after the content view in the layout.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerLayout.getChildAt(1))) {
            drawerLayout.closeDrawers();
        } else if (categoryFragment != null && categoryFragment.isVisible() && categoryFragment.searchMenuItem != null && categoryFragment.searchMenuItem.isActionViewExpanded()) {
            categoryFragment.searchMenuItem.collapseActionView();
        } else if (forumFragment != null && forumFragment.isVisible() && forumFragment.webView != null && forumFragment.webView.canGoBack()) {
            forumFragment.webView.goBack();
        } else if (cartFragment != null && cartFragment.isVisible() && ((cartFragment.webView != null && cartFragment.webView.getVisibility() == View.VISIBLE) || (cartFragment.webView != null && cartFragment.webView.canGoBack()))) {
            if (cartFragment.webView.canGoBack()) {
                cartFragment.webView.goBack();
            } else {
                // Renames the checkout menu item back to "Checkout" while the web view is hidden
                // and the checkout button returns.
                cartFragment.optionsMenu.findItem(R.id.menu_Checkout).setTitle("Checkout");
                // Show regular cart controls
                cartFragment.webView.setVisibility(View.GONE);
                cartFragment.webviewProgressBar.setVisibility(View.GONE);
                cartFragment.checkoutButton.setVisibility(View.VISIBLE);
            }
        } else if (allowSingleTapExit || exitPending || fragmentManager.getBackStackEntryCount() > 0) {
            // Single-tap exit is allowed, the user was already notified ("tap back again..."), or there is a back stack to pop
            fragmentManager.getBackStackEntryCount();
            // With a back stack this pops one fragment; with an empty stack the activity finishes.
            super.onBackPressed();
        } else {
            // Ask the user to tap back again to exit
            exitPending = true;
            // The Snackbar lasts 4000 ms, the same as the delay that clears exitPending, so the
            // hint is visible for the whole window in which a second press exits.
            Snackbar.make(findViewById(R.id.coordinatorLayout), getString(R.string.Tap_back_again_to_exit), 4000).show();

            Runnable confirmExit = new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            };

            // Created on the main thread, so the reset Runnable runs on the UI thread with
            // exitPending.
            Handler handler = new Handler();
            handler.postDelayed(confirmExit, 4000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is created in onCreate, so this depends on onCreate having finished.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_tech);

        try {
            // A failure here is only printed and startup goes on, so later code must cope with
            // AppHelper not being set up.
            AppHelper.initialize(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Must be assigned before any navigateToSection call, including the one at the end of
        // onCreate; when it is null, navigateToSection restarts the process.
        fragmentManager = getSupportFragmentManager();

        // Add Toolbar Navigation buttons
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Tapping the toolbar while the store tabs are showing opens the search field; when a
        // search category is set (searchCategoryId not -1) the earlier keywords are put back
        // without submitting.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryFragment != null && categoryFragment.isVisible() && categoryFragment.searchMenuItem != null) {
                    categoryFragment.searchMenuItem.expandActionView();

                    if (categoryFragment.searchCategoryId != -1) {
                        SearchView v2 = (SearchView) categoryFragment.searchMenuItem.getActionView();
                        v2.setQuery(categoryFragment.searchKeywords, false);
                    }
                }
            }
        });

        // Add navigation panel handler
        drawerLayout = (DrawerLayout) findViewById(R.id.prinenex_main_layout);
        navigationView = (NavigationView) findViewById(R.id.menu_drawer);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Fixed drawer items map to sections 0 to 3; any other item, such as a category
                // entry whose item id is the category id, passes its raw id to navigateToSection's
                // default branch.
                navigateToSection(id == R.id.nav_home ? 0 : id == R.id.nav_wishlists ? 1 : id == R.id.nav_cart ? 2 : id == R.id.nav_forums ? 3 : id);
                drawerLayout.closeDrawer(navigationView);
                supportInvalidateOptionsMenu();

                return true;
            }
        });

        // Runs only while logged out. The request is asynchronous, so its result can arrive after
        // the rest of onCreate has run.
        if (!PrineNexApplication.isLoggedIn()) {
            GoogleApiClient mCredentialsApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.CREDENTIALS_API).build();
            mCredentialsApiClient.connect();

            final CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                    .setSupportsPasswordLogin(true)
                    .setAccountTypes(IdentityProviders.GOOGLE)
                    .build();

            // A success goes straight to onCredentialRetrieved; any other status is handed to
            // resolveCredentialStatus, which may open the system picker.
            PendingResult<CredentialRequestResult> result = Auth.CredentialsApi.request(mCredentialsApiClient, mCredentialRequest);

            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    CredentialRequestResult credentialRequestResult = (CredentialRequestResult) result;
                    Status mStatus = credentialRequestResult.getStatus();
                    if (mStatus.isSuccess()) {
                        Credential mCredential = credentialRequestResult.getCredential();
                        onCredentialRetrieved(PrineNex.this, mCredential);
                    } else {
                        resolveCredentialStatus(PrineNex.this, mStatus);
                    }
                }
            });
        }

        // Run before the menu is built so the header shows the current login state on first
        // display.
        updateHeaderViews();

        // Add navigation links to the top level
        navigationMenu = navigationView.getMenu();

        // Add categories to the nav drawer
        if (navigationMenu.size() <= 5) {
            // Categories are added only while the menu has five or fewer items, so a menu that
            // already holds more entries is left as it is.
            menuGroupIds = new SparseArray<>();
            LinkedList<Category> categoryLinkedList = new LinkedList<>();

            for (int i = 0; i < PrineNexApplication.categories.size(); i++) {
                Category cat = PrineNexApplication.categories.valueAt(i);

                // Top-level categories are recognised by id % 100 == 99, e.g. 1299 qualifies and
                // 1234 does not.
                if (cat.id % 100 == 99) {
                    categoryLinkedList.add(cat);
                }
            }

            navigationMenu.add(0, 0, 0, "Browse Store:").setEnabled(false);

            for (Category category : categoryLinkedList) {
                // Each top-level category adds an indented item (group id * 100, item id =
                // category id) and a submenu with item id id * 10; for id 199 that is group 19900,
                // item 199, submenu 1990. Both use category.order for placement.
                navigationMenu.add(category.id * 100, category.id, category.order, MessageBuilder.start("  ").append(category.name).toString());

                SubMenu shipMenu = navigationMenu.addSubMenu(category.id, category.id * 10, category.order, category.name);

                final int parentId = category.id;
                ArrayList<Category> childLinkedList = new ArrayList<>();

                // The whole category list is scanned again for each top-level category to collect
                // its children by parentId.
                for (int i = 0; i < PrineNexApplication.categories.size(); i++) {
                    Category cat = PrineNexApplication.categories.valueAt(i);

                    if (cat.parentId == parentId) {
                        childLinkedList.add(cat);
                    }
                }

                for (Category child : childLinkedList) {
                    // Children whose enabled value is 0 are left out; the others are added to the
                    // submenu under group id equal to the parent's id.
                    if (child.enabled != 0) {
                        String txt = MessageBuilder.start("    » ").append(child.name).toString();

                        shipMenu.add(category.id, child.id, child.order, txt);
                    }
                }

                menuGroupIds.put(category.id, (category.order % 1000) * 2 + 5 + 1);
                // The children's group starts hidden and is made checkable with single selection,
                // so at most one child shows as checked.
                shipMenu.setGroupVisible(category.id, false);
                shipMenu.setGroupCheckable(category.id, true, true);
            }
        }

        // Add hamburger toggle state listener
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);

        PrineNexApi.showNoNetworkDialog(this);

        // Handle in-bound Intents
        Intent intent = getIntent();

        // Push intents and non-MAIN intents that carry extras or data are routed to onNewIntent.
        // A plain launcher start opens the default store view.
        if (intent != null && intent.getAction() != null && !(Intent.ACTION_MAIN.equals(intent.getAction())) && (intent.getExtras() != null || intent.getData() != null) || intent.hasExtra("Event")) {
            // && binds tighter than ||, so any intent carrying an "Event" extra comes here even
            // with a MAIN action; a non-MAIN action also needs extras or data. Everything else
            // falls to section 4.
            onNewIntent(intent);
        } else {
            // Go to default screen for regular launch
            navigateToSection(4);
        }
    }

    /**
     * Handled in order: the single-tap-exit flag, VIEW URIs naming a product, a category or a host
     * shortcut, then "Event" extras. The first match returns, so a VIEW URI that matches wins over
     * its extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String data = intent.getDataString();

        Bundle args = intent.getExtras();

        if (args != null && args.containsKey("allowSingleTapAppExit")) {
            allowSingleTapExit = args.getBoolean("allowSingleTapAppExit");
        }

        String source = action + ": " + data + " - " + args;

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // Each pattern must appear after index 0. For data ending in products/12345-widget/
            // the steps give 12345-widget/, then 12345-widget after the trailing slash, then 12345
            // after the dash cut.
            if (data.lastIndexOf("product/") > 0 || data.lastIndexOf("products/") > 0 || data.lastIndexOf("/p/") > 0) {
                String sku;

                if (data.lastIndexOf("products/") > 0) {
                    sku = data.substring(data.lastIndexOf("products/") + 9);
                } else if (data.lastIndexOf("product/") > 0) {
                    sku = data.substring(data.lastIndexOf("product/") + 8);
                } else {
                    sku = data.substring(data.lastIndexOf("/p/") + 3);
                }

                if (sku.endsWith("/")) {
                    sku = sku.substring(0, sku.length() - 1);
                }

                // Keeps only the last path segment, so abc/12345 becomes 12345.
                if (sku.indexOf('/') > 0) {
                    sku = sku.substring(sku.lastIndexOf('/') + 1);
                }

                if (sku.indexOf('-') > 0) {
                    sku = sku.substring(0, sku.indexOf('-'));
                }

                // A non-numeric SKU opens nothing, but the method still returns, so the extras
                // below are not consulted.
                if (PrineNexApi.isNumeric(sku)) {
                    openProductDetails(Integer.parseInt(sku));
                }

                return;
            } else if (data.lastIndexOf("category/") > 0 || data.lastIndexOf("/c/") > 0) {
                String code;

                if (data.lastIndexOf("category/") > 0) {
                    code = data.substring(data.lastIndexOf("category/") + 9);
                } else {
                    code = data.substring(data.lastIndexOf("/c/") + 3);
                }

                // Cut at the first dash, then at the first slash: category/55-shoes/page gives
                // 55-shoes/page, then 55. A non-numeric code shows category -1.
                if (code.indexOf('-') > 0) {
                    code = code.substring(0, code.indexOf('-'));
                }

                if (code.indexOf('/') > 0) {
                    code = code.substring(0, code.indexOf('/'));
                }

                showCategory(PrineNexApi.isNumeric(code) ? Integer.parseInt(code) : -1);
                return;
            } else if (intent.getData() != null) {
                Uri uri = intent.getData();
                String uriHost = uri.getHost();

                if (uriHost != null) {
                    // Host names are compared lower-cased: tns goes to home (0), cart to 2, forums
                    // to 3, wishlist to 1. Any other host falls through to the extras handling.
                    if (uriHost.toLowerCase().equals("tns")) {
                        navigateToSection(0);
                        return;
                    } else if (uriHost.toLowerCase().equals("cart")) {
                        navigateToSection(2);
                        return;
                    } else if (uriHost.toLowerCase().equals("forums")) {
                        navigateToSection(3);
                        return;
                    } else if (uriHost.toLowerCase().equals("wishlist")) {
                        navigateToSection(1);
                        return;
                    }
                }
            }
        }

        if (args != null && args.containsKey("Event")) {
            String ID = args.getString("ID");
            boolean isCategoryID = false;

            String event = args.getString("Event");
            String targetType = args.getString("Event");

            // "Ticket" and "Order" go to the home screen, "Store" opens a product or category, and
            // any other event, or none, is logged and dropped.
            if (event == null || (!event.equals("Ticket") && !event.equals("Order"))) {
                // Open targeted store or category

                if (event == null || !event.equals("Store")) {
                    Log.wtf("UI", "Unknown intent");
                    return;
                }

                // Product IDs and category IDs can only be differentiated by length
                if (ID != null) {
                    // isCategoryID only means the ID parses as an int; the length check below then
                    // decides between product and category.
                    try {
                        Integer.valueOf(ID);
                        isCategoryID = true;
                    } catch (NumberFormatException ex) {
                        // Presumption -> parsing exception means that it is not a category ID
                        isCategoryID = false;
                    }
                }

                // Numeric IDs of seven or more characters open a product, e.g. "1234567"; a
                // shorter one such as "123" shows category 123; a null or non-numeric ID shows
                // category -1.
                if (ID != null && isCategoryID && ID.length() >= 7) {
                    openProductDetails(Integer.parseInt(ID));
                } else {
                    categoryFragment = new StoreTabsFragment();
                    showCategory(isCategoryID ? Integer.parseInt(ID) : -1);
                }
            } else {
                // Show order or ticket view on the home screen
                if (homeFragment == null) {
                    // navigateToSection(0) always creates homeFragment, so it is non-null at the
                    // assignment below.
                    navigateToSection(0);
                }

                // Hand the intent over to the home screen
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("Event")) {
                    // The intent is stored on the home fragment instead of being acted on here.
                    homeFragment.launchIntent = intent;
                }
            }

            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuItemAdapter mi = new MenuItemAdapter(this, item);

        // The toggle gets the item wrapped in MenuItemAdapter; when it does not consume the item,
        // the home button opens or closes the drawer itself.
        if (drawerToggle.onOptionsItemSelected(mi)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                drawerLayout.openDrawer(navigationView);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Done after the activity state is restored so the hamburger icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header on every resume, so a login finished in another activity shows up.
        updateHeaderViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Exceptions from saving state are printed and swallowed, so the activity can stop without
        // any saved state.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openProductDetails(int productId) {
        Intent productIntent = new Intent(this, ProductDetailsActivity.class);
        // The product id is passed as an int extra under "SKU".
        productIntent.putExtra("SKU", productId);
        startActivity(productIntent);
    }

    // Sets displayedFragment as main content view and adds it to the Fragment backstack
    public void navigateToSection(int sectionId) {
        Fragment displayedFragment = null;

        switch (sectionId) {
            case 0:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }

                displayedFragment = homeFragment;
                break;
            case 1:
                if (wishListFragment == null) {
                    wishListFragment = new WishListFragment();
                }

                displayedFragment = wishListFragment;
                break;
            case 2:
                if (cartFragment == null) {
                    cartFragment = new CartFragment();
                }

                displayedFragment = cartFragment;
                break;
            case 3:
                if (forumFragment == null) {
                    forumFragment = new ForumFragment();
                }

                displayedFragment = forumFragment;
                break;
            default:
                // Any id below 1000 that is not 0 to 3, such as the 4 used for the default view,
                // becomes -1 before unwrapping.
                if (sectionId < 1000) {
                    sectionId = -1;
                }
                int categoryId = AppHelper.unwrapCategoryId(sectionId);    // Unwrap multiple-page category IDs

                Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);

                // Avoid duplicate ID transaction and show it in the same instance -> simply adjust the pager position
                if (categoryFragment != null && categoryFragment.isVisible() && categoryFragment.categoryId == categoryId) {
                    if (categoryFragment.viewPager != null && categoryFragment.pagerAdapter != null) {
                        Integer position = categoryFragment.pagerAdapter.positionById.get(sectionId);

                        if (position == null) {
                            position = 0;
                        }

                        if (position >= 0) {
                            categoryFragment.viewPager.setCurrentItem(position);
                        }
                    }

                    drawerLayout.closeDrawer(navigationView);
                    return;
                }

                categoryFragment = new StoreTabsFragment();
                Bundle args = new Bundle();
                args.putInt("CategoryID", sectionId);

                categoryFragment.setArguments(args);
                displayedFragment = categoryFragment;
                break;
        }

        // Every branch that reaches here has set displayedFragment, so the restart path runs only
        // when fragmentManager is null.
        if (displayedFragment != null && fragmentManager != null) {
            replaceFragment(displayedFragment, displayedFragment.getTag());
        } else {
            // Fall back to restarting the app if it reaches this unknown state
            Log.wtf("UI", "restarting app: fragmentToDisplay=" + displayedFragment + ", fragmentManager=" + fragmentManager);

            Intent mStartActivity = new Intent(this, PrineNex.class);
            int mPendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code,
            // so repeated restarts schedule one launch.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // The relaunch fires about 200 ms after the process is killed by System.exit.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
            System.exit(0);
        }

        // Closes the drawer and rebuilds the options menu so its items match the new fragment.
        drawerLayout.closeDrawer(navigationView);
        supportInvalidateOptionsMenu();
    }

    /**
     * Always builds a fresh fragment tagged with the id as text, e.g. 55 becomes "55" and -1
     * becomes "-1"; unlike navigateToSection, it does not check for a category already on screen.
     */
    public void showCategory(int category) {
        categoryFragment = new StoreTabsFragment();
        Bundle arguments = new Bundle();

        arguments.putInt("CategoryID", category);
        categoryFragment.setArguments(arguments);
        replaceFragment(categoryFragment, String.valueOf(category));
    }

    /**
     * categoryID is used both as the fragment tag and as the back stack entry name.
     */
    public final void replaceFragment(Fragment fragmentToDisplay, String categoryID) {
        ActionBar actionBar = getSupportActionBar();

        // Every fragment except WishListFragment resets the action bar to standard navigation mode.
        if (actionBar != null && !fragmentToDisplay.getClass().equals(WishListFragment.class)) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.replace(R.id.content_frame, fragmentToDisplay, categoryID);

        // The first fragment shown is not added to the back stack
        if (backStackEnabled) {
            // Every fragment after the first can be popped by onBackPressed.
            ft.addToBackStack(categoryID);
        } else {
            backStackEnabled = true;
        }

        try {
            // commit throws when called after the state has been saved; the exception is
            // swallowed, so that fragment change is silently lost.
            ft.commit();
        } catch (Exception ex) {
        }
    }

    public final void updateHeaderViews() {
        View headerView = navigationView.getHeaderView(0);

        if (PrineNexApplication.isLoggedIn()) {
            // When logged in, a null name or email leaves the text from the previous call in
            // place.
            if (PrineNexApplication.customerName != null) {
                ((TextView) headerView.findViewById(R.id.customer_name)).setText(PrineNexApplication.customerName);
            }

            if (PrineNexApplication.email != null) {
                ((TextView) headerView.findViewById(R.id.customer_email)).setText(PrineNexApplication.email);
            }
        } else {
            ((TextView) headerView.findViewById(R.id.customer_name)).setText(getString(R.string.welcome));
            ((TextView) headerView.findViewById(R.id.customer_email)).setText(getString(R.string.sign_in_here));
        }

        // The click listener reads the accountMenu field at click time, so it always shows the
        // popup built by the latest call.
        View menuHandle = navigationView.getHeaderView(0).findViewById(R.id.nav_menu_handle);

        menuHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountMenu.show();
            }
        });

        // A new popup is built on every call, so item visibility always follows the login state at
        // the time of the call.
        accountMenu = new PopupMenu(this, menuHandle);
        accountMenu.inflate(R.menu.menu_navheader);

        boolean signedIn = PrineNexApplication.isLoggedIn();

        accountMenu.getMenu().findItem(R.id.menu_SignIn).setVisible(!signedIn);
        accountMenu.getMenu().findItem(R.id.menu_SignOut).setVisible(signedIn);
        accountMenu.getMenu().findItem(R.id.menu_MyAccount).setVisible(signedIn);

        accountMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_Preferences:
                        Intent settingsIntent = new Intent(PrineNex.this, PrefActivity.class);
                        startActivity(settingsIntent);
                        break;

                    case R.id.menu_SignIn:
                        PrineNexApplication.startLogin(PrineNex.this);
                        break;

                    case R.id.menu_SignOut:
                        // The session is cleared before the header refresh so the header reads as
                        // logged out, then the default store view is shown.
                        PrineNexApplication.clearSession(PrineNex.this);
                        refreshHeader(PrineNex.this);
                        navigateToSection(4);
                        break;

                    case R.id.menu_MyAccount:
                        try {
                            // The account page is tried first in one specific browser package; if
                            // that package is not installed, the package is cleared so any browser
                            // can handle it. Any other failure is only printed.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.store.example/account"));
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.prinenex.store");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.setPackage("com.android.chrome");

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException noChromeEx) {
                                // Chrome is probably not installed
                                // Try with the default browser
                                intent.setPackage(null);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }

                return true;
            }
        });
    }
}
