package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.prinenex.android.R;

/**
 * The forum tab of the product screen: the product's forum page on the mobile site in a WebView.
 * It is always the last tab, and ProductDetailsActivity walks its history on Back. Links behave
 * as in {@link ForumFragment}.
 */
public class ForumFragment2 extends Fragment {
    public static final String PRODUCT_FORUM_URL = "https://m.shop.example/forums/product/";

    public WebView webView;

    /** The WebView history kept while the page is off screen in the pager. */
    public Bundle webViewState;

    public ForumFragment2() {
    }

    /** The forum page of the SKU argument, or the forums home without a valid SKU. */
    public String getForumUrl() {
        Bundle args = getArguments();
        int sku = args != null ? args.getInt("SKU", 0) : 0;
        return sku > 0 ? PRODUCT_FORUM_URL + sku : ForumFragment.FORUM_URL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = root.findViewById(R.id.forum_webview);
        ForumFragment.setUpWebView(webView, getActivity());

        if (webViewState == null && savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle("webview");
        }
        if (webViewState == null || webView.restoreState(webViewState) == null) {
            webView.loadUrl(getForumUrl(), ForumFragment.APP_HEADERS);
        }
        webViewState = null;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            Bundle state = new Bundle();
            webView.saveState(state);
            outState.putBundle("webview", state);
        } else if (webViewState != null) {
            outState.putBundle("webview", webViewState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webViewState = new Bundle();
            webView.saveState(webViewState);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
