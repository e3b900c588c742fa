/*
 * Shows a product's specifications HTML in a WebView, reading the product JSON from the hosting
 * details activity captured in onAttach. If the product is missing, or its SKU or Specifications
 * key is absent, the host activity is finished instead of showing the specifications.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSpecsFragment extends Fragment {
    public ProductDetailsActivity activity;
    public WebView specsView;

    public ProductSpecsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // This cast throws if the host is another activity type. onCreateView relies on this
            // field, which the lifecycle sets before the view is created.
            activity = (ProductDetailsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained fragment object survives host recreation, and the next onAttach refreshes
        // the activity reference.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_specs, container, false);

        specsView = rootView.findViewById(R.id.product_specifications);
        JSONObject productJson = activity.product;
        // The inflated view is still returned even when the host is being finished.
        if (productJson == null) {
            if (getActivity() instanceof ProductDetailsActivity) {
                getActivity().finish();
            }
        } else
            try {
                // Throws if the product has no SKU
                productJson.getInt("SKU");
                // For a JSON null value, getString yields the text "null". For example,
                // {"SKU":12,"Specifications":null} loads an empty page. A missing key throws and
                // is handled below.
                if (productJson.getString("Specifications") != null && !productJson.getString("Specifications").equals("null")) {
                    specsView.loadDataWithBaseURL(null, productJson.getString("Specifications"), "text/html", "utf-8", null);
                } else specsView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            } catch (JSONException ex) {
                ex.printStackTrace();
                if (getActivity() instanceof ProductDetailsActivity) {
                    getActivity().finish();
                }
            }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
