/*
 * Robolectric tests for CartManager: its stored cart, which a new CartManager instance reads back
 * to stand for a restart, its pendingSkus list of changed SKUs, and scheduleSync, which sends
 * pending SKUs to the server and merges the server's cart into the local one. Each sync is given a
 * callback that sets an AtomicBoolean, and the test waits on it with Shop.await before checking
 * cartItems, pendingSkus and the server cart. The last test hooks the HTTP cookie handler to
 * change the cart while an update is in flight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.store.ShoppingCartItem;
import com.prinenex.testing.Shop;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart store CART.DAT and its sync with the server's cart. */
@RunWith(RobolectricTestRunner.class)
public class CartManagerTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    @Test
    public void addToCartIsCountedAndKeptAcrossRestarts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("SKU", 1001001);
        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // Two taps on the same product make one line at quantity 2, not two lines.
        details.findViewById(R.id.add_to_cart).performClick();
        details.findViewById(R.id.add_to_cart).performClick();
        Shop.await(() -> WishListFragmentTest.find(details.getWindow().getDecorView(), details.getString(R.string.added_to_cart)) != null);
        // getItemCount counts distinct lines, so it is 1 while the quantity is 2.
        assertEquals(1, PrineNexApplication.cartManager.getItemCount());

        // The new instance reads only what was stored, so this checks that the quantity survives a
        // restart.
        CartManager restarted = new CartManager(details);
        assertEquals(1, restarted.getItemCount());
        assertEquals(2, restarted.cartItems.get(1001001).Quantity);
    }

    @Test
    public void syncSendsChangesAndRemovalsAsZeroAndMergeKeepsTheLargerQuantity() throws Exception {
        CartManager cart = PrineNexApplication.cartManager;
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        cart.addItem(1002001, 2, null);
        AtomicBoolean done = new AtomicBoolean();
        // Signed out, nothing is sent and the change stays pending.
        cart.scheduleSync(any, false, () -> done.getAndSet(true));
        Shop.await(done::get);
        // pendingSkus is a list, and the one changed SKU appears once.
        assertEquals(Collections.singletonList(1002001), cart.pendingSkus);

        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD); // server cart: 1001003 x2, 2001001 x1
        cart.cartItems.put(1001003, new ShoppingCartItem(1001003, 1));
        cart.cartItems.put(3001001, new ShoppingCartItem(3001001, 5));
        cart.pendingSkus.add(2001001); // removed here, so it goes up as quantity 0
        done.set(false);
        cart.scheduleSync(any, false, () -> done.getAndSet(true));
        // Expected merge: for 1001003 the local 1 and the server 2 give 2, the larger. 1002001 is
        // pending at 2 and is sent. 2001001 is pending but not local, so it is sent as 0 and
        // removed. 3001001 at 5 was never pending, so it stays local only.
        Shop.await(done::get);

        Map<Integer, Integer> local = new HashMap<>();
        cart.cartItems.forEach((sku, item) -> local.put(sku, item.Quantity));
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(1001003, 2);
        expected.put(1002001, 2);
        expected.put(3001001, 5);
        assertEquals(expected, local);
        assertTrue(cart.pendingSkus.isEmpty());
        // 3001001 never went up, so the server cart equals the local one without it.
        expected.remove(3001001);
        assertEquals(expected, CartFragmentTest.serverCart());
        // A fresh instance sees quantity 2, so the merged result was saved.
        assertEquals(2, new CartManager(any).cartItems.get(1001003).Quantity);
    }

    @Test
    public void changesThatDoNotReachTheServerStayPending() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        CartManager cart = PrineNexApplication.cartManager;
        // A screen with the coordinator layout that the offline notice needs.
        Activity any = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        cart.addItem(1002001, 1, null);
        // Without the server the update fails, and the change waits for the next sync.
        Shop.offline();
        cart.scheduleSync(any, true, () -> done.getAndSet(true));
        Shop.await(done::get);
        // The failed update leaves the SKU pending rather than treating it as sent.
        assertEquals(Collections.singletonList(1002001), cart.pendingSkus);

        // Items added while the update is on its way are sent by the next sync, not dropped.
        Shop.serve(data -> { });
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // HttpURLConnection passes the reply's headers to the default CookieHandler.put, so this
        // put runs after the update reply arrives and before the app handles it.
        CookieHandler.setDefault(new CookieHandler() {
            // The flag makes the hook add items only once, so the later sync's reply changes
            // nothing.
            boolean added;

            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
                // The reply of the update has arrived, and the app has not yet handled it.
                if (!added && uri.getPath().endsWith("/BatchUpdateShoppingCart")) {
                    added = true;
                    cart.addItem(1002001, 1, null);
                    cart.addItem(3001001, 1, null);
                }
            }
        });
        try {
            done.set(false);
            cart.scheduleSync(any, true, () -> done.getAndSet(true));
            Shop.await(done::get);
        } finally {
            // Restoring the default in finally keeps the hook from reaching other tests, even when
            // the wait fails.
            CookieHandler.setDefault(null);
        }
        // Both SKUs are pending again: 1002001 changed after its quantity was sent, and 3001001 is
        // new.
        assertEquals(Arrays.asList(1002001, 3001001), cart.pendingSkus);
        // The server holds the quantity 1 that was sent before the in-flight add.
        assertEquals(Integer.valueOf(1), CartFragmentTest.serverCart().get(1002001));
        done.set(false);
        cart.scheduleSync(any, true, () -> done.getAndSet(true));
        Shop.await(done::get);
        assertTrue(cart.pendingSkus.isEmpty());
        // The next sync sends the newer quantities: 1002001 at 2 and 3001001 at 1.
        assertEquals(Integer.valueOf(2), CartFragmentTest.serverCart().get(1002001));
        assertEquals(Integer.valueOf(1), CartFragmentTest.serverCart().get(3001001));
    }
}
