/*
 * Shows one order's shipments as cards: loadShipments starts LoadShipmentsTask, which posts the
 * order number with the session, parses the reply's "d" object into a list of shipment JSON
 * objects and hands it to the UI thread, where ShipmentsAdapter binds each card. Each card nests
 * an OrderItemAdapter over the shipment's parallel item arrays, whose thumbnails load on the
 * shared imageExecutor pool. The fragment reads orderNumber from its host OrderDetails activity
 * and is retained, so shipments and the pool outlive a rebuilt view. A card's popup menu opens
 * SubmitTicket with the order number and a ticket type code, and which codes it offers depends on
 * the shipment's shipped and cancelled flags.
 */
package com.prinenex.tracknsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.util.NotScrollableListView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PrineNexApi;
import unnamed.PackageImageClickListener;
import unnamed.ProductImageLoader;
import unnamed.RetryLoadListener;
import unnamed.ShipmentLongClickListener;

public class OrderDetailsFragment extends Fragment {

    public RecyclerView shipmentsList;
    public LinearLayoutManager layoutManager;
    /**
     * Data read by ShipmentsAdapter at bind time. It is null until the first onCreateView, which
     * sets a new empty list each time a view is built; only onPostExecute swaps in loaded rows,
     * and it does so on the UI thread.
     */
    public List<JSONObject> shipments;
    public ProgressBar progressBar;
    /**
     * Host activity, set in onCreateView or, if a result arrives first, in onActivityResult; its
     * orderNumber is the key sent to the server.
     */
    public OrderDetails activity;
    /**
     * Shared by every OrderItemAdapter created from this fragment's cards.
     */
    public ExecutorService imageExecutor;

    /**
     * Posted to the UI thread when the request throws; -1 is Snackbar.LENGTH_SHORT. It looks up
     * coordinatorLayout in activity, so it is posted only while activity is set.
     */
    public Runnable networkErrorAction = new Runnable() {
        @Override
        public void run() {
            Snackbar.make(activity.findViewById(R.id.coordinatorLayout), getString(R.string.network_error), -1).show();
        }
    };

    public OrderDetailsFragment() {
        super();
        // getItemCount returns 0 for this null, so a bind before onCreateView shows no rows.
        this.shipments = null;
    }

    /**
     * Starts a reload unless startLoginForResult returns true or no order number is set; in those
     * cases no task runs and the progress bar is untouched. Each call starts its own
     * LoadShipmentsTask, so repeated calls send repeated requests.
     */
    public void loadShipments(){
        if(PrineNexApplication.startLoginForResult(activity, this, false)) return;

        if(activity.orderNumber == null) return;

        LoadShipmentsTask task = new LoadShipmentsTask();
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(activity == null){
            activity = (OrderDetails) getActivity();
        }
        if(requestCode == 300){
            if(resultCode == Activity.RESULT_OK){
                loadShipments();
            } else {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so shipments and imageExecutor survive while
        // onCreateView builds a new view and a new adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_order_details, container, false);

        activity = (OrderDetails) getActivity();

        shipmentsList = (RecyclerView) rootView.findViewById(R.id.orderdetails_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.orderdetails_progressBar);

        // This pool runs up to five ProductImageLoader jobs queued by OrderItemAdapter at once.
        // The pool of an earlier view is shut down first, so its threads end.
        if (imageExecutor != null) imageExecutor.shutdown();
        imageExecutor = Executors.newFixedThreadPool(5);

        shipmentsList.setLongClickable(false);
        shipmentsList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        shipmentsList.setScrollbarFadingEnabled(true);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        shipmentsList.setHasFixedSize(true);
        // Each new view starts with an empty list, so after a rebuild the cards stay empty until
        // loadShipments runs again.
        shipments = new ArrayList<>();

        layoutManager = new LinearLayoutManager(activity);

        shipmentsList.setLayoutManager(layoutManager);

        // The adapter reads the fragment's shipments field on each bind, so swapping the list in
        // onPostExecute needs no new adapter.
        shipmentsList.setAdapter(new ShipmentsAdapter(activity));

        return rootView;
    }

    /**
     * The Boolean result is not read by onPostExecute, which looks at loaded instead; loaded stays
     * null on every path that fails before parsing.
     */
    public class LoadShipmentsTask extends AsyncTask<Void, Void, Boolean> {
        public List<JSONObject> loaded;

        @Override
        public Boolean doInBackground(Void... params) {
            // Not logged in: no request is sent, loaded stays null, and onPostExecute only hides
            // the progress bar.
            if(!PrineNexApplication.isLoggedIn()){
                return null;
            }
            // The request body is an object with one key, OrderNumber; the session text is passed
            // to postJson separately.
            JSONObject jDataObject = new JSONObject();
            try {
                jDataObject.put("OrderNumber", activity.orderNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject json = null;

            try {
                json = PrineNexApi.postJson("https://www.shop-api.example/support/ws/Apps.asmx/GetShipments", jDataObject, new StringBuilder().append(PrineNexApplication.session));
            } catch(Exception ex){
                ex.printStackTrace();
                if(activity != null){
                    activity.runOnUiThread(networkErrorAction);
                }
                return null;
            }
            // A null reply offers a dialog, on the UI thread, whose close button goes to
            // RetryLoadListener. Any failure to build or show it is swallowed.
            if(json == null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getString(R.string.our_apologies))
                                    .setMessage(getString(R.string.connection_error))
                                    .setPositiveButton(getString(R.string.close), new RetryLoadListener(LoadShipmentsTask.this))
                            ;
                            AlertDialog dlg = builder.create();
                            dlg.show();
                        } catch (Exception ex1){
                            // failed to create or show the dialog
                        }
                    }
                });
            } else {
                try {
                    // getJSONObject throws when "d" is missing or is not an object, so any reply
                    // without an object under "d" finishes the host activity through the catch
                    // below.
                    json.getJSONObject("d");
                    if(!json.has("d") || json.getJSONObject("d") == null){
                        activity.finish();
                        return null;
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    activity.finish();
                    return null;
                }
                json.toString();
                try {
                    // getString on an object value returns its JSON text, which is parsed again
                    // here, and Shipments must be an array of objects. For example, a reply whose
                    // "d" holds three shipment objects yields loaded of size 3, and getItemCount
                    // then returns 3.
                    json = new JSONObject(json.getString("d"));

                    // This is a fresh list, shown from onPostExecute. If an element fails to parse,
                    // the shipments read before it are kept and true is still returned.
                    loaded = new ArrayList<>();
                    JSONArray ja = json.getJSONArray("Shipments");
                    for(int y = 0; y < ja.length(); y++){
                        loaded.add(ja.getJSONObject(y));
                    }

                } catch (JSONException e) {

                }

                return true;
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The list the adapter reads is replaced here, on the UI thread.
            if (loaded != null) shipments = loaded;
            // Runs after every outcome, including the null returns of doInBackground, so the
            // progress bar is hidden even after an error; when loaded is still null the earlier
            // list stays.
            progressBar.setVisibility(View.GONE);
            shipments.size();
            if(shipments.size() != 0){
                shipmentsList.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the indeterminate bar is visible
            // while the request is in flight.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public class ShipmentsAdapter extends RecyclerView.Adapter {
        /**
         * Context for the PopupMenu in each ShipmentViewHolder; inside the holder, activity
         * resolves to this field, not to the fragment's field.
         */
        public Activity activity = null;

        public ShipmentsAdapter(Activity activity){
            super();
            this.activity = activity;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ShipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_shipment, parent, false);
            ShipmentViewHolder vh = new ShipmentViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            final ShipmentViewHolder holder = (ShipmentViewHolder) vh;

            // Holders are recycled, so the bound index is rewritten on every bind.
            holder.position = position;

            JSONObject shipment;

            // Any missing key or wrong type throws JSONException and the catch returns early;
            // views set before that point show this shipment, while later ones keep what the
            // recycled holder last showed.
            try {
                shipment = shipments.get(position);

                holder.addressText.setText(shipment.getString("Address"));
                holder.statusText.setText(shipment.getString("Status"));
                // The shipping-method row is shown only when ShippingMethodCode exists and isBlank
                // rejects it as blank; the name from getCarrierName becomes a link, and
                // LinkMovementMethod makes the link respond to taps.
                if(shipment.has("ShippingMethodCode") && !PrineNexApi.isBlank(shipment.getString("ShippingMethodCode"))){
                    holder.shippingMethodHeading.setVisibility(View.VISIBLE);
                    holder.shippingMethodText.setVisibility(View.VISIBLE);
                    holder.shippingMethodText.setText(Html.fromHtml("<a href=\"https://support.shop.example/FAQ/what-are-the-supported-shipping-methods\">" + PrineNexApi.getCarrierName(shipment.getString("ShippingMethodCode")) + "</a>"));
                    holder.shippingMethodText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    holder.shippingMethodHeading.setVisibility(View.GONE);
                    holder.shippingMethodText.setVisibility(View.GONE);
                }
                holder.trackingNumberText.setLongClickable(true);
                // Tracking numbers of three or fewer characters are hidden: "AB1" hides the row,
                // "AB12" shows it. The link target comes from buildTrackingUrl with both the
                // tracking number and ShippingMethodCode, so this branch also reads that key.
                if(shipment.has("TrackingNumber") && !PrineNexApi.isBlank(shipment.getString("TrackingNumber")) && shipment.getString("TrackingNumber").length() > 3) {
                    holder.trackingNumberHeading.setVisibility(View.VISIBLE);
                    holder.trackingNumberText.setVisibility(View.VISIBLE);
                    holder.trackingNumberText.setText(Html.fromHtml("<a href=\"" + PrineNexApi.buildTrackingUrl(shipment.getString("TrackingNumber"), shipment.getString("ShippingMethodCode")) + "\">" + shipment.getString("TrackingNumber") + "</a>"));
                    holder.trackingNumberText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    holder.trackingNumberHeading.setVisibility(View.GONE);
                    holder.trackingNumberText.setVisibility(View.GONE);
                }
                // The long-click listener is attached on every bind, even when the tracking row is
                // hidden.
                holder.trackingNumberText.setOnLongClickListener(new ShipmentLongClickListener(this, holder));
                // SEQ is stored as text and parsed to an int for the Shipment_x format; for SEQ
                // "2" the resource receives 2.
                holder.sequenceText.setText(getString(R.string.Shipment_x, Integer.parseInt(shipment.getString("SEQ"))));
                holder.statusTimestamp.setText(getString(R.string.tns_updated_x, shipment.getString("Updated")));
                // A non-empty PackageImageBase64 is decoded on the UI thread during each bind; the
                // click listener gets the original Base64 text, not the decoded bitmap.
                if(shipment.has("PackageImageBase64") && shipment.getString("PackageImageBase64") != null && shipment.getString("PackageImageBase64").length() > 0){
                    byte[] decodedImg = Base64.decode(shipment.getString("PackageImageBase64"), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImg, 0, decodedImg.length);
                    holder.packageImage.setVisibility(View.VISIBLE);
                    holder.packageImage.setImageBitmap(bitmap);
                    final String imgdata = shipment.getString("PackageImageBase64");
                    holder.packageImage.setOnClickListener(new PackageImageClickListener(this, imgdata));
                } else {
                    holder.packageImage.setVisibility(View.GONE);
                }

                // SKUs become the Integer items of OrderItemAdapter, so getItem(position) in a row
                // is its SKU; the adapter reads the other columns from the same shipment by the
                // same index.
                JSONArray ja = shipment.getJSONArray("SKUs");
                ArrayList<Integer> skus = new ArrayList<>(ja.length());
                for(int i = 0; i<ja.length(); i++){
                    skus.add(ja.getInt(i));
                }
                if(holder.itemList != null){
                    holder.itemList.setAdapter(new OrderItemAdapter(OrderDetailsFragment.this.activity, R.layout.listitem_orderitem, skus, shipment));
                }

                boolean itemsShipped = shipment.getBoolean("Shipped");
                boolean itemsCancelled = shipment.getBoolean("Cancelled");

                // Item visibility follows the shipment state: cancelled hides all eight items set
                // here; not shipped shows CHCK, CNCL and CHNG; shipped shows TRCK, SHRT, WRNG,
                // DFTV and RTRN. ACCT, GNRL, LEGL, RQST and VOLM are not touched and keep their
                // visibility from the menu resource.
                holder.popupMenu.getMenu().findItem(R.id.menu_CHCK).setVisible(!itemsCancelled && !itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_CNCL).setVisible(!itemsCancelled && !itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_CHNG).setVisible(!itemsCancelled && !itemsShipped);

                holder.popupMenu.getMenu().findItem(R.id.menu_TRCK).setVisible(!itemsCancelled && itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_SHRT).setVisible(!itemsCancelled && itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_WRNG).setVisible(!itemsCancelled && itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_DFTV).setVisible(!itemsCancelled && itemsShipped);
                holder.popupMenu.getMenu().findItem(R.id.menu_RTRN).setVisible(!itemsCancelled && itemsShipped);

                shipment.getJSONArray("SKUs").length();
                shipment.getString("SEQ");
            }
            catch (JSONException ex){
                ex.printStackTrace();
                return;
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Zero while shipments is still the null set by the constructor.
            if(shipments == null) return 0;
            return shipments.size();
        }

        /**
         * Built once per card view and then reused across binds, so the view lookups, the popup
         * menu and its listeners are created here and not on each bind.
         */
        public class ShipmentViewHolder extends RecyclerView.ViewHolder {
            public TextView addressText, statusText, shippingMethodText, trackingNumberText, sequenceText, statusTimestamp;
            public TextView shippingMethodHeading, trackingNumberHeading;
            public NotScrollableListView itemList;
            public PopupMenu popupMenu;
            public ImageView packageImage, menuButton;
            public int position;
            public ShipmentViewHolder(View v) {
                super(v);

                this.sequenceText = (TextView) v.findViewById(R.id.listitem_shipment_sequence);
                this.statusTimestamp = (TextView) v.findViewById(R.id.listitem_shipment_statustimestamp);
                this.statusText = (TextView) v.findViewById(R.id.listitem_shipment_shipmentstatus);
                v.findViewById(R.id.listitem_shipment_shippingBox);

                this.addressText = (TextView) v.findViewById(R.id.listitem_shipment_address);
                this.shippingMethodHeading = (TextView) v.findViewById(R.id.listitem_shipment_shippingMethodHeading);
                this.shippingMethodText = (TextView) v.findViewById(R.id.listitem_shipment_shippingMethod);
                this.trackingNumberHeading = (TextView) v.findViewById(R.id.listitem_shipment_trackingNumberHeading);
                this.trackingNumberText = (TextView) v.findViewById(R.id.listitem_shipment_trackingNumber);

                this.packageImage = (ImageView) v.findViewById(R.id.listitem_shipment_packageImage);
                this.menuButton = (ImageView) v.findViewById(R.id.listitem_shipment_menu);
                this.itemList = (NotScrollableListView) v.findViewById(R.id.listitem_shipment_itemlist);

                this.menuButton = (ImageView) v.findViewById(R.id.listitem_shipment_menu);
                // Anchored to the card's menu button; because the menu belongs to the holder,
                // onBindViewHolder only changes which items are visible.
                this.popupMenu = new PopupMenu(activity, menuButton);
                this.popupMenu.inflate(R.menu.menu_shipment);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every choice opens SubmitTicket with this order's number, and the
                        // TicketType extra is the item's code. An id with no case still opens it,
                        // without TicketType; no shipment-specific value is sent.
                        Intent submitTicketIntent = new Intent(OrderDetailsFragment.this.activity, SubmitTicket.class);
                        submitTicketIntent.putExtra("OrderNumber", OrderDetailsFragment.this.activity.orderNumber);
                        switch(item.getItemId()){
                            // Order
                            case R.id.menu_CNCL:
                                submitTicketIntent.putExtra("TicketType", "CNCL");
                                break;
                            case R.id.menu_CHCK:
                                submitTicketIntent.putExtra("TicketType", "CHCK");
                                break;
                            case R.id.menu_CHNG:
                                submitTicketIntent.putExtra("TicketType", "CHNG");
                                break;

                            // Items
                            case R.id.menu_SHRT:
                                submitTicketIntent.putExtra("TicketType", "SHRT");
                                break;
                            case R.id.menu_WRNG:
                                submitTicketIntent.putExtra("TicketType", "WRNG");
                                break;
                            case R.id.menu_DFTV:
                                submitTicketIntent.putExtra("TicketType", "DFTV");
                                break;
                            case R.id.menu_RTRN:
                                submitTicketIntent.putExtra("TicketType", "RTRN");
                                break;

                            // Shipment
                            case R.id.menu_TRCK:
                                submitTicketIntent.putExtra("TicketType", "TRCK");
                                break;

                            // Account
                            case R.id.menu_ACCT:
                                submitTicketIntent.putExtra("TicketType", "ACCT");
                                break;
                            case R.id.menu_GNRL:
                                submitTicketIntent.putExtra("TicketType", "GNRL");
                                break;
                            case R.id.menu_LEGL:
                                submitTicketIntent.putExtra("TicketType", "LEGL");
                                break;
                            case R.id.menu_RQST:
                                submitTicketIntent.putExtra("TicketType", "RQST");
                                break;
                            case R.id.menu_VOLM:
                                submitTicketIntent.putExtra("TicketType", "VOLM");
                                break;
                        }
                        startActivity(submitTicketIntent);
                        return true;
                    }
                });

                // The popup shows the items made visible for the shipment this holder last bound.
                this.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupMenu.show();
                    }
                });
            }
        }

    }

    /**
     * Reads parallel arrays from one shipment. Each must have an entry for every position shown,
     * or the JSONException in getView leaves that row partly filled. If a key is missing, that
     * array and the ones read after it are empty.
     */
    public class OrderItemAdapter extends ArrayAdapter<Integer> {

        public int layoutResId;
        public JSONArray skus, names, quantities, prices, thumbnailUrls, itemStatuses, itemEtas;

        public OrderItemAdapter(Context context, int resource, List<Integer> objects, JSONObject shipment) {
            super(context, resource, objects);

            this.layoutResId = resource;

            try {
                skus = shipment.getJSONArray("SKUs");
                names = shipment.getJSONArray("Names");
                quantities = shipment.getJSONArray("Qtys");
                prices = shipment.getJSONArray("Prices");
                thumbnailUrls = shipment.getJSONArray("ThumbnailURLs");
                itemStatuses = shipment.getJSONArray("ItemStatusAtOrder");
                itemEtas = shipment.getJSONArray("ItemETAAtOrder");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Replacing nulls with empty arrays means a row without data throws a JSONException
            // caught in getView, not a NullPointerException.
            if (skus == null) skus = new JSONArray();
            if (names == null) names = new JSONArray();
            if (quantities == null) quantities = new JSONArray();
            if (prices == null) prices = new JSONArray();
            if (thumbnailUrls == null) thumbnailUrls = new JSONArray();
            if (itemStatuses == null) itemStatuses = new JSONArray();
            if (itemEtas == null) itemEtas = new JSONArray();

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(layoutResId, parent, false);
            }
            try {
                TextView nv = (TextView) convertView.findViewById(R.id.listitem_orderitem_index);
                // The index is one-based: position 0 shows "1.".
                nv.setText(String.format("%s.",position+1));

                final ImageView tn = (ImageView) convertView.findViewById(R.id.listitem_orderitem_thumbnail);
                // The tag records which URL was queued for this ImageView, and a blank URL sets it
                // to null; loading runs on imageExecutor with the fragment's host activity.
                if(!PrineNexApi.isBlank(thumbnailUrls.getString(position))){
                    tn.setTag(thumbnailUrls.getString(position));
                    imageExecutor.execute(new ProductImageLoader(thumbnailUrls.getString(position), tn, position, null, activity));
                } else {
                    tn.setTag(null);
                }

                // The listener captures position, and getItem(position) is the SKU Integer passed
                // in from onBindViewHolder, so the product screen opens for this row's SKU.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent productDetailsActivity = new Intent(activity, ProductDetailsActivity.class);
                        productDetailsActivity.putExtra("SKU", getItem(position).intValue());
                        startActivity(productDetailsActivity);
                    }
                });

                TextView sv = (TextView) convertView.findViewById(R.id.listitem_orderitem_sku);
                sv.setText(Html.fromHtml("SKU <a href=\"https://www.shop.example/p/" + skus.getString(position) + "\">" + skus.getString(position) + "</a>"));

                TextView pv = (TextView) convertView.findViewById(R.id.listitem_orderitem_productname);
                pv.setText(names.getString(position));

                TextView pcv = (TextView) convertView.findViewById(R.id.listitem_orderitem_price);
                pcv.setText(prices.getString(position));

                TextView qy = (TextView) convertView.findViewById(R.id.listitem_orderitem_quantity);
                // Quantity is compared as text: "0" shows a dash, and any other value such as "3"
                // shows "x 3".
                if(quantities.getString(position).equals("0")){
                    qy.setText("-");
                } else {
                    qy.setText(String.format("x %s", quantities.getString(position)));
                }

                TextView itemStatus = (TextView) convertView.findViewById(R.id.listitem_orderitem_stockstatus);
                // Cleared and hidden first, so a recycled row doesn't keep an earlier item's
                // status.
                itemStatus.setVisibility(View.GONE);
                itemStatus.setText("");
                if(!itemStatuses.isNull(position) && itemStatuses.getString(position).length() > 0){
                    itemStatus.setText(itemStatuses.getString(position));
                    itemStatus.setVisibility(View.VISIBLE);

                }
                // The ETA is combined with whatever status text is already set, which is empty
                // when there is no status; either part alone makes the line visible.
                if(!itemEtas.isNull(position) && itemEtas.getString(position).length() > 0){
                    itemStatus.setText(getString(R.string.tns_stockstatus_etd_x, itemStatus.getText(), itemEtas.getString(position)));
                    itemStatus.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

}
