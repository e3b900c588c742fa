/*
 * Opens TicketDetails with the extras a ticket list sends, then checks the responses its fragment
 * loads, its toolbar menu and its login handling. responses waits until the progress bar is gone
 * and the adapter holds the expected count, and every assertion on the list relies on that wait.
 * The tests cover response order and attachment links, repeated Refresh, Sign out, and a Reply
 * that goes through SubmitTicket and back. They also cover the login prompt when signed out and
 * the connection error dialog.
 */
package com.prinenex.tracknsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.TicketLoadErrorListener;
import unnamed.TicketsFragmentTest;

/** Ticket details: responses, Refresh, Reply and its refresh, Sign out, and the login it needs. */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailsTest {
    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    /** Opens a ticket with the extras TicketsFragment.openTicket sends. */
    static TicketDetails open(String number, String order, String type, boolean closed) {
        // TicketStatus is always Resolved here. The tests vary IsClosed, and a closed ticket shows
        // up as a hidden Reply item.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketDetails.class).putExtra("TicketNumber", number)
                .putExtra("OrderNumber", order).putExtra("TicketType", type).putExtra("TicketStatus", "Resolved").putExtra("IsClosed", closed);
        return Robolectric.buildActivity(TicketDetails.class, intent).setup().get();
    }

    static TicketDetailsFragment fragment(TicketDetails details) {
        return (TicketDetailsFragment) details.getSupportFragmentManager().findFragmentById(R.id.fragment_ticket_detail_id);
    }

    /** Waits until the load ends with n responses. */
    static RecyclerView responses(TicketDetails details, int n) throws InterruptedException {
        TicketDetailsFragment f = fragment(details);
        // Both conditions are needed. During a reload, the list is emptied and refilled while the
        // bar is visible, so the count alone could match too early.
        Shop.await(() -> f.progressBar.getVisibility() == View.GONE && f.recyclerView.getAdapter().getItemCount() == n);
        return f.recyclerView;
    }

    static boolean replyShown(TicketDetails details) {
        // Reply's visibility is read from the menu on the toolbar view.
        return ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_dialog_ReplyTicket).isVisible();
    }

    @Test
    public void showsResponsesOldestFirstWithAttachmentLinksRefreshesAndSignsOut() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        TicketDetails details = open("T000000001", "PN24000101", "TRCK", false);
        // The three responses arrive oldest first, numbered #1 to #3, with the customer's own
        // entries labelled You.
        RecyclerView list = responses(details, 3);

        assertEquals("T000000001", details.getTitle().toString());
        assertEquals("Order PN24000101", fragment(details).orderNumberView.getText().toString());
        assertEquals("#1: You", TicketsFragmentTest.text(list, 0, R.id.listitem_ticketresponse_author));
        assertEquals("#2: Nina (Support)", TicketsFragmentTest.text(list, 1, R.id.listitem_ticketresponse_author));
        assertTrue(TicketsFragmentTest.text(list, 1, R.id.listitem_ticketresponse_message).contains("Checked with carrier"));
        assertEquals("2024-03-09 12:00", TicketsFragmentTest.text(list, 2, R.id.listitem_ticketresponse_timestamp));
        Spanned message = (Spanned) TicketsFragmentTest.view(list, 2, R.id.listitem_ticketresponse_message).getText();
        URLSpan link = message.getSpans(0, message.length(), URLSpan.class)[0];
        // An attachment becomes a link whose URL is the attachment address with the current
        // session appended after an ampersand. The link's text is the file name.
        assertEquals("https://support.shop.example/ticket/attachment?att1&" + PrineNexApplication.session, link.getURL());
        assertEquals("parcel.jpg", message.subSequence(message.getSpanStart(link), message.getSpanEnd(link)).toString());
        assertTrue(replyShown(details));

        // Refresh loads the ticket again instead of adding its responses twice.
        shadowOf(details).clickMenuItem(R.id.menu_dialog_Refresh);
        // The progress bar shows as soon as Refresh is chosen, and the count settles back at 3,
        // not 6.
        assertEquals(View.VISIBLE, fragment(details).progressBar.getVisibility());
        assertEquals("#3: You", TicketsFragmentTest.text(responses(details, 3), 2, R.id.listitem_ticketresponse_author));
        // A second Refresh while the first still loads: the responses reach the list on the main thread, once.
        shadowOf(details).clickMenuItem(R.id.menu_dialog_Refresh);
        shadowOf(details).clickMenuItem(R.id.menu_dialog_Refresh);
        Shop.backgroundWorkDone();
        // Once Shop.backgroundWorkDone returns, the fragment's responses list is still empty,
        // because results only reach it when the main thread delivers them. After that, the two
        // overlapping loads leave exactly 3.
        assertEquals(0, fragment(details).responses.size());
        responses(details, 3);
        assertEquals(3, fragment(details).responses.size());

        // Sign out clears the session both in memory and in the Auth preferences, starts the home
        // screen and finishes this one.
        shadowOf(details).clickMenuItem(R.id.menu_dialog_SignOut);
        assertNull(PrineNexApplication.session);
        assertNull(details.getSharedPreferences("Auth", 0).getString("Session", null));
        assertTrue(shadowOf(details).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(details.isFinishing());
    }

    @Test
    public void replyWithAGalleryPhotoAppearsAsTheNewestResponseAfterClose() throws Exception {
        SubmitTicketFragmentTest.device();
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // The order extra is the string null, which the screen treats as having no order, so it
        // hides the order line.
        TicketDetails details = open("T000000002", "null", "GNRL", false);
        assertEquals(View.GONE, fragment(details).orderNumberView.getVisibility());
        responses(details, 2);

        shadowOf(details).clickMenuItem(R.id.menu_dialog_ReplyTicket);
        // Reply starts SubmitTicket for a result, passing the ticket number. The test then builds
        // that activity from the very same intent.
        ShadowActivity.IntentForResult reply = shadowOf(details).getNextStartedActivityForResult();
        assertEquals("T000000002", reply.intent.getStringExtra("TicketNumber"));
        SubmitTicket form = Robolectric.buildActivity(SubmitTicket.class, reply.intent).setup().get();
        SubmitTicketFragment f = SubmitTicketFragmentTest.fragment(form);
        // In reply mode the ticket options are hidden, and attaching a photo makes the pager
        // visible.
        assertEquals(View.GONE, form.findViewById(R.id.submitticket_ticketoptions).getVisibility());
        f.messageField.setText("Here is the lantern I mean.");
        SubmitTicketFragmentTest.fromGallery(form, SubmitTicketFragmentTest.png(form, "lantern.png"));
        assertEquals(View.VISIBLE, f.attachmentPager.getVisibility());

        AlertDialog result = SubmitTicketFragmentTest.submit(form);
        assertEquals("Your reply has been sent.", shadowOf(result).getMessage().toString());
        SubmitTicketFragmentTest.press(result, AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Handing RESULT_OK back to TicketDetails makes it reload. The reply becomes response #3,
        // with its attachment listed by name after the text.
        shadowOf(details).receiveResult(reply.intent, Activity.RESULT_OK, null);
        RecyclerView list = responses(details, 3);
        assertEquals("#3: You", TicketsFragmentTest.text(list, 2, R.id.listitem_ticketresponse_author));
        String newest = TicketsFragmentTest.text(list, 2, R.id.listitem_ticketresponse_message);
        assertTrue(newest, newest.startsWith("Here is the lantern I mean.") && newest.contains("#1: lantern.png"));
    }

    @Test
    public void signedOutDetailsAskForLoginThenShowTheTicketOrClose() throws Exception {
        TicketDetails details = open("T000000001", "PN24000101", "TRCK", true);
        // A closed ticket hides Reply. While signed out, the screen starts login before loading
        // anything.
        assertFalse(replyShown(details));
        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(PrineNexLogin.class.getName(), login.getComponent().getClassName());
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, null);
        responses(details, 3);

        // Shop.fresh leaves this second screen signed out, so it asks for login too. Cancelling
        // the login finishes the screen.
        Shop.fresh();
        TicketDetails cancelled = open("T000000001", "PN24000101", "TRCK", false);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void aFailingShopShowsTheConnectionErrorDialog() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        // The failure mode is set after sign-in, so the ticket load fails. The error dialog is
        // found through its TicketLoadErrorListener, and no responses are kept.
        Shop.failing();
        TicketDetails details = open("T000000001", "PN24000101", "TRCK", false);
        Shop.await(() -> Shop.dialogClosedBy(TicketLoadErrorListener.class) != null);
        AlertDialog dialog = Shop.dialogClosedBy(TicketLoadErrorListener.class);
        assertEquals(details.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
        assertEquals(0, fragment(details).responses.size());
    }
}
