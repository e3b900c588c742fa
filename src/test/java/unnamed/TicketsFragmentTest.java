package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;
import com.prinenex.tracknsupport.OrderDetails;
import com.prinenex.tracknsupport.TicketDetails;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Track & Support home: the ticket list, push events and the login it needs. */
@RunWith(RobolectricTestRunner.class)
public class TicketsFragmentTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    public static PrineNex home() {
        return Robolectric.buildActivity(PrineNex.class, new Intent(Intent.ACTION_VIEW, Uri.parse("prinenex://tns"))).setup().get();
    }

    /** Waits until the home lists n tickets. */
    public static RecyclerView tickets(PrineNex main, int n) throws InterruptedException {
        // Each layer appears asynchronously and may still be null, so all are checked in order
        // before the adapter count is compared to n exactly.
        Shop.await(() -> main.homeFragment != null && main.homeFragment.tickets != null && main.homeFragment.tickets.recyclerView != null
                && main.homeFragment.tickets.recyclerView.getAdapter().getItemCount() == n);
        return main.homeFragment.tickets.recyclerView;
    }

    public static TextView view(RecyclerView list, int row, int id) throws InterruptedException {
        // Finds the view with the given id inside the row's holder, waiting through Shop.holder
        // until the row exists.
        return Shop.holder(list, row).itemView.findViewById(id);
    }

    public static String text(RecyclerView list, int row, int id) throws InterruptedException {
        return view(list, row, id).getText().toString();
    }

    /** Pushes an event to a new main screen and returns the activity it starts. */
    static Intent push(String event, String id) throws InterruptedException {
        // Every call builds a new activity whose launch intent carries the event and id.
        PrineNex main = Robolectric.buildActivity(PrineNex.class, new Intent().putExtra("Event", event).putExtra("ID", id)).setup().get();
        // peek waits without consuming the intent, so the following get still returns it.
        Shop.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeListsTheCustomersTicketsAndOpensATappedOne() throws Exception {
        // Signing in before the activity is built lets the home load tickets without asking for
        // login.
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = home();
        RecyclerView list = tickets(main, 2);

        // Newest first: T000000002 (general, no order, staff replied last), then T000000001.
        assertEquals("GNRL", text(list, 0, R.id.listitem_ticket_tickettype));
        assertEquals("T000000002", text(list, 0, R.id.listitem_ticket_ticketnumber));
        // A ticket with no order shows an empty order number.
        assertEquals("", text(list, 0, R.id.listitem_ticket_ordernumber));
        Spanned status = (Spanned) view(list, 0, R.id.listitem_ticket_ticketstatus).getText();
        assertEquals("Waiting for your response", status.toString());
        // Only the first colour span and first style span are checked: opaque 0xFF0D7BAD and bold.
        assertEquals(0xFF0D7BAD, status.getSpans(0, status.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, status.getSpans(0, status.length(), StyleSpan.class)[0].getStyle());
        // The reply count is shown in parentheses.
        assertEquals("(2)", text(list, 0, R.id.listitem_ticket_replycount));
        // The last message is prefixed with the staff member's name and "(Support)", or with "you"
        // for the customer.
        assertEquals("Omar (Support): Yes. Which model would you like?", text(list, 0, R.id.listitem_ticket_lastmessage));
        assertEquals("Updated 2024-06-10 15:45", text(list, 0, R.id.listitem_ticket_statustimestamp));
        assertEquals("PN24000101", text(list, 1, R.id.listitem_ticket_ordernumber));
        assertEquals("Resolved", text(list, 1, R.id.listitem_ticket_ticketstatus));
        assertEquals("(3)", text(list, 1, R.id.listitem_ticket_replycount));
        assertEquals("you: It arrived, thank you!", text(list, 1, R.id.listitem_ticket_lastmessage));

        // Row 1 is T000000001, the older ticket.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals("T000000001 PN24000101 TRCK Resolved", opened.getStringExtra("TicketNumber") + " " + opened.getStringExtra("OrderNumber")
                + " " + opened.getStringExtra("TicketType") + " " + opened.getStringExtra("TicketStatus"));
        // The default of true means the test fails unless IsClosed is present and false, even
        // though the status is Resolved.
        assertFalse(opened.getBooleanExtra("IsClosed", true));
    }

    @Test
    public void pushEventsOpenTheirTicketOrOrder() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        Intent ticket = push("Ticket", "T000000001");
        assertEquals(TicketDetails.class.getName(), ticket.getComponent().getClassName());
        assertEquals("T000000001", ticket.getStringExtra("TicketNumber"));
        Intent order = push("Order", "PN24000117");
        assertEquals(OrderDetails.class.getName(), order.getComponent().getClassName());
        assertEquals("PN24000117", order.getStringExtra("OrderNumber"));
    }

    @Test
    public void signedOutHomeAsksForLoginThenLoadsOrLeavesForTheStore() throws Exception {
        Intent push = new Intent().putExtra("Event", "Ticket").putExtra("ID", "T000000001");
        // Signed out, the push launch first starts the login screen.
        PrineNex main = Robolectric.buildActivity(PrineNex.class, push).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // Returning RESULT_OK after signing in lets the home load the list and then open the
        // pushed ticket.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("T000000002", text(tickets(main, 2), 0, R.id.listitem_ticket_ticketnumber));
        Shop.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("T000000001", shadowOf(main).getNextStartedActivity().getStringExtra("TicketNumber"));

        // A second, fresh home is opened to test the cancelled login.
        Shop.fresh();
        PrineNex cancelled = home();
        // Cancelling the login must replace the content frame with the store tabs.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Shop.await(() -> cancelled.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreTabsFragment);
    }

    @Test
    public void aReloadReplacesTheListOnTheMainThreadAndAnEmptyOneClearsTheRows() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        PrineNex main = home();
        RecyclerView list = tickets(main, 2);
        TicketsFragment f = main.homeFragment.tickets;
        // Alice's tickets are gone from the shop.
        Shop.serve(data -> {
            JSONArray kept = new JSONArray();
            JSONArray all = data.getJSONArray("Tickets");
            for (int i = 0; i < all.length(); i++)
                if (!Shop.ALICE.equals(all.getJSONObject(i).getString("Email")))
                    kept.put(all.getJSONObject(i));
            data.put("Tickets", kept);
        });
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        f.loadTickets();
        // Right after the background load f.tickets still holds the old 2 entries; the new list
        // only replaces it on the main thread.
        Shop.backgroundWorkDone();
        assertEquals(2, f.tickets.size());
        // Once the main thread has run, the empty view is visible and the list has no rows.
        Shop.await(() -> f.emptyView.getVisibility() == View.VISIBLE && list.getChildCount() == 0);
    }

    @Test
    public void aFailingShopShowsTheConnectionErrorDialog() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // Makes the shop's requests fail, so the home's load has to show the error dialog.
        Shop.failing();
        PrineNex main = home();
        // The dialog is recognised by its close listener, TicketsErrorCloseListener.
        Shop.await(() -> Shop.dialogClosedBy(TicketsErrorCloseListener.class) != null);
        AlertDialog dialog = Shop.dialogClosedBy(TicketsErrorCloseListener.class);
        assertEquals(main.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
    }
}
