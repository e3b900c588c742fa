/*
 * Shows the product held by its ProductDetailsActivity host. onAttach captures the host, and
 * onCreateView binds the views, then either calls showProduct or closes the host when data is
 * absent or malformed. showProduct formats each field and starts the image load through
 * ProductImageLoader, using a cached bitmap when one is returned. The fragment is retained, so the
 * activity field is refreshed on each attach while the views are bound again in each onCreateView.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinenex.android.R;
import com.prinenex.store.LightboxActivity;
import com.prinenex.store.ProductDetailsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first tab of the product screen: the host's product with its image, name, tagline, price
 * in the chosen currency, rating and, when the product has one, its HTML description. Tapping
 * the image opens it in the lightbox.
 */
public class DescriptionFragment extends Fragment {
    public ProductDetailsActivity activity;
    public ImageView imageView;
    public TextView nameView;
    public TextView taglineView;
    public TextView priceView;
    public RatingBar ratingBar;
    public WebView descriptionView;

    public DescriptionFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave activity unchanged, which is null on a first attach, and onCreateView
        // then treats the product as missing.
        if (context instanceof ProductDetailsActivity) {
            activity = (ProductDetailsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept across configuration changes; onAttach sets activity again for each new host.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_description, container, false);

        imageView = rootView.findViewById(R.id.description_image);
        nameView = rootView.findViewById(R.id.description_name);
        taglineView = rootView.findViewById(R.id.description_tagline);
        priceView = rootView.findViewById(R.id.description_price);
        ratingBar = rootView.findViewById(R.id.description_rating);
        descriptionView = rootView.findViewById(R.id.description_html);

        JSONObject product = activity == null ? null : activity.product;
        // Without product data there is nothing to show, so the host screen is closed.
        if (product == null) {
            // Only a product-screen host is finished; any other host keeps running and shows the
            // empty layout.
            if (getActivity() instanceof ProductDetailsActivity) {
                getActivity().finish();
            }
        } else {
            try {
                showProduct(product);
            } catch (JSONException ex) {
                ex.printStackTrace();
                // Missing or mistyped product fields also close the host screen.
                if (getActivity() instanceof ProductDetailsActivity) {
                    getActivity().finish();
                }
            }
        }
        // The layout is returned even while the host is finishing, so view creation still
        // completes.
        return rootView;
    }

    /**
     * Fills the views. Name, Tagline, Price, ProductRating and ThumbnailURL are required, as on
     * the product cards; Description is optional and a JSON null reads as the text "null".
     */
    public void showProduct(JSONObject product) throws JSONException {
        String name = product.getString("Name");
        // has() is checked before getBoolean, which throws on a missing key; when both flags are
        // true, discontinued wins over sold out.
        if (product.has("IsDiscontinued") && product.getBoolean("IsDiscontinued")) {
            nameView.setText(getString(R.string.card_product_name_discontinued, name));
        } else if (product.has("IsSoldOut") && product.getBoolean("IsSoldOut")) {
            nameView.setText(getString(R.string.card_product_name_soldout, name));
        } else {
            nameView.setText(name);
        }

        taglineView.setText(product.getString("Tagline"));

        // The base price times the currency rate, e.g. 10 at rate 1.5 with 2 decimals gives "$15.00".
        priceView.setText(String.format("%s%." + AppHelper.getPriceDecimals() + "f",
                AppHelper.getCurrencySymbol(),
                product.getDouble("Price") * AppHelper.getCurrencyRate(activity)));

        double rating = product.getDouble("ProductRating");
        // A zero or negative rating hides the bar instead of showing empty stars.
        if (rating > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating((float) rating);
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        if (product.has("Description") && !product.getString("Description").equals("null")) {
            descriptionView.setVisibility(View.VISIBLE);
            // With no base URL, relative links and images in the HTML have nothing to resolve
            // against; the data is read as UTF-8.
            descriptionView.loadDataWithBaseURL(null, product.getString("Description"), "text/html", "utf-8", null);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        final String url = product.getString("ThumbnailURL");
        // A missing image arrives as the text null; the view is hidden, and the early return also
        // leaves it without a click handler.
        if (url.equals("null")) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // The loader only delivers a bitmap to a view still tagged with its url.
        imageView.setTag(url);
        // A non-null result is shown at once; on null the image is fetched in the background on
        // AsyncTask's shared pool.
        Bitmap cached = ProductImageLoader.loadBitmap(activity, imageView, url, false);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new ProductImageLoader(url, imageView, 0, null, activity));
        }
        // The lightbox takes a list of URLs, here holding just this one image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> urls = new ArrayList<String>();
                urls.add(url);
                Intent intent = new Intent(activity, LightboxActivity.class);
                intent.putStringArrayListExtra("URLs", urls);
                startActivity(intent);
            }
        });
    }
}
