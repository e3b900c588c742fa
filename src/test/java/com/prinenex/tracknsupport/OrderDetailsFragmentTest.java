/*
 * Drives the OrderDetails activity under Robolectric and checks its shipment cards against the
 * data Shop serves. Each test starts with setUp, signs in where it needs to, and opens an order
 * through open. It then waits in card until the list adapter holds the expected number of cards
 * before it reads a view holder. The text and link helpers reduce a TextView to its plain text or
 * to the first URL span it carries. Taps on the cards start the login, lightbox, product and
 * ticket activities, and the tests read those intents back from the activity shadow. One test
 * calls the PrineNexApi tracking helpers directly to pin down the carrier URL rules.
 */
package com.prinenex.tracknsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.store.LightboxActivity;
import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrineNexApi;
import unnamed.RetryLoadListener;

/** Order details: shipments with carrier links, package photo, items and the ticket menu. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsFragmentTest {
    @Before
    public void setUp() throws Exception {
        // Called before every test, so each test sets its own sign-in and failure mode on top of
        // the same starting state.
        Shop.fresh();
    }

    static OrderDetails open(String order) {
        // The order number travels in the OrderNumber extra. setup() runs the whole create, start
        // and resume cycle, so the fragment is attached and its views exist by the time this
        // returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetails.class).putExtra("OrderNumber", order);
        return Robolectric.buildActivity(OrderDetails.class, intent).setup().get();
    }

    /** Waits for n shipment cards and returns card i, scrolled into view. */
    static OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder card(OrderDetails details, int n, int i) throws InterruptedException {
        RecyclerView list = details.findViewById(R.id.orderdetails_list);
        // The adapter fills only after the order loads, so reading a holder earlier would find an
        // empty or partial list. n is the total number of cards expected and i, which must be
        // below n, is the card returned.
        Shop.await(() -> list.getAdapter().getItemCount() == n);
        return Shop.holder(list, i);
    }

    static String text(View row, int id) {
        return text((TextView) row.findViewById(id));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static String link(TextView view) {
        // Assumes the text was set as a Spanned carrying at least one URLSpan. A plain String
        // makes the cast fail, and text without spans makes index 0 throw.
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void shipmentShowsTrackingLinkPackagePhotoAndCopiesTheNumber() throws Exception {
        // Signing in before opening lets the order load straight away, without the login screen
        // the second test runs into.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        OrderDetails details = open("PN24000101");
        OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder card = card(details, 1, 0);

        // The title is built from the order number passed in the extra, and the card lists the
        // shipment's sequence, status, address and method.
        assertEquals("Order PN24000101", details.getTitle().toString());
        assertEquals("Shipment 1", text(card.sequenceText));
        assertEquals("Delivered", text(card.statusText));
        assertEquals("Alice Archer, 12 Elm Street, Springfield, US", text(card.addressText));
        assertEquals("DHL Express", text(card.shippingMethodText));
        // The shipping method links to a help page about shipping methods. The tracking number
        // links to the carrier's own tracking page, built from that number.
        assertEquals("https://support.shop.example/FAQ/what-are-the-supported-shipping-methods", link(card.shippingMethodText));
        assertEquals("1234567890", text(card.trackingNumberText));
        assertEquals("http://www.dhl.com.hk/content/hk/en/express/tracking.shtml?brand=DHL&AWB=1234567890", link(card.trackingNumberText));

        // A long press copies only the bare number, not the link, and confirms with a toast.
        card.trackingNumberText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // The package photo is shown for this delivered shipment. Tapping it hands the image to
        // LightboxActivity in the URLs list as an entry with the base64: prefix, not as a web
        // address.
        assertEquals(View.VISIBLE, card.packageImage.getVisibility());
        card.packageImage.performClick();
        Intent lightbox = shadowOf(details).getNextStartedActivity();
        assertEquals(LightboxActivity.class.getName(), lightbox.getComponent().getClassName());
        assertTrue(lightbox.getStringArrayListExtra("URLs").get(0).startsWith("base64:iVBORw0KGgo"));
    }

    @Test
    public void shipmentsListTheirItemsAndOfferTicketsForTheirState() throws Exception {
        OrderDetails details = open("PN24000117");
        // Not signed in: opening the order starts PrineNexLogin first, and nothing is loaded yet.
        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // The sign-in has to happen before the result is delivered, because the screen loads the
        // order once RESULT_OK arrives and needs the session by then.
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, null);

        OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder shipped = card(details, 2, 0);
        assertEquals("https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=LX123456789CN", link(shipped.trackingNumberText));
        // The card's popup menu follows the shipment's state: the shipped card offers TRCK and
        // hides CHCK, and the waiting card below does the reverse.
        assertTrue(shipped.popupMenu.getMenu().findItem(R.id.menu_TRCK).isVisible());
        assertFalse(shipped.popupMenu.getMenu().findItem(R.id.menu_CHCK).isVisible());
        // Choosing WRNG starts SubmitTicket with this order's number and the ticket type as
        // extras. The assertion joins them into one string to check both at once.
        shipped.popupMenu.getMenu().performIdentifierAction(R.id.menu_WRNG, 0);
        Intent ticket = shadowOf(details).getNextStartedActivity();
        assertEquals(SubmitTicket.class.getName(), ticket.getComponent().getClassName());
        assertEquals("PN24000117 WRNG", ticket.getStringExtra("OrderNumber") + " " + ticket.getStringExtra("TicketType"));

        OrderDetailsFragment.ShipmentsAdapter.ShipmentViewHolder waiting = card(details, 2, 1);
        assertEquals("Awaiting stock", text(waiting.statusText));
        // A shipment that has not been sent has no tracking number, so that row is hidden rather
        // than left empty.
        assertEquals(View.GONE, waiting.trackingNumberText.getVisibility());
        assertTrue(waiting.popupMenu.getMenu().findItem(R.id.menu_CHCK).isVisible());
        assertFalse(waiting.popupMenu.getMenu().findItem(R.id.menu_TRCK).isVisible());

        // Item rows are added to the card's own itemList after the card itself appears, so their
        // count is awaited separately.
        Shop.await(() -> waiting.itemList.getChildCount() == 2);
        View first = waiting.itemList.getChildAt(0), second = waiting.itemList.getChildAt(1);
        assertEquals("Red-light Headlamp H5", text(first, R.id.listitem_orderitem_productname));
        assertEquals("x 1", text(first, R.id.listitem_orderitem_quantity));
        // A sold-out item shows its estimated date in parentheses after the status. The cancelled
        // second item shows a dash where the quantity would be.
        assertEquals("Sold out (estimated 2024-07-15)", text(first, R.id.listitem_orderitem_stockstatus));
        assertEquals("-", text(second, R.id.listitem_orderitem_quantity));
        assertEquals("Cancelled by customer", text(second, R.id.listitem_orderitem_stockstatus));
        ImageView thumbnail = first.findViewById(R.id.listitem_orderitem_thumbnail);
        // The thumbnail arrives after the row is built, so the test waits for a drawable before it
        // clicks.
        Shop.await(() -> thumbnail.getDrawable() != null);

        first.performClick();
        Intent product = shadowOf(details).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // The row click passes the item's SKU as an int extra. If the extra were missing, the
        // default 0 would show up here and fail the check.
        assertEquals(1002002, product.getIntExtra("SKU", 0));
    }

    @Test
    public void trackingLinksFollowTheCarrierRules() {
        // buildTrackingUrl picks a page from both the carrier code and the number itself. track is
        // the generic lookup prefix and help is the support page prefix; the other cases reach a
        // carrier's own page.
        String track = "http://www.17track.net/en/result/post.shtml?nums=", help = "https://support.shophelp.example/tracking/";
        // The number keeps its case and is appended as it is to the postal tracking query for this
        // code.
        assertEquals("http://app3.hongkongpost.hk/CGI/mt/mtZresult.jsp?tracknbr=rr987654321hk", PrineNexApi.buildTrackingUrl("rr987654321hk", "USCNP"));
        assertEquals("http://auspost.com.au/track/track.html?id=LX1CN", PrineNexApi.buildTrackingUrl("LX1CN", "AUCNP"));
        // One carrier code, three outcomes: LX1CN goes to the generic lookup, 0000123456 goes to
        // the help page, and 1234567890 in the first test reached the carrier page. The number's
        // content decides, not only the code.
        assertEquals(track + "LX1CN", PrineNexApi.buildTrackingUrl("LX1CN", "DHL"));
        assertEquals(help + "0000123456", PrineNexApi.buildTrackingUrl("0000123456", "DHL"));
        assertEquals("https://www.fedex.com/apps/fedextrack/?cntry_code=us&tracknumbers=123456789012345", PrineNexApi.buildTrackingUrl("123456789012345", "FEDSP"));
        // Under the same code, the full-length number reaches the carrier page, while the short
        // 1Z12 falls back to the generic lookup.
        assertEquals("https://wwwapps.ups.com/WebTracking/track?track.x=Track&trackNums=1Z999AA10123456784", PrineNexApi.buildTrackingUrl("1Z999AA10123456784", "UPSX"));
        assertEquals(track + "1Z12", PrineNexApi.buildTrackingUrl("1Z12", "UPSX"));
        assertEquals(help + "EC1", PrineNexApi.buildTrackingUrl("EC1", "AUEXP"));
        // An unknown code falls back to the generic lookup, and getCarrierName returns the code
        // itself as the name.
        assertEquals(track + "ABC123", PrineNexApi.buildTrackingUrl("ABC123", "XYZ"));
        assertEquals("XYZ", PrineNexApi.getCarrierName("XYZ"));
    }

    @Test
    public void anItemListThatAShipmentLacksShowsNothingForIt() throws Exception {
        // No sign-in is needed here: the test only wants the fragment instance, not any loaded
        // order data.
        OrderDetails details = open("PN24000117");
        OrderDetailsFragment f = (OrderDetailsFragment) details.getSupportFragmentManager().findFragmentById(R.id.fragment_order_details_id);
        // The shipment sends no ETA list: the item shows its status alone.
        JSONObject shipment = new JSONObject().put("SKUs", new JSONArray("[\"1002002\"]"))
                .put("Names", new JSONArray("[\"Red-light Headlamp H5\"]")).put("Qtys", new JSONArray("[\"1\"]"))
                .put("Prices", new JSONArray("[\"$24.00\"]")).put("ThumbnailURLs", new JSONArray("[\"\"]"))
                .put("ItemStatusAtOrder", new JSONArray("[\"Sold out\"]"));
        // OrderItemAdapter is an inner class, so it is built through the fragment with f.new. The
        // SKU list and the shipment JSON are passed in directly, with no load involved.
        OrderDetailsFragment.OrderItemAdapter items = f.new OrderItemAdapter(details, R.layout.listitem_orderitem, Arrays.asList(1002002), shipment);
        // A null convertView makes getView inflate a new row, and a throwaway LinearLayout serves
        // as the parent argument.
        View row = items.getView(0, null, new LinearLayout(details));
        assertEquals("Red-light Headlamp H5", text(row, R.id.listitem_orderitem_productname));
        // With no ETA entry, the status is the plain ItemStatusAtOrder text, without the
        // parenthesised date the loaded order showed.
        assertEquals("Sold out", text(row, R.id.listitem_orderitem_stockstatus));
    }

    @Test
    public void aFailingShopShowsTheConnectionErrorDialog() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // The failure mode is switched on after sign-in, so it is the order load that fails, not
        // the login.
        Shop.failing();
        OrderDetails details = open("PN24000101");
        // The dialog is found by the listener class that closes it, which singles out the retry
        // dialog from any other. The lookup gives null until that dialog exists.
        Shop.await(() -> Shop.dialogClosedBy(RetryLoadListener.class) != null);
        AlertDialog dialog = Shop.dialogClosedBy(RetryLoadListener.class);
        assertEquals(details.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
    }
}
