/*
 * Shows one support ticket by reading the ticket number, order number, type, status and closed
 * flag from the launching Intent into public fields, which TicketDetailsFragment reads when it
 * builds its views and requests responses. The fragment is looked up by id in the inflated layout
 * and refreshed once the layout is set, again from the Refresh menu item, and after a reply screen
 * returns RESULT_OK under request code 310. The options menu hides Reply for closed tickets,
 * starts SubmitTicket for replies, and offers back and sign-out.
 */
package com.prinenex.tracknsupport;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

import unnamed.PrineNexApi;

// Manages ticket details fragment
public class TicketDetails extends AppCompatActivity {
    public Boolean isClosed;
    public MenuItem replyMenuItem;

    public String ticketNumber;
    public String orderNumber;
    public String ticketType;
    public String ticketStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments from the Intent and store them as activity fields
        final Intent intent = getIntent();
        ticketNumber = intent.getStringExtra("TicketNumber");
        orderNumber = intent.getStringExtra("OrderNumber");
        ticketType = intent.getStringExtra("TicketType");
        ticketStatus = intent.getStringExtra("TicketStatus");
        // A missing IsClosed extra defaults to true, so the Reply item stays hidden unless the
        // caller explicitly passes false.
        isClosed = intent.getBooleanExtra("IsClosed", true);

        // The fields are filled before the layout is set, because the fragment's onCreateView
        // reads them when it builds its views.
        setContentView(R.layout.activity_ticket_details);

        // Set title to ticket number and setup toolbar/actionbar
        this.setTitle(ticketNumber);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The cast requires the layout to hold a TicketDetailsFragment under this id; a null
        // lookup would throw on the refresh call.
        TicketDetailsFragment ticketDetailsFragment = (TicketDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_ticket_detail_id);
        ticketDetailsFragment.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every return to the foreground, not only on first launch.
        PrineNexApi.showNoNetworkDialog(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_details_ticket, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is looked up again each time the menu is prepared; its visibility follows
        // isClosed, which never changes after onCreate.
        replyMenuItem = menu.findItem(R.id.menu_dialog_ReplyTicket);
        replyMenuItem.setVisible(!isClosed);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
            // The Back menu item and the action bar Up arrow both just finish this activity.
            case R.id.menu_dialog_Back: //Fall through
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.menu_dialog_ReplyTicket:
                intent = new Intent(this, SubmitTicket.class);
                intent.putExtra("TicketNumber", ticketNumber);
                intent.putExtra("OrderNumber", orderNumber);
                intent.putExtra("TicketType", ticketType);
                // Request code 310 is matched in onActivityResult to reload the responses after
                // the reply is sent.
                startActivityForResult(intent, 310);
                return true;

            case R.id.menu_dialog_Refresh: {
                TicketDetailsFragment ticketDetailsFragment = (TicketDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_ticket_detail_id);
                ticketDetailsFragment.refresh();
                return true;
            }

            case R.id.menu_dialog_SignOut:
                // The session is cleared before the launcher is started, and this activity is
                // finished.
                PrineNexApplication.clearSession(this);

                // Go to the home screen
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply triggers a reload; a cancelled reply leaves the list as it is.
        if (requestCode == 310 && resultCode == RESULT_OK) {
            final TicketDetailsFragment ticketDetailsFragment = (TicketDetailsFragment)(getSupportFragmentManager().findFragmentById(R.id.fragment_ticket_detail_id));
            ticketDetailsFragment.refresh();
        }
    }
}
