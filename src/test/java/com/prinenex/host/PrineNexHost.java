/*
 * Builds and resumes the main activity against a server that is already running. It then prints
 * the toolbar title, each visible drawer entry and each product's name and price from
 * ProductAdapter.products. It asserts nothing; the printed lines are its whole output.
 */
package com.prinenex.host;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ProductAdapter;

/**
 * The host's part of a start (build/start.sh): creates and resumes PrineNex, as the launcher would, and
 * prints what the main screen shows. It expects the stand-in server to be running already.
 */
@RunWith(RobolectricTestRunner.class)
public class PrineNexHost {
    @Test
    public void start() throws Exception {
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        RecyclerView list = main.findViewById(R.id.content_frame).findViewById(R.id.recycler_view);
        // Waits until products are both in the adapter and laid out as rows, so what is printed
        // matches a drawn list.
        Shop.await(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        Menu drawer = main.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            // Hidden drawer items are skipped so the output lists only what the screen shows.
            if (drawer.getItem(i).isVisible())
                System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        for (JSONObject product : ((ProductAdapter) list.getAdapter()).products)
            System.out.println("Product: " + product.getString("Name") + "  $" + product.getString("Price"));
    }
}
