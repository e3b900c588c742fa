/*
 * Shows a product's related products in a staggered grid inside ProductDetailsActivity.
 * onCreateView copies the RelatedProducts JSON array from the activity's product into a list. It
 * then builds the RecyclerView, layout manager and ProductAdapter around that list, with a
 * five-thread pool that onDestroyView shuts down. onConfigurationChanged reuses the list to
 * recompute the column count and rebuild the adapter. Both adapter listeners open either a
 * category listing or another product's details.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prinenex.android.PrineNex;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.util.StaggeredGridLayoutManagerBugFixed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedProductsFragment extends Fragment {
    /**
     * Created in onCreateView and reused by onConfigurationChanged, which reads and sets its span
     * count.
     */
    public StaggeredGridLayoutManager layoutManager;
    public ProductAdapter adapter;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public ExecutorService executor;
    /**
     * Built once per view from the product JSON; the same list backs both adapters.
     */
    public List<JSONObject> relatedProducts;
    public ProductDetailsActivity productActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves productActivity null, which makes onCreateView return no view.
        if (context != null && ProductDetailsActivity.class.isInstance(context)) {
            productActivity = (ProductDetailsActivity) context;

        } else {
            Log.wtf("ProductRelatedFragment", "Attached to an unknown activity");

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Change the number of pictures displayed per row
        //on orientation change
        super.onConfigurationChanged(newConfig);

        int oldSpan;
        int newSpan;
        int[] first;

        try {
            // Everything here runs inside a catch-all, so if onCreateView never set up the grid,
            // the null fields throw and the change is skipped without notice.
            oldSpan = layoutManager.getSpanCount();
            // Uses the same argument of 190 as onCreateView, so a rotation that yields the same
            // count as before returns early and keeps the current adapter.
            newSpan = AppHelper.calculateSpanCount(productActivity, 190);
            if (newSpan == oldSpan) {
                return;
            }
            //Save the position
            first = layoutManager.findFirstVisibleItemPositions(null);
            //Set the new span
            layoutManager.setSpanCount(newSpan);

            //Update the adapter for the new container width
            CountHolder itemCount = new CountHolder(relatedProducts.size());
            // A fresh adapter with the same arguments as in onCreateView replaces the old one; the
            // listeners are copies of those there, so a change to one copy must be made in both.
            adapter = new ProductAdapter(productActivity, this, 0, null,
                    relatedProducts, progressBar, executor, recyclerView, itemCount,
                    new ProductAdapter.NavigationListener() {
                        @Override
                        public void onMoreLikeThis(int id) {
                            Intent intent = new Intent(productActivity, PrineNex.class);
                            intent.putExtra("CategoryID", id);
                            startActivity(intent);
                        }

                        @Override
                        public void onProductClick(int sku) {
                            Intent intent = new Intent(productActivity, ProductDetailsActivity.class);
                            intent.putExtra("SKU", sku);
                            startActivity(intent);
                        }
                    });
            recyclerView.setAdapter(adapter);
            //Return to the previous location
            if (first != null && first.length > 0) {
                // first holds one position per span from before the span change; scrolling to the
                // first span's entry keeps roughly the same products in view after the adapter
                // swap.
                layoutManager.scrollToPosition(first[0]);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields across activity recreation instead of building a new
        // fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_related, container, false);

        // No view is returned when the host is not a ProductDetailsActivity or has no product yet;
        // the inflated layout is then dropped.
        if (productActivity == null || productActivity.product == null) {

            return null;

        } else {
            // One pool per created view, handed to the adapter.
            executor = Executors.newFixedThreadPool(5);
            try {
                relatedProducts = new ArrayList<>();

                // A missing or malformed RelatedProducts entry throws here, and the fragment shows
                // nothing.
                JSONArray relatedArray = productActivity.product.getJSONArray("RelatedProducts");
                for (int i = 0; i < relatedArray.length(); i++) {
                    relatedProducts.add(relatedArray.getJSONObject(i));
                }

                int ignore = relatedProducts.size();

            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.category_progressBar);

            //Initialize the recycler view
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setLongClickable(false);
            recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            recyclerView.setScrollbarFadingEnabled(true);
            recyclerView.setMinimumWidth(185);
            recyclerView.setHasFixedSize(true);
            layoutManager = new StaggeredGridLayoutManagerBugFixed(
                    AppHelper.calculateSpanCount(productActivity, 190), StaggeredGridLayoutManager.VERTICAL);
            // GAP_HANDLING_NONE stops the layout manager from moving items to fill gaps after
            // scrolling.
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(layoutManager);

            CountHolder itemCount = new CountHolder(relatedProducts.size());
            adapter = new ProductAdapter(productActivity, this, 0, null,
                    relatedProducts, progressBar, executor, recyclerView, itemCount,
                    new ProductAdapter.NavigationListener() {
                        @Override
                        public void onMoreLikeThis(int id) {
                            Intent intent = new Intent(productActivity, PrineNex.class);
                            intent.putExtra("CategoryID", id);
                            startActivity(intent);
                        }

                        @Override
                        public void onProductClick(int sku) {
                            Intent intent = new Intent(productActivity, ProductDetailsActivity.class);
                            intent.putExtra("SKU", sku);
                            startActivity(intent);
                        }
                    });
            recyclerView.setAdapter(adapter);
        }

        // Reached only when the view was built, so progressBar has been found by this point.
        progressBar.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pool onCreateView made for this view ends with it. Without a product no pool was
        // made.
        if (executor != null) executor.shutdown();
    }
}
