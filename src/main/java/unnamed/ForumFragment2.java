/*
 * Reuses ForumFragment's WebView, state and link handling, and changes only the start page, which
 * is built from the SKU fragment argument.
 */
package unnamed;

import android.os.Bundle;

/**
 * The forum tab of the product screen: the product's forum page on the mobile site in a WebView.
 * It is always the last tab, and ProductDetailsActivity walks its history on Back. Everything
 * else works as in {@link ForumFragment}.
 */
public class ForumFragment2 extends ForumFragment {
    public static final String PRODUCT_FORUM_URL = "https://m.shop.example/forums/product/";

    public ForumFragment2() {
    }

    /** The forum page of the SKU argument, or the forums home without a valid SKU. */
    @Override
    public String getForumUrl() {
        Bundle args = getArguments();
        int sku = args != null ? args.getInt("SKU", 0) : 0;
        // For example, SKU 4521 gives PRODUCT_FORUM_URL followed by 4521; a missing, zero or
        // negative SKU falls back to the forums home.
        return sku > 0 ? PRODUCT_FORUM_URL + sku : FORUM_URL;
    }
}
