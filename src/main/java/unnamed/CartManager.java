/*
 * Keeps a shopping cart as a map from SKU to item, saved to the private file CART.DAT by Java
 * serialization and reloaded in the constructor. Each addItem saves the map, records the SKU in
 * pendingSkus and schedules a delayed sync on a shared single-thread executor, replacing any sync
 * not yet finished. The sync task sends each pending SKU's current quantity in one batch call and,
 * unless it is local-only, fetches the server cart and merges it, keeping the larger quantity. The
 * cart map is read and written both on the caller's thread and on the sync thread. After each sync
 * run the static lastSyncDate is written back to preferences and an optional callback runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.ShoppingCartItem;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartManager
{
    public Context context = null;
    /**
     * Never null once the constructor returns; a failed load leaves an empty map.
     */
    public HashMap<Integer, ShoppingCartItem> cartItems = null;
    /**
     * Static, so it is shared by every CartManager and task; both the constructor and the task
     * constructor reload it from the CartSyncTimestamp preference, where 0 means absent.
     */
    public static Date lastSyncDate;
    /**
     * One thread serves all managers, so their scheduled syncs run one at a time.
     */
    public static final ScheduledExecutorService syncExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * SKUs whose local quantity has not been sent yet; a SKU leaves the list only after a batch
     * update reaches the server and while its quantity is still the one sent.
     */
    public List<Integer> pendingSkus;
    /**
     * The most recently scheduled sync, kept so scheduleSync can cancel it before scheduling the
     * next.
     */
    public ScheduledFuture<?> pendingSync = null;

    public CartManager(Context c)
    {
        context = c;

        long lastSync = PreferenceManager.getDefaultSharedPreferences(c).getLong("CartSyncTimestamp", 0);
        if (lastSync != 0)
            lastSyncDate = new Date(lastSync);
        else
            lastSyncDate = null;

        pendingSkus = Collections.synchronizedList(new ArrayList<Integer>());

        try
        {
            FileInputStream inStream = context.openFileInput("CART.DAT");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount = 0;
            // Copies the whole file into memory before deserializing it.
            while ((readCount = inStream.read(buffer)) > 0)
                out.write(buffer, 0, readCount);
            inStream.close();
            buffer = out.toByteArray();
            ByteArrayInputStream s = new ByteArrayInputStream(buffer);
            ObjectInputStream reader = new ObjectInputStream(s);

            // Any failure, such as no file on first run or data that no longer deserializes, is
            // caught and leaves cartItems null.
            cartItems = (HashMap<Integer, ShoppingCartItem>)reader.readObject();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (cartItems == null)
            cartItems = new HashMap<Integer, ShoppingCartItem>();
    }

    /**
     * Serializes the map into memory first, so the file is opened only after serialization has
     * succeeded; a failure is printed and the in-memory cart is kept.
     */
    public void saveCart()
    {
        try
        {
            HashMap<Integer, ShoppingCartItem> cartItems = this.cartItems;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            ObjectOutputStream wr = new ObjectOutputStream(s);
            wr.writeObject(cartItems);
            wr.flush();
            byte[] buffer = s.toByteArray();

            // MODE_PRIVATE replaces the earlier contents rather than appending.
            FileOutputStream writer = context.openFileOutput("CART.DAT", Context.MODE_PRIVATE);
            writer.write(buffer, 0, buffer.length);
            writer.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Counts distinct SKUs, not the sum of quantities.
     */
    public int getItemCount()
    {
        if (cartItems == null)
            return 0;
        else
            return cartItems.size();
    }

    @Override
    public String toString()
    {
        // Builds percent-encoded "sku=qty" pairs joined by commas, in HashMap order; an empty cart
        // gives "". Example: SKU 5 with quantity 2 and SKU 9 with quantity 1 give "5%3D2%2C9%3D1".
        String result = "";
        Iterator it = cartItems.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry)it.next();
            result += (result.length() > 0 ? "%2C" : "") + ((ShoppingCartItem)pairs.getValue()).SKU + "%3D" + ((ShoppingCartItem)pairs.getValue()).Quantity;
        }

        return result;
    }

    public void addItem(int sku, int quantity, final Activity activity)
    {
        // An existing SKU is passed to item.add; a new SKU gets a new item with the given
        // quantity.
        ShoppingCartItem item = cartItems.get(sku);
        if (item != null)
        {
            item.add(quantity);
        }
        else
        {
            item = new ShoppingCartItem(sku, quantity);
            cartItems.put(sku, item);
        }

        saveCart();

        // The contains check keeps each SKU in the list once, so a batch sends it once with its
        // latest quantity.
        if (! pendingSkus.contains(sku))
            pendingSkus.add(sku);

        // Without an activity the change is saved and marked pending, but no snackbar is shown and
        // no sync is scheduled here.
        if (activity != null)
        {
            View rootView = activity.findViewById(R.id.coordinatorLayout);
            if (rootView != null)
            {
                Snackbar snackbar = Snackbar.make(rootView, activity.getString(R.string.added_to_cart),
                    Snackbar.LENGTH_SHORT);
                snackbar.setAction(activity.getString(R.string.View), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Inside PrineNex the section is switched in place; from any other
                        // activity PrineNex is started with a cart URI.
                        if (activity instanceof PrineNex)
                        {
                            ((PrineNex)activity).navigateToSection(2);
                        }
                        else
                        {
                            Intent intent = new Intent(activity, PrineNex.class);
                            intent.putExtra("allowSingleTapAppExit", true);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("prinenex://cart"));
                            activity.startActivity(intent);
                        }
                    }
                });
                snackbar.show();
            }
            // Runs even when no coordinator layout was found; localOnly true means only pending
            // changes are pushed, with no server merge.
            scheduleSync(activity, true, null);
        }
    }

    public void scheduleSync(Context context, boolean localOnly, final Callable callback)
    {
        // cancel(false) does not interrupt a sync already running. A queued one is dropped, so
        // adds at 0 s and 1 s yield one run at about 4 s.
        if (pendingSync != null && ! pendingSync.isDone())
            pendingSync.cancel(false);

        pendingSync = syncExecutor.schedule(new CartSyncRunnable(this, context, localOnly, callback), 3, TimeUnit.SECONDS);
    }

    /**
     * Its fields are set in the constructor, and doInBackground and onPostExecute read them later.
     */
    public class CartSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public Context context;
        public boolean localOnly = false;
        public boolean notReady = false;
        public Callable callback = null;

        public CartSyncTask(Context c, boolean localOnly, Callable callback)
        {
            context = c;
            this.localOnly = localOnly;
            notReady = false;
            this.callback = callback;

            // Not being logged in makes doInBackground return false at once, but onPostExecute
            // still writes the timestamp and runs the callback.
            if (! PrineNexApplication.isLoggedIn())
                notReady = true;

            long lastSync = PreferenceManager.getDefaultSharedPreferences(c).getLong("CartSyncTimestamp", 0);
            if (lastSync != 0)
                lastSyncDate = new Date(lastSync);
            else
                lastSyncDate = null;
        }

        @Override
        public void onPreExecute()
        {
            if (notReady)
                return;

            String str = pendingSkus.toString();
        }

        @Override
        public Boolean doInBackground(Void... v)
        {
            if (notReady)
                return false;

            if (pendingSkus.size() > 0)
            {
                // Copies SKUs and their current quantities into arrays so the batch has a fixed
                // snapshot while the list may keep changing.
                int[] skuArray = new int[pendingSkus.size()];
                int[] quantityArray = new int[pendingSkus.size()];
                for (int i = 0; i < skuArray.length; i++)
                {
                    skuArray[i] = pendingSkus.get(i);
                    // A pending SKU no longer in the map is sent with quantity 0.
                    if (cartItems.containsKey(skuArray[i]))
                        quantityArray[i] = cartItems.get(skuArray[i]).Quantity;
                    else
                        quantityArray[i] = 0;
                }

                // Send the locally changed quantities to the server
                try
                {
                    // A null result means the update did not reach the server.
                    if (PrineNexApi.batchUpdateCart(context, skuArray, quantityArray) == null)
                        return false;
                    // If the update throws, pending SKUs are kept for the next sync.
                    // A SKU changed on the UI thread meanwhile also stays, so its new quantity
                    // goes next time.
                    synchronized (pendingSkus)
                    {
                        for (int i = 0; i < skuArray.length; i++)
                        {
                            ShoppingCartItem item = cartItems.get(skuArray[i]);
                            // A SKU stays pending if its quantity changed after the snapshot.
                            // Example: SKU 7 is sent as 3 and becomes 5 during the call, so it is
                            // sent again next time.
                            if (quantityArray[i] == (item != null ? item.Quantity : 0))
                                pendingSkus.remove(Integer.valueOf(skuArray[i]));
                        }
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }

            // A local-only sync ends after the push and returns true even when nothing was
            // pending.
            if (localOnly)
                return true;

            try
            {
                // A null cart or one without a SKU key returns false; a cart with the key returns
                // true even when its arrays are null and nothing is merged.
                JSONObject shoppingCart = PrineNexApi.getShoppingCart(context);
                if (shoppingCart != null && shoppingCart.has("SKU"))
                {
                    if (shoppingCart.has("SKU") && ! shoppingCart.isNull("SKU") &&
                        shoppingCart.has("Quantity") && ! shoppingCart.isNull("Quantity"))
                    {
                        // Merge the server cart, keeping the larger quantity
                        JSONArray skuArray = shoppingCart.getJSONArray("SKU");
                        JSONArray quantityArray = shoppingCart.getJSONArray("Quantity");
                        int i;
                        // SKU and Quantity are read as parallel arrays by index; a Quantity array
                        // shorter than the SKU array makes getInt throw, and the task returns
                        // false.
                        for (i = 0; i < skuArray.length(); i++)
                        {
                            int sku = skuArray.getInt(i);
                            int quantity = quantityArray.getInt(i);

                            if (cartItems.containsKey(sku))
                            {
                                ShoppingCartItem item = cartItems.get(sku);

                                // Example: local 2 and server 4 give 4; local 5 and server 3 keep
                                // 5. Merged quantities are not added to pendingSkus.
                                if (quantity > item.Quantity)
                                    item.Quantity = quantity;
                            }
                            else
                            {
                                ShoppingCartItem item = new ShoppingCartItem(sku, quantity);
                                cartItems.put(sku, item);
                            }
                        }

                        saveCart();
                    }

                    return true;
                }

                return false;
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread after every sync attempt, whatever the result.
         */
        @Override
        public void onPostExecute(Boolean result)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (lastSyncDate == null)
                editor.remove("CartSyncTimestamp");
            else
                editor.putLong("CartSyncTimestamp", lastSyncDate.getTime());
            // apply() writes the preference asynchronously; the static value is already visible in
            // memory.
            editor.apply();

            if (callback != null)
            {
                try
                {
                    // A callback exception is printed and not passed on, so it cannot break the
                    // task.
                    callback.call();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
