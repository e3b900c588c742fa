package com.prinenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.testing.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Main screen: start, drawer, sections, intents and back. */
@RunWith(RobolectricTestRunner.class)
public class PrineNexTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    @Test
    public void startShowsDrawerAndNewArrivalsFromTheServer() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        RecyclerView list = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        Shop.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertEquals(main.getString(R.string.new_arrivals), main.getSupportActionBar().getTitle());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_cart).isVisible());
        // The category refresh stores the server's categories where the next start reads them.
        Shop.await(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("Categories", "").contains("Lighting"));
    }

    @Test
    public void signedInHeaderShowsTheCustomer() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        assertEquals("Alice Archer", ((android.widget.TextView) main.navigationView.getHeaderView(0).findViewById(R.id.customer_name)).getText().toString());
    }
}
