/*
 * Hosts the ticket form fragment found by fragment_submit_ticket_id and routes events to it:
 * activity results and the toolbar Camera and Gallery choices are passed to that
 * SubmitTicketFragment, while back, up and Cancel all go through confirmDiscard. onCreate copies
 * the TicketNumber, OrderNumber and TicketType extras into public fields before the layout is
 * inflated. Submit checks the form in a fixed order and either shows the first error found or
 * starts the fragment's SendTicketTask.
 */
package com.prinenex.tracknsupport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DismissClickListener;
import unnamed.PrineNexApi;

public class SubmitTicket extends AppCompatActivity {

    /**
     * Copied from the launching intent; each is null when its extra was not supplied.
     */
    public String orderNumber, ticketType, ticketNumber;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment is looked up before super runs and is then called directly with every
        // result; the cast requires the fragment at that id to be a SubmitTicketFragment.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
        super.onActivityResult(requestCode, resultCode, data);
        SubmitTicketFragment stf = (SubmitTicketFragment) f;
        stf.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * Text counts only after trimming, so a message of spaces alone with no attachments closes the
     * screen at once. With text or any attachment, Discard (the negative button) finishes the
     * activity and Cancel only closes the dialog. A null attachmentAdapter counts as zero
     * pictures.
     */
    public final void confirmDiscard(){
        SubmitTicketFragment fragment = (SubmitTicketFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
        int messageLength = fragment.messageField.getText().toString().trim().length();
        int numberOfPictures = 0;
        if(fragment.attachmentAdapter != null){
            numberOfPictures = fragment.attachmentAdapter.getCount();
        }

        if(messageLength > 0 || numberOfPictures > 0){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.tns_discard_message_question))
                    .setMessage(getString(R.string.tns_text_images_will_be_lost))
                    .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            ;
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.ticketNumber = intent.getStringExtra("TicketNumber");
        this.orderNumber = intent.getStringExtra("OrderNumber");
        this.ticketType = intent.getStringExtra("TicketType");

        // The extras are read before setContentView, so the fields are already set when the layout
        // is inflated.
        setContentView(R.layout.activity_submit_ticket);

        setTitle(getString(R.string.New_Question));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit_ticket, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Take appropriate action for each action item click
        switch(item.getItemId()){
            // Up and Cancel fall through to the same discard check as the back button.
            case android.R.id.home:
            case R.id.menu_submit_ticket_Cancel:
                confirmDiscard();
                return true;
            case R.id.menu_submit_ticket_Camera:
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
                SubmitTicketFragment stf = (SubmitTicketFragment) f;
                stf.onAttachmentOptionSelected(R.id.menu_submit_ticket_Camera);
                return true;
            case R.id.menu_submit_ticket_Gallery:
                f = getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
                stf = (SubmitTicketFragment) f;
                stf.onAttachmentOptionSelected(R.id.menu_submit_ticket_Gallery);
                return true;
            case R.id.menu_submit_ticket_Submit:
                f = getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
                stf = (SubmitTicketFragment) f;
                String errorMsg = "";

                // Checks stop at the first error, so a message under two characters, e.g. "a",
                // fails before anything else. The order-number and photo checks run only when the
                // fragment's ticketNumber is not exactly ten characters.
                if(stf.messageField.getText().length() < 2){
                    errorMsg = stf.getString(R.string.tns_message_too_short);
                } else if(stf.ticketNumber == null || stf.ticketNumber.length() != 10){
                    // ticket types that need no order number
                    List<String> pickSm = new ArrayList<String>();
                    pickSm.add("LEGL");
                    pickSm.add("ACCT");
                    pickSm.add("VOLM");
                    pickSm.add("GNRL");
                    pickSm.add("RQST");

                    // The selected ticket type code is element 0 of the spinner's entry. Codes not
                    // in pickSm need a ten-character order number, so "CNCL" with a nine-character
                    // number fails while "GNRL" passes with none.
                    if(!pickSm.contains(stf.ticketTypeAdapter.ticketTypes.get(stf.ticketTypeSpinner.getSelectedItemPosition())[0])
                            && stf.orderNumberField.getText().length() != 10){
                        errorMsg = stf.getString(R.string.tns_order_number_required);
                    } else if(stf.mandatoryPhotosLayout.getVisibility() != View.GONE){
                        if(stf.photo1View.getVisibility() != View.GONE && stf.photo1View.getTag() == null){
                            errorMsg = stf.getString(R.string.tns_photo_is_required, stf.photo1Description.getText());
                        } else if(stf.photo2View.getVisibility() != View.GONE && stf.photo2View.getTag() == null){
                            errorMsg = stf.getString(R.string.tns_photo_is_required, stf.photo2Description.getText());
                        } else if(stf.photo3View.getVisibility() != View.GONE && stf.photo3View.getTag() == null){
                            errorMsg = stf.getString(R.string.tns_photo_is_required, stf.photo3Description.getText());
                        }
                    }
                }

                if(errorMsg.length() > 0){
                    AlertDialog.Builder alert = new AlertDialog.Builder(stf.activity);
                    alert.setTitle("Error").setMessage(errorMsg).setNegativeButton(stf.getString(R.string.close), new DismissClickListener(stf));
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                } else {
                    // With no error the fragment's SendTicketTask is started; this branch does not
                    // finish the activity.
                    SubmitTicketFragment.SendTicketTask st = stf.new SendTicketTask();
                    st.execute();
                }
                return true;
            case R.id.menu_dialog_SignOut:
                // Sign-out clears the session, opens the home screen with a MAIN/HOME intent and
                // finishes only this activity.
                PrineNexApplication.clearSession(this);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                this.startActivity(intent);
                finish();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the check repeats each time the screen returns to the
        // foreground.
        PrineNexApi.showNoNetworkDialog(this);
    }
}
