/*
 * Binds product JSON objects to cards in a RecyclerView and turns taps, long presses and overflow
 * menu choices into navigation, selection, cart, wishlist, share and browser actions. The mode
 * fixed in the constructor picks the selector, which listener is kept, and which card controls and
 * menu items each holder builds. Each ProductViewHolder reads the adapter's mode, selector,
 * products and listeners when it is created and when it is clicked. The item count can exceed the
 * loaded product list, and positions past its end bind as loading placeholders with position -1,
 * which the card and menu handlers then ignore.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SingleSelector;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.ShoppingCartItem;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends RecyclerView.Adapter {

    /**
     * Called after a tap toggles selection, with the grid position, the product's SKU and the new
     * selected state read back from the selector.
     */
    public interface SelectionListener {
        void onSelectionToggled(int _PositionInGrid, int _SKU, boolean _Selected);
    }

    /**
     * Gets card taps made outside selection mode, and the "more like this" menu choice, which only
     * fires for products that carry a non-negative CategoryID.
     */
    public interface NavigationListener {
        void onProductClick(int _SKU);
        void onMoreLikeThis(int _CategoryId);
    }

    /**
     * Gets the cart item removals the user asks for.
     */
    public interface CartQuantityListener {
        void onRemoveRequested(int position, int sku);
    }

    /**
     * The mode decides which of the three listener and selector setups the constructor makes. Any
     * value other than these two, such as the default 0, means plain browsing.
     */
    public static final int MODE_CART = 1;
    public static final int MODE_WISHLIST_TOGGLE = 2;
    /**
     * Set once in the constructor. Holders read it when they are created, so changing it later
     * leaves existing cards in their old layout.
     */
    public int mode = 0;
    /**
     * Created in the constructor before any holder exists. It must exist by then, because each
     * ProductViewHolder passes it to its superclass.
     */
    public MultiSelector selector = null;
    public ActionMode.Callback actionModeCallback = null;
    public Fragment fragment = null;
    public AppCompatActivity activity = null;
    public Resources resources = null;
    /**
     * Multiplier used to turn the extra font size setting into pixels when text sizes are set in
     * onBindViewHolder.
     */
    public float density = 1f;
    /**
     * Kept only in browse mode. In the other modes it stays -1 and the name stays null, which
     * makes the "more like this" item visible in the wishlist mode.
     */
    public int browseCategoryId = -1;
    public String browseCategoryName = null;
    /**
     * Holds the loaded products. Grid positions at or past its size bind as loading placeholders.
     */
    public List<JSONObject> products = null;
    public ProgressBar progressBar = null;
    public NavigationListener navigationListener = null;
    public CartQuantityListener quantityListener = null;
    public SelectionListener selectionListener = null;
    public RecyclerView recyclerView = null;
    public ExecutorService executor = null;
    public CountHolder source = null; //When getItemCount returns the total count, this pointer is used

    /**
     * Returns 0 when there is no selector. Otherwise it counts the positions the selector holds,
     * whichever mode is active.
     */
    public int getSelectedCount() {
        return selector == null? 0 : selector.getSelectedPositions().size();
    }

    /**
     * Builds a wishlist-mode adapter with multi-selection. The category id 0 and the null name it
     * passes are ignored in that mode.
     */
    public ProductAdapter(AppCompatActivity _Context, Fragment _CurrentFragment, List<JSONObject> _Products, ProgressBar _ProgressBar, ExecutorService _ExecutorService, RecyclerView _RecyclerView, CountHolder _CountHolderSource,
                          NavigationListener _ProductClickListener, SelectionListener _SelectionListener, ActionMode.Callback _ActionModeCallback) {
        this(_Context, _CurrentFragment, 0, null, _Products, _ProgressBar, _ExecutorService, _RecyclerView, _CountHolderSource, _ProductClickListener, MODE_WISHLIST_TOGGLE, null, _SelectionListener, _ActionModeCallback);

    }

    /**
     * Builds a browse-mode adapter with mode 0. It has no selection listener and no action mode
     * callback, so its cards get no long-click handler.
     */
    public ProductAdapter(AppCompatActivity _Context, Fragment _CurrentFragment, int _BrowseCategoryId, String _BrowseCategoryName, List<JSONObject> _Products, ProgressBar _ProgressBar, ExecutorService _ExecutorService, RecyclerView _RecyclerView, CountHolder _CountHolderSource,
                          NavigationListener _ProductClickListener) {
        this(_Context, _CurrentFragment, _BrowseCategoryId, _BrowseCategoryName, _Products, _ProgressBar, _ExecutorService,  _RecyclerView,  _CountHolderSource, _ProductClickListener, 0, null, null, null);

    }

    public ProductAdapter(AppCompatActivity _Context, Fragment _CurrentFragment, int _BrowseCategoryId, String _BrowseCategoryName, List<JSONObject> _Products, ProgressBar _ProgressBar, ExecutorService _ExecutorService, RecyclerView _RecyclerView, CountHolder _CountHolderSource,
                          NavigationListener _ProductClickListener, int _Mode, CartQuantityListener _CartQuantityListener, SelectionListener _SelectionListener, ActionMode.Callback _ActionModeCallback) {

        activity = _Context;
        resources = activity.getResources();
        density = resources.getDisplayMetrics().density;
        fragment = _CurrentFragment;
        mode = _Mode;
        navigationListener = _ProductClickListener;

        if(mode == MODE_CART) {
            quantityListener = _CartQuantityListener;
            selector = new SingleSelector();
        }
        else if(mode == MODE_WISHLIST_TOGGLE){
            selectionListener = _SelectionListener;
            selector = new MultiSelector();
        }
        else {
            browseCategoryId = _BrowseCategoryId;
            browseCategoryName = _BrowseCategoryName;
            selector = new SingleSelector();
        }

        products = _Products;
        progressBar = _ProgressBar;
        executor = _ExecutorService;
        recyclerView = _RecyclerView;
        source = _CountHolderSource;
        if(_ActionModeCallback != null) {
            actionModeCallback = _ActionModeCallback;
        }
    }

    @Override
    public int getItemCount() {
        // An empty or null product list shows nothing, even when the cart or the count holder
        // reports more.
        if (products==null || products.size()==0)
            return 0;
        // Outside cart mode, the count can be larger than products.size(). For example, with 20
        // loaded products and source.value of 50, positions 20 to 49 bind as spinners.
        return mode == MODE_CART ? PrineNexApplication.cartManager.getItemCount() : source.value;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _Holder, int _PositionInGrid) {

        ProductViewHolder holder = (ProductViewHolder)_Holder;

        // A placeholder card. Setting position to -1 makes the card-click and menu handlers return
        // early. In cart mode the picker is hidden and sku is cleared so the delete button does
        // not reuse an old product.
        if (_PositionInGrid >= products.size()) {

            holder.loadingView.setVisibility(View.VISIBLE);
            holder.cardView.setVisibility(View.GONE);
            holder.position = -1;
            if(mode == MODE_CART) {
                holder.quantityPicker.setVisibility(View.GONE);
                holder.sku = 0;
            }
            return;
        }

        // Each text size is the dimension's pixel size plus the shared font offset scaled by
        // density. For example, a 42 px base with offset 2 at density 3 gives 48 px. This is done
        // on every bind, so a changed setting applies to recycled cards.
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , resources.getDimensionPixelSize(R.dimen.product_name_size) + (PrineNexApplication.categoryFontSize * density));

        holder.taglineView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , resources.getDimensionPixelSize(R.dimen.product_tag_size) + (PrineNexApplication.categoryFontSize * density));

        holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                ,  resources.getDimensionPixelSize(R.dimen.product_price_size) + (PrineNexApplication.categoryFontSize * density));

        holder.reviewCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , resources.getDimensionPixelSize(R.dimen.product_reviewscount_size) + (PrineNexApplication.categoryFontSize * density));

        // Colors are only set when the inflated layout variant contains the marker view.
        // Readability mode picks the readable palette.
        if(holder.hasMarker) {
            if (PrineNexApplication.categoryReadabilityMode) {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.productViewBackgroundReadable));
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.productViewPrimaryTextReadable));
                holder.taglineView.setTextColor(ContextCompat.getColor(activity, R.color.productViewSecondaryTextReadable));
                holder.reviewCountView.setTextColor(ContextCompat.getColor(activity, R.color.productViewSecondaryTextReadable));
            } else {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.productViewBackground));
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.productViewPrimaryText));
                holder.taglineView.setTextColor(ContextCompat.getColor(activity, R.color.productViewSecondaryText));
                holder.reviewCountView.setTextColor(ContextCompat.getColor(activity, R.color.productViewSecondaryText));
            }
        }

        JSONObject product = products.get(_PositionInGrid);

        holder.loadingView.setVisibility(View.GONE);
        holder.cardView.setVisibility(View.VISIBLE);
        holder.position = _PositionInGrid;
        try {

            if(mode == MODE_CART) {

                holder.quantityPicker.setVisibility(View.VISIBLE);
                holder.sku = product.getInt("SKU");
                int quantity = 0;

                // If the cart has no entry for this SKU, the method returns here, before the name,
                // price and image are filled.
                if(PrineNexApplication.cartManager.cartItems.get(holder.sku) == null) {
                    Log.wtf("onBindViewHolder", "Attempting to load an non-existent cart item");
                    return;
                }
                quantity = PrineNexApplication.cartManager.cartItems.get(holder.sku).Quantity;
                // Binding-time setValue does not reach the change listener, so showing the stored
                // quantity does not rewrite the cart.
                holder.quantityPicker.setValue(quantity);
            }

            // A discontinued flag takes precedence over sold out. Either one wraps the name in a
            // string resource.
            if (product.has("IsDiscontinued")
                    && product.getBoolean("IsDiscontinued") == true) {
                holder.nameView.setText(activity.getString(R.string.card_product_name_discontinued, product.getString("Name")));
            }
            else if (product.has("IsSoldOut")
                    && product.getBoolean("IsSoldOut") == true) {
                holder.nameView.setText(activity.getString(R.string.card_product_name_soldout, product.getString("Name")));
            }
            else {
                holder.nameView.setText(product.getString("Name"));
            }
            holder.taglineView.setText(product.getString("Tagline"));

            // The price is multiplied by the currency rate and formatted with the configured
            // number of decimals in a field 6 wide. For example, with 2 decimals, symbol "$",
            // price 10 and rate 1.5, the result is "$ 15.00".
            holder.priceView.setText(

                    String.format("%s%6."+AppHelper.getPriceDecimals()+"f",AppHelper.getCurrencySymbol(),(product.getDouble("Price")*AppHelper.getCurrencyRate(activity)))
            );

            // The menu title is set only when CategoryID is present. A product without it keeps
            // whatever title the holder last had.
            if (product.has("CategoryID")) {

                boolean handled = false;
                if (AppHelper.getCategoryName(product.getInt("CategoryID")) != null) {
                    holder.moreLikeThisItem.setTitle("Browse "+AppHelper.getCategoryName(product.getInt("CategoryID")));
                    handled = true;
                }

                if (!handled) {
                    holder.moreLikeThisItem.setTitle("See more like this");
                }
            }

            // Rating and review count are shown only for a positive rating. The sample size is
            // truncated to int and picks the plural form of the count text.
            if(product.getDouble("ProductRating") > 0) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingBar.setRating((float) product.getDouble("ProductRating"));
                holder.reviewCountView.setVisibility(View.VISIBLE);
                holder.reviewCountView.setText(activity.getResources().getQuantityString(R.plurals.x_reviews, (int) product.getDouble("ProductRatingSampleSize"), (int) product.getDouble("ProductRatingSampleSize")));
            }
            else {
                holder.ratingBar.setVisibility(View.GONE);
                holder.reviewCountView.setVisibility(View.GONE);
            }

            //Product image: Load from cache or download
            ImageView thumbnail = holder.thumbnailView;
            //Make sure recycled views don't flash old bitmaps
            thumbnail.setTag(null);
            // Clearing the tag and the bitmap before anything else means a recycled card never
            // shows the previous product's image while the new one loads.
            thumbnail.setImageBitmap(null);

            // A JSON null reads back through getString as the text "null", so both forms mean
            // there is no thumbnail. The view is hidden and binding ends.
            if (product.getString("ThumbnailURL")==null
                    || product.getString("ThumbnailURL").equals("null"))
            {
                thumbnail.setVisibility(View.GONE);
                return;
            }

            final String fileName = product.getString("ThumbnailURL");

            // The tag is set to the file name before the load starts, tying this view to the image
            // it now expects.
            thumbnail.setTag(fileName);
            thumbnail.setVisibility(View.VISIBLE);

            // A non-null bitmap is shown at once. A null one queues a ProductImageLoader on the
            // shared executor, together with the position and the RecyclerView.
            Bitmap result = ProductImageLoader.loadBitmap(activity, thumbnail, fileName, false);

            if (result == null)
            {
                executor.execute(new ProductImageLoader(fileName, thumbnail, _PositionInGrid, recyclerView, activity));
            }
            else
            {
                thumbnail.setImageBitmap(result);
            }

        } catch (JSONException e) {
            // A missing or mistyped JSON field stops binding at that point. Earlier views keep
            // what was set, and the error is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup _ViewGroup, int viewType) {

            // Every position uses the same card layout, and viewType is not consulted.
            View v = LayoutInflater.from(_ViewGroup.getContext()).inflate(R.layout.cardview_product, _ViewGroup, false);
            return new ProductViewHolder(v);
    }

    /**
     * Controls that differ by mode are set up once here, because the mode does not change after
     * construction. Per-product values are filled later by onBindViewHolder.
     */
    public class ProductViewHolder extends SelectableViewHolder {
        //In-card pointers
        public TextView nameView;
        public TextView priceView;
        public TextView taglineView;
        public TextView reviewCountView;
        public RatingBar ratingBar;
        public ImageView thumbnailView;
        public ImageView overflowView;
        public ProgressBar loadingView;
        public ImageView deleteView;
        public NumberPicker quantityPicker;
        public View cardView;
        //Position in grid for easy access
        public int position;
        //Wishlist pending
        public boolean wishlistPending;
        public PopupMenu popupMenu;
        public MenuItem moreLikeThisItem;
        /**
         * Only set during binding in cart mode. The delete button and the quantity picker use it.
         */
        public int sku;
        /**
         * True only for layouts containing the marker view. onBindViewHolder checks it to decide
         * whether to apply colors.
         */
        public boolean hasMarker;

        public ProductViewHolder(View view) {
            super(view, selector);

            nameView = view.findViewById(R.id.listitem_product_name);
            priceView = view.findViewById(R.id.listitem_product_pricetag);
            taglineView = view.findViewById(R.id.listitem_product_tag);
            reviewCountView = view.findViewById(R.id.listitem_product_rating_count);
            ratingBar = view.findViewById(R.id.listitem_product_rating);
            thumbnailView = view.findViewById(R.id.listitem_product_thumbnail);
            overflowView = view.findViewById(R.id.cardview_product_overflow);
            loadingView = view.findViewById(R.id.progressBar);
            deleteView = view.findViewById(R.id.cardview_delete);
            quantityPicker = (NumberPicker)view.findViewById(R.id.listitem_quantity);
            cardView = view.findViewById(R.id.productView);
            hasMarker =  (view.findViewById(R.id.marker_product380dpview) != null);


            // Each holder owns its popup menu. Item visibility is adjusted here by mode, and the
            // title of the "more like this" item is changed per product during binding.
            popupMenu = new PopupMenu(activity, overflowView);
            popupMenu.inflate(R.menu.menu_productcard);
            moreLikeThisItem = popupMenu.getMenu().findItem(R.id.menu_MoreLikeThis);

            if(mode == MODE_CART) {

                deleteView.setVisibility(View.VISIBLE);
                // Passes the holder's current position and sku. On a placeholder these are -1 and
                // 0.
                deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        CartQuantityListener listener = ProductAdapter.this.quantityListener;

                        if (listener != null) {
                            listener.onRemoveRequested(position, sku);
                        }
                    }
                });

                quantityPicker.setVisibility(View.VISIBLE);
                // The user can choose between 1 and 99. Removal goes through the delete button,
                // not a quantity of zero.
                quantityPicker.setMaxValue(99);
                quantityPicker.setMinValue(1);
                // Only user changes reach this listener; setValue during binding does not call it.
                // The cart item is updated, or created if absent, then saved. The SKU is recorded
                // once in pendingSkus, and the cart syncs only when a host activity exists.
                quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldQuantity, int newQuantity) {

                        CartQuantityListener listener = ProductAdapter.this.quantityListener;

                        if(listener != null){
                            CartManager cart = PrineNexApplication.cartManager;
                            Activity hostActivity = ProductAdapter.this.activity;
                            if (cart.cartItems.get(sku) != null) {
                                cart.cartItems.get(sku).update(newQuantity);
                            } else {
                                cart.cartItems.put(sku, new ShoppingCartItem(sku, newQuantity));
                            }
                            cart.saveCart();
                            //Remember which items changed
                            if (!cart.pendingSkus.contains(sku)) {
                                cart.pendingSkus.add(Integer.valueOf(sku));
                            }
                            if (hostActivity != null) {
                                View coordinatorLayout = hostActivity.findViewById(R.id.coordinatorLayout);
                                if (coordinatorLayout != null) {
                                    Snackbar.make(coordinatorLayout, "Cart updated", Snackbar.LENGTH_SHORT).show();
                                }
                                cart.scheduleSync(hostActivity, true, null);
                            }
                        }
                    }
                });
                // Cart cards swap "add to cart" for "remove from cart" and drop "more like this".
                moreLikeThisItem.setVisible(false);
                popupMenu.getMenu().findItem(R.id.menu_AddToCart).setVisible(false);
                popupMenu.getMenu().findItem(R.id.menu_RemoveFormCart).setVisible(true);
            }
            else{
                if(mode == MODE_WISHLIST_TOGGLE){
                    popupMenu.getMenu().findItem(R.id.menu_Favourite).setVisible(false);
                }
                // Shown when no browse category is set (id below 0), or when the category has a
                // non-empty name. For example, id 7 with a null name hides it.
                moreLikeThisItem.setVisible(browseCategoryId < 0 || (browseCategoryName != null && browseCategoryName.length() > 0));
                deleteView.setVisibility(View.GONE);
                quantityPicker.setVisibility(View.GONE);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem _Item) {

                    // Placeholders and stale positions consume the click without acting.
                    if(position < 0 || products==null || position>=products.size()) {
                        return true;
                    }

                    JSONObject productItem = products.get(position);
                    // These defaults remain if reading the JSON fails partway. For example, catId
                    // stays -1, which suppresses "more like this".
                    int sku = 0, catId = -1;
                    String name = "";
                    double price = 0;
                    boolean nonFreeShipping = false;
                    try {
                        sku = productItem.getInt("SKU");
                        name = productItem.getString("Name");
                        price = productItem.getDouble("Price");
                        nonFreeShipping = productItem.getBoolean("NonFreeShipping");
                        if (productItem.has("CategoryID")) {
                            catId = productItem.getInt("CategoryID");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    switch (_Item.getItemId()) {

                        case R.id.menu_MoreLikeThis:

                            // Only products with a category id of 0 or more navigate.
                            if (catId >= 0) {
                                navigationListener.onMoreLikeThis(catId);
                            }
                            break;
                        case R.id.menu_Share:
                            activity.startActivity(AppHelper.createShareIntent(name, null, price, sku, nonFreeShipping));
                            return true;
                        case R.id.menu_AddToCart:

                            // Adding is ignored in cart mode. Otherwise one unit of the SKU is
                            // added through the cart manager.
                            if(mode == MODE_CART) {
                                break;
                            }
                            //Add to cart, notification
                            PrineNexApplication.cartManager.addItem(sku, 1, activity);
                            return true;

                        case R.id.menu_Favourite:

                            // When the login helper returns true, the action stops here and
                            // nothing is saved.
                            if (PrineNexApplication.startLoginForResult(activity, fragment, false)) {
                                return true;
                            }

                            if (wishlistPending) {
                                return true;
                            }

                            // The flag and the progress bar are set before the task starts, so a
                            // second tap during the save is dropped.
                            wishlistPending = true;
                            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

                            new WishlistSaveTask(ProductAdapter.this.activity, PrineNexApplication.defaultWishlist, null, sku, true, false, loadingView) {
                                @Override
                                public void onPostExecute(Object resultObj) {
                                    // The task's result is cast to Boolean. Only true shows the
                                    // snackbar with a "View" action.
                                    Boolean result = (Boolean) resultObj;
                                    result.toString();

                                    if (progressBar != null) progressBar
                                            .setVisibility(View.GONE);

                                    //Notify
                                    if (result) {
                                        View coordinatorLayout = ProductAdapter.this.activity.findViewById(R.id.coordinatorLayout);
                                        if (coordinatorLayout != null) {
                                            Snackbar snackbar = Snackbar.make(
                                                    coordinatorLayout, ProductAdapter.this.activity.getString(R.string.added_to_your_wishlist)
                                                ,Snackbar.LENGTH_SHORT);

                                            snackbar.setAction(
                                                ProductAdapter.this.activity.getString(R.string.View),
                                                new WishlistViewListener(this));
                                            snackbar.show();
                                        }
                                    }
                                    // Cleared whatever the result, so the user can try again after
                                    // a failed save.
                                    wishlistPending = false;
                                    if (progressBar
                                            != null)
                                        progressBar
                                                .setVisibility(View.GONE);
                                }
                            }.execute();

                            return true;

                        case R.id.menu_OpenInBrowser:

                            try {
                                // Opens the product page built from the SKU. The browser package
                                // is pinned first, and on ActivityNotFoundException the package is
                                // cleared so the system can resolve any handler.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/p/" + sku));
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                                        "com.prinenex.store");
                                intent.setPackage("com.android.chrome");
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    // Chrome browser presumably not installed so allow user to choose instead
                                    intent.setPackage(null);
                                    activity.startActivity(intent);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;

                        case R.id.menu_RemoveFormCart: {

                            // Removal only applies in cart mode, and the request is passed to the
                            // quantity listener with the current position and sku.
                            if(ProductAdapter.this.mode != MODE_CART) {
                                return true;
                            }

                            CartQuantityListener listener = ProductAdapter.this.quantityListener;
                            if (listener != null) {
                                listener.onRemoveRequested(position, sku);
                            }
                            break;
                        }
                    }
                    // Every path reports the menu click as handled.
                    return true;
                }
            });

            overflowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _View) {

                    //Show menu
                    popupMenu.show();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _View) {

                    // Placeholders (position -1) and positions past the product list are logged
                    // and ignored.
                    if(products==null || position>=products.size() || position < 0) {
                        Log.wtf(getClass().getName(),"onClick: invalid position: products="+products+" positionInGrid="+position);
                        return;
                    }

                    // When the selector takes the tap as a selection toggle, the new state goes to
                    // selectionListener instead of opening the product. Item id 0 is used for the
                    // isSelected lookup.
                    if(ProductAdapter.this.selector.tapSelection(ProductViewHolder.this)){
                        //Selection mode: do not react to click event
                        Log.wtf(getClass().getName(),"onClick: toggling selection - positionInGrid="+position);

                        try {
                            if(selectionListener != null) {
                                selectionListener.onSelectionToggled(position, products.get(position).getInt("SKU"), selector.isSelected(position, 0));
                                return;
                            }
                            Log.wtf(getClass().getName(),"onCardSelectionToggled is null. Navigation request cancelled.");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    Log.wtf(getClass().getName(),"onClick: triggering click event - positionInGrid="+position);

                    try {
                        // Outside selection mode, the tap opens the product by SKU. It is only
                        // logged when no navigation listener is set.
                        if (navigationListener != null) {
                            navigationListener.onProductClick(products.get(position).getInt("SKU"));
                            return;
                        }
                        Log.wtf(getClass().getName(),"onProductNavigationRequested is null. Navigation request cancelled.");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            //Register multi-select listener
            if(actionModeCallback != null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View _View) {

                        // If selection is already on, the press is consumed and nothing changes.
                        // Otherwise selection is turned on, this card is selected, and the action
                        // mode starts, in that order.
                        if(selector.isSelectable()) {
                            return true;
                        }
                        selector.setSelectable(true);
                        ProductAdapter.this.selector.setSelected(ProductViewHolder.this, true);
                        activity.startSupportActionMode(actionModeCallback);
                        return true;
                    }
                });
            }
        }
    }
}
