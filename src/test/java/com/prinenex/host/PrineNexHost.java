package com.prinenex.host;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Shop.await(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        Menu drawer = main.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("Product: " + ((TextView) card.findViewById(R.id.listitem_product_name)).getText()
                    + "  " + ((TextView) card.findViewById(R.id.listitem_product_pricetag)).getText());
        }
    }
}
