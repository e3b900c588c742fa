/*
 * Hosts a WebView whose history moves through three holders: the live WebView, the webViewState
 * field while the view is destroyed but the fragment lives, and the saved-instance bundle under
 * "webview" when the fragment itself is recreated. onCreateView restores from the first holder it
 * finds and otherwise loads getForumUrl with the app header. onDestroyView captures the state
 * before destroying the WebView. Link handling lives in the static ForumWebViewClient, which
 * subclasses share through setUpWebView.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.prinenex.android.PrineNex;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The forums section of the main screen: the mobile site's forums in a WebView. Back walks the
 * page history first (PrineNex.onBackPressed), and the history survives switching sections.
 * Product and category links open the native screens; links off the shop site open in the
 * browser.
 */
public class ForumFragment extends Fragment {
    public static final String FORUM_URL = "https://m.shop.example/forums/";

    /** Marks requests from the app, as the cart WebView does. */
    public static final Map<String, String> APP_HEADERS = Collections.singletonMap("x-ftapp", "true");

    public WebView webView;

    /** The WebView history kept while the view is destroyed, for example on the back stack. */
    public Bundle webViewState;

    public ForumFragment() {
    }

    /** The page the WebView opens first. */
    public String getForumUrl() {
        return FORUM_URL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = root.findViewById(R.id.forum_webview);
        setUpWebView(webView, getActivity());

        // The field is preferred because it is newer; the saved bundle is read only when the field
        // is empty and the fragment was recreated.
        if (webViewState == null && savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle("webview");
        }
        // restoreState returns null when the bundle holds no usable history, so an empty bundle
        // still ends in a fresh load of the start page.
        if (webViewState == null || webView.restoreState(webViewState) == null) {
            webView.loadUrl(getForumUrl(), APP_HEADERS);
        }
        // Cleared once used, so onSaveInstanceState saves the live WebView and not this older
        // copy.
        webViewState = null;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The forums section names itself on the main screen; a product's forum tab leaves the title alone.
        if (getActivity() instanceof PrineNex) {
            getActivity().setTitle(R.string.Forum);
        }
        // After onDestroyView the WebView is gone, so both lifecycle calls check for null.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Lets the WebView pause its page work while the fragment is not in front.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With a live WebView its current history is saved; after onDestroyView the kept copy is
        // passed on instead, so history survives while on the back stack.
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
            // State is saved before destroy, since a destroyed WebView has nothing left to save.
            webViewState = new Bundle();
            webView.saveState(webViewState);
            webView.destroy();
            // The null marks the view as gone for onResume, onPause and onSaveInstanceState.
            webView = null;
        }
        super.onDestroyView();
    }

    /** Enables JavaScript and DOM storage and routes links through {@link ForumWebViewClient}. */
    public static void setUpWebView(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new ForumWebViewClient(activity));
    }

    /**
     * Keeps shop pages in the WebView, except product pages (/p/&lt;sku&gt;) and category pages
     * (/c/&lt;id&gt;), which open natively. Links to other sites open in the browser.
     */
    public static class ForumWebViewClient extends WebViewClient {
        /**
         * The SKU or id is one to nine digits, so parseInt below cannot overflow. Only a slash or
         * hyphen may start a trailing part: /p/12345-blue-mug matches with 12345, while /p/12345x
         * does not.
         */
        private static final Pattern PRODUCT_PATH = Pattern.compile("^/p/(\\d{1,9})(?:[/-].*)?$");
        private static final Pattern CATEGORY_PATH = Pattern.compile("^/c/(\\d{1,9})(?:[/-].*)?$");

        public final Activity activity;

        public ForumWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            if (activity == null || url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // Scheme and host are lower-cased so mixed-case links still count as the shop; missing
            // parts become empty and fall to the browser branch.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();

            if ((scheme.equals("https") || scheme.equals("http"))
                    && (host.equals("shop.example") || host.endsWith(".shop.example"))) {
                String path = uri.getPath() == null ? "" : uri.getPath();

                Matcher product = PRODUCT_PATH.matcher(path);
                if (product.matches()) {
                    Intent intent = new Intent(activity, ProductDetailsActivity.class);
                    // Only the path is matched, so any query on a product link is not passed on.
                    intent.putExtra("SKU", Integer.parseInt(product.group(1)));
                    activity.startActivity(intent);
                    return true;
                }

                Matcher category = CATEGORY_PATH.matcher(path);
                if (category.matches()) {
                    // On the main screen the category is shown in place; any other host sends the
                    // URI to PrineNex as a VIEW intent.
                    if (activity instanceof PrineNex) {
                        ((PrineNex) activity).showCategory(Integer.parseInt(category.group(1)));
                    } else {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri, activity, PrineNex.class));
                    }
                    return true;
                }

                // Other shop pages stay in the WebView.
                return false;
            }

            // Any other scheme or host goes to the system; when no app takes it the error is only
            // logged, and the WebView still never loads it.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
