/*
 * Collects stateless helpers that read shared state from PrineNexApplication (categories and
 * currency) and exchange rates from the default preferences. The category helpers expect top-level
 * ids ending in 99, as in the built-in tree, and map children to parents through that tree. The
 * price helpers combine getCurrencySymbol, getPriceDecimals and getCurrencyRate into the text that
 * createShareIntent builds. initialize only starts the loads; their results arrive later through
 * the tasks.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: start-up loading, the category tree, grid spans, price
 * display in the chosen currency, product sharing and bitmap decoding.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /**
     * Starts the background loads the main screen needs: the category tree and the exchange
     * rates. Each task skips its request while its cached copy is still fresh.
     */
    public static void initialize(PrineNex activity) {
        if (activity == null) {
            // Fails fast, before either task is created.
            throw new IllegalArgumentException("activity must not be null");
        }
        new CategoryLoadTask(activity).execute();
        new FxRatesLoadTask(activity).execute();
    }

    /**
     * Maps a category id to the top-level category whose tabs show it: -1 stays -1, a top-level
     * id (ending in 99) stays itself, a known child gives its parent, and anything else stays
     * itself.
     */
    public static int unwrapCategoryId(int categoryId) {
        // Example: 1099 returns at once; 2002, whose parent is 2099 in the default tree, returns
        // 2099; an unknown 5005 returns 5005.
        if (categoryId == -1 || categoryId % 100 == 99) {
            return categoryId;
        }
        Category category = PrineNexApplication.categories.get(categoryId);
        // A child with parentId 0 or less counts as top level and keeps its own id.
        if (category != null && category.parentId > 0) {
            return category.parentId;
        }
        return categoryId;
    }

    /**
     * Adds the categories of a subcategories response to the target. The response holds parallel
     * arrays: ID, ParentID (0 for top level) and ShortName are required; SortOrder defaults to the
     * row number and Enabled to true. Orders are kept between 0 and 65535 for the menu.
     *
     * @throws JSONException when a required array is missing or a row is malformed
     */
    public static void parseCategories(SparseArray<Category> target, JSONObject data) throws JSONException {
        JSONArray ids = data.getJSONArray("ID");
        JSONArray parentIds = data.getJSONArray("ParentID");
        JSONArray names = data.getJSONArray("ShortName");
        JSONArray sortOrders = data.optJSONArray("SortOrder");
        JSONArray enabledFlags = data.optJSONArray("Enabled");

        // Rows line up by index across the arrays. A shorter ParentID, ShortName, SortOrder or
        // Enabled array throws JSONException at its first missing row, after earlier rows have
        // already been put.
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.getInt(i);
            // Ids of 0 or less are skipped, so such a row adds nothing.
            if (id <= 0) {
                continue;
            }
            int order = sortOrders != null ? sortOrders.getInt(i) : i + 1;
            // Example: a SortOrder of 70000 becomes 65535 and -5 becomes 0; without the array, row
            // 0 gets order 1.
            order = Math.max(0, Math.min(order, 65535));
            // getBoolean also accepts the strings "true" and "false"; a missing Enabled array
            // enables every row.
            int enabled = (enabledFlags == null || enabledFlags.getBoolean(i)) ? 1 : 0;
            // put replaces, so a repeated id keeps its last row, and existing entries absent from
            // the response stay.
            target.put(id, new Category(id, parentIds.getInt(i), order, enabled, names.getString(i)));
        }
    }

    /**
     * Fills the target with the built-in category tree used until the server's tree has been
     * loaded once.
     */
    public static void loadDefaultCategories(SparseArray<Category> target) {
        // Top-level ids end in 99 with parent 0, and each child points to its group's top-level
        // id, as unwrapCategoryId and getCategoryHeading expect.
        addDefault(target, 1099, 0, 1, "Lighting");
        addDefault(target, 1001, 1099, 1, "Flashlights");
        addDefault(target, 1002, 1099, 2, "Headlamps");

        addDefault(target, 2099, 0, 2, "Power");
        addDefault(target, 2001, 2099, 1, "Batteries");
        addDefault(target, 2002, 2099, 2, "Chargers");
        addDefault(target, 2003, 2099, 3, "Cables");

        addDefault(target, 3099, 0, 3, "Outdoor");
        addDefault(target, 3001, 3099, 1, "Camping");
        addDefault(target, 3002, 3099, 2, "Tools");
    }

    private static void addDefault(SparseArray<Category> target, int id, int parentId, int order, String name) {
        target.put(id, new Category(id, parentId, order, 1, name));
    }

    /** Concatenates the parts, skipping null ones. */
    public static String joinUrl(String[] parts) {
        // A null array or all-null parts give an empty string; no separators are added, so each
        // part must carry its own slashes.
        StringBuilder url = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part != null) {
                    url.append(part);
                }
            }
        }
        return url.toString();
    }

    /**
     * Returns how many grid columns of at least minWidth dp fit the current screen width, and at
     * least 1.
     */
    public static int calculateSpanCount(Context context, int minWidth) {
        Configuration configuration = context.getResources().getConfiguration();
        int widthDp = configuration.screenWidthDp;
        // screenWidthDp is 0 when undefined; the width is then taken from the pixel metrics, e.g.
        // 1080 px at density 2.625 gives 411 dp.
        if (widthDp <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            widthDp = (int) (metrics.widthPixels / metrics.density);
        }
        // Example: 411 dp with minWidth 180 gives 2 columns. A minWidth of 0 is treated as 1, and
        // a screen narrower than minWidth still gets 1.
        return Math.max(1, widthDp / Math.max(1, minWidth));
    }

    /** Returns the name of a known category, or null. */
    public static String getCategoryName(int categoryId) {
        Category category = PrineNexApplication.categories.get(categoryId);
        return category != null ? category.name : null;
    }

    /** Returns the name of the category's parent, or "" for top-level and unknown categories. */
    public static String getCategoryHeading(int categoryId) {
        Category category = PrineNexApplication.categories.get(categoryId);
        // Top-level categories have parentId 0 and so get no heading; a child whose parent is
        // unknown also gets "".
        if (category == null || category.parentId <= 0) {
            return "";
        }
        Category parent = PrineNexApplication.categories.get(category.parentId);
        return (parent != null && parent.name != null) ? parent.name : "";
    }

    /** Decimals shown for prices: 0 for yen, 2 for every other currency. */
    public static int getPriceDecimals() {
        // A null currency counts as two decimals.
        return "JPY".equals(PrineNexApplication.currency) ? 0 : 2;
    }

    /**
     * Returns the symbol of the chosen currency: £, € and ¥ for GBP, EUR and JPY, otherwise the
     * symbol US English uses (for example "$", "CA$", "A$"), or the code itself.
     */
    public static String getCurrencySymbol() {
        String code = PrineNexApplication.currency;
        if (code == null || code.length() == 0) {
            // A null or empty currency falls back to USD, which gives "$".
            code = "USD";
        }
        switch (code) {
            case "GBP":
                return "\u00a3";
            case "EUR":
                return "\u20ac";
            case "JPY":
                return "\u00a5";
            default:
                try {
                    // Currency.getInstance throws IllegalArgumentException for a code it does not
                    // know; the code itself is shown then.
                    return Currency.getInstance(code).getSymbol(Locale.US);
                } catch (IllegalArgumentException e) {
                    return code;
                }
        }
    }

    /**
     * Returns the stored exchange rate of the chosen currency (default preference "FX:" plus the
     * code), or 1 when none is stored.
     */
    public static double getCurrencyRate(Context context) {
        if (context == null) {
            return 1.0;
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Rates are stored as floats under the currency code; a rate of 0 or below falls back
            // to 1, so prices are never zeroed.
            float rate = prefs.getFloat("FX:" + PrineNexApplication.currency, 1f);
            return rate > 0 ? rate : 1.0;
        } catch (ClassCastException e) {
            // getFloat throws ClassCastException when the key holds another type; prices are then
            // shown unconverted.
            return 1.0;
        }
    }

    /**
     * Builds a plain-text share of a product: its name (and option), its price in the chosen
     * currency, its page on the mobile site and a shipping note.
     */
    public static Intent createShareIntent(String name, String optionName, double price, int sku, boolean nonFreeShipping) {
        StringBuilder title = new StringBuilder(name == null ? "" : name);
        // The string "null" is treated like having no option.
        if (optionName != null && optionName.length() > 0 && !optionName.equals("null")) {
            title.append(" (").append(optionName).append(')');
        }

        // Example: a price of 10 at rate 0.8 in EUR gives "€8.00"; at rate 150 in JPY it gives
        // "¥1500". Locale.US keeps the decimal point a dot in every language.
        String priceText = String.format(Locale.US, "%s%." + getPriceDecimals() + "f",
                getCurrencySymbol(), price * getCurrencyRate(AppContext.context));

        String text = title
                + "\n" + priceText
                + (nonFreeShipping ? " + shipping" : ", free shipping")
                + "\nhttps://m.shop.example/p/" + sku;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is the title alone, while the text adds the price, the shipping note and the
        // product address built from sku.
        intent.putExtra(Intent.EXTRA_SUBJECT, title.toString());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Decodes an image stream sampled down by a power of two while both sides stay at least
     * reqWidth x reqHeight. The stream is read to its end but not closed. Returns null when the
     * data cannot be read or decoded.
     */
    public static Bitmap decodeSampledBitmap(InputStream in, int reqWidth, int reqHeight) {
        try {
            // The stream is read once into memory because both the size probe and the real decode
            // need the data from its start.
            byte[] data = ImageDecoder.readStream(in);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // When the probe finds no image, outWidth stays at -1 and null is returned.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            int sampleSize = 1;
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            // Example: 4000x3000 with a request of 500x500 has halves 2000x1500. The size grows 1,
            // 2, 4 and stops at 4 because 1500 / 4 = 375 is below 500, so the bitmap is 1000x750.
            while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            // An image that still does not fit in memory yields null instead of ending the app.
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the distance from (x, y) to the furthest corner of the rectangle. */
    public static float distance(float x, float y, float left, float top, float right, float bottom) {
        // Example: the point (0, 0) with the rectangle 0, 0, 3, 4 has its far corner (3, 4) at
        // distance 5.
        double topLeft = Math.hypot(x - left, y - top);
        double topRight = Math.hypot(x - right, y - top);
        double bottomRight = Math.hypot(x - right, y - bottom);
        double bottomLeft = Math.hypot(x - left, y - bottom);
        return (float) Math.max(Math.max(topLeft, topRight), Math.max(bottomRight, bottomLeft));
    }
}
