/*
 * Opens one order's detail screen. onCreate reads the order number from the intent, titles the
 * screen with it when present, sets up the toolbar, and then asks the layout's
 * OrderDetailsFragment to load the shipments. Each time the screen comes to the front it calls
 * PrineNexApi.showNoNetworkDialog, and Up just finishes.
 */
package com.prinenex.tracknsupport;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prinenex.android.R;

import unnamed.PrineNexApi;

/**
 * Shows the shipments of one order, named by the "OrderNumber" extra, through the
 * OrderDetailsFragment of its layout. The fragment reads orderNumber from here; this activity
 * makes the first load, and the fragment reloads after a login it started.
 */
public class OrderDetails extends AppCompatActivity {

    /**
     * Null when the intent carried no "OrderNumber"; the title then keeps its default.
     */
    public String orderNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderNumber = getIntent().getStringExtra("OrderNumber");

        setContentView(R.layout.activity_order_details);

        if (orderNumber != null) {
            setTitle(getString(R.string.tns_order_number_x, orderNumber));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment comes from the layout, so its view and activity field exist by now.
        OrderDetailsFragment fragment = (OrderDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_order_details_id);
        if (fragment != null) {
            // Runs on every onCreate, including a recreation after rotation, so the shipments are
            // fetched again each time.
            fragment.loadShipments();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not just the first, so returning to the screen checks again.
        PrineNexApi.showNoNetworkDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
