/*
 * Loads and lists the responses of the ticket named by the host TicketDetails activity. refresh
 * checks login through PrineNexApplication.startLoginForResult, clears the shared responses list
 * and starts a TicketLoadTask, which posts the ticket number with the session on a worker thread
 * and parses the "d" payload's TicketResponses array into a list of its own. onPostExecute then
 * copies that list into responses on the UI thread and notifies the adapter. ResponseAdapter keeps
 * no copy of the data; it reads responses directly and renders each entry as HTML with author,
 * timestamp, notes and attachment links.
 */
package com.prinenex.tracknsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TicketLoadErrorListener;
import unnamed.PrineNexApi;

public class TicketDetailsFragment extends Fragment {
    public TicketDetails ticketDetails;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public TextView orderNumberView;
    public TextView ticketStatusView;
    public TextView ticketTypeView;
    /**
     * Null until onCreateView runs, which is why refresh and getItemCount both check for null; it
     * is changed only on the UI thread.
     */
    public List<JSONObject> responses = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host is fetched again here in case this result arrives before onCreateView has
        // assigned it.
        if (ticketDetails == null) {
            ticketDetails = (TicketDetails)getActivity();
        }

        if (requestCode == 300) {
            if (resultCode == -1) { // RESULT_OK
                refresh();
            }
            else {
                // Any result other than RESULT_OK under request code 300, including a cancel,
                // closes the whole details screen.
                ticketDetails.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // keep the fragment state during orientation changes.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_details, container, false);

        ticketDetails = (TicketDetails)getActivity();

        progressBar = (ProgressBar)view.findViewById(R.id.ticketdetails_progressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.ticketdetails_list);
        orderNumberView = (TextView) view.findViewById(R.id.ticketdetails_OrderNumber);
        ticketStatusView = (TextView) view.findViewById(R.id.ticketdetails_TicketStatus);
        ticketTypeView = (TextView) view.findViewById(R.id.ticketdetails_TicketType);

        // Both a missing extra and the literal text "null" hide the order number line.
        if (ticketDetails.orderNumber == null || ticketDetails.orderNumber.equals("null")) {
            orderNumberView.setVisibility(View.GONE);
        }
        else {
            orderNumberView.setText(getString(R.string.tns_order_number_x, ticketDetails.orderNumber));
        }

        ticketStatusView.setText(ticketDetails.ticketStatus);
        ticketTypeView.setText(ticketDetails.ticketType);

        // Each view rebuild, such as after a rotation of this retained fragment, swaps in a new
        // empty list; a task still running fills that new list, because onPostExecute reads the
        // field when it runs.
        responses = new ArrayList<>();

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setLongClickable(false);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(ticketDetails);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reads the fragment's responses field on every call, so replacing the list
        // never needs a new adapter.
        recyclerView.setAdapter(new ResponseAdapter(ticketDetails));

        return view;
    }

    public void refresh() {
        // When startLoginForResult returns true, no load is started by this call.
        if (PrineNexApplication.startLoginForResult(ticketDetails, this, false))
            return;

        // Without a ticket number there is nothing to request, so the list keeps its current
        // contents.
        if (ticketDetails.ticketNumber == null) {
            return;
        }

        if (responses != null)
        {
            responses.clear();
        }

        (new TicketLoadTask()).execute();
    }

    /**
     * Posted from the worker thread when the request throws; it needs the host layout's
     * coordinatorLayout view to anchor the Snackbar.
     */
    public Runnable networkErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Snackbar
                    .make(getActivity().findViewById(R.id.coordinatorLayout), getString(R.string.network_error), Snackbar.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * doInBackground returns true once a reply with a "d" object arrives and null on every
     * failure, but onPostExecute ignores the value and always copies loaded, so a failed load ends
     * with an empty list and the progress bar hidden.
     */
    public class TicketLoadTask extends AsyncTask<Void, Boolean, Boolean> {
        // Read on the worker thread; onPostExecute puts them in responses on the UI thread.
        public List<JSONObject> loaded = new ArrayList<>();

        public void onPreExecute(){
            // The bar is indeterminate because the task never publishes progress values.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        public Boolean doInBackground(Void... nothing){
            if (!PrineNexApplication.isLoggedIn()) {
                return null;
            }

            JSONObject json = new JSONObject();
            JSONObject returnJson;

            try {
                json.put("TicketNumber", ticketDetails.ticketNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            StringBuilder session = new StringBuilder().append(PrineNexApplication.session);

            try {
                String url = "https://www.shop.example/support/ws/Apps.asmx/GetTicket";

                // An exception from postJson shows the network-error Snackbar, while a null return
                // without an exception shows the apology dialog below.
                returnJson = PrineNexApi.postJson(url, json, session);
            } catch (Exception e) {
                e.printStackTrace();

                if (getActivity() != null) {
                    // getActivity is checked because the fragment may have been detached while the
                    // request was running.
                    getActivity().runOnUiThread(networkErrorRunnable);
                }

                return null;
            }

            if (returnJson == null) {
                // The dialog is built and shown on the UI thread.
                ticketDetails.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The Close button gets a TicketLoadErrorListener holding this task;
                            // any exception while building or showing the dialog, for example when
                            // the activity is already gone, is caught and ignored.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.our_apologies))
                                    .setMessage(getString(R.string.connection_error))
                                    .setPositiveButton(getString(R.string.close), new TicketLoadErrorListener(TicketLoadTask.this))
                                    .create()
                                    .show();
                        }
                        catch (Exception ex) { }
                    }
                });
            }
            else {
                try {
                    // getJSONObject throws when "d" is missing or is not an object, which lands in
                    // the catch and finishes the host.
                    returnJson.getJSONObject("d");

                    if (!returnJson.has("d") || returnJson.getJSONObject("d") == null) {
                        ticketDetails.finish();
                        return null;
                    }
                } catch (Exception ex)  {
                    ticketDetails.finish();
                    return null;
                }

                returnJson.toString();

                try {
                    // getString returns the nested object's JSON text, which is parsed again into
                    // a separate object.
                    JSONObject details = new JSONObject(returnJson.getString("d"));
                    JSONArray ticketResponses = details.getJSONArray("TicketResponses");

                    // Entries are kept in the order the server sends them, and onPostExecute
                    // scrolls to the last one.
                    for (int i = 0; i < ticketResponses.length(); i++) {
                        loaded.add(ticketResponses.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            }

            return null;
        }
        public void onPostExecute(Boolean result){
            // A load replaces the whole list, so one that overlapped a refresh adds nothing twice.
            responses.clear();
            responses.addAll(loaded);
            progressBar.setVisibility(View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
            // This scrolls to the final index, for example position 4 when there are five
            // responses.
            recyclerView.scrollToPosition(responses.size() - 1);
        }
    }

    public class ResponseAdapter extends RecyclerView.Adapter<ResponseAdapter.ResponseViewHolder>  {
        public class ResponseViewHolder extends RecyclerView.ViewHolder {
            public TextView authorView;
            public TextView timestampView;
            public TextView messageView;
            public int position;

            public ResponseViewHolder(View view){
                super(view);
                authorView = (TextView) view.findViewById(R.id.listitem_ticketresponse_author);
                timestampView = (TextView) view.findViewById(R.id.listitem_ticketresponse_timestamp);
                messageView = (TextView) view.findViewById(R.id.listitem_ticketresponse_message);
            }
        }

        public ResponseAdapter(Activity activity) {
        }

        @Override
        public int getItemCount() {
            if (responses == null) {
                return 0;
            }

            return responses.size();
        }

        public void onBindViewHolder(ResponseViewHolder viewHolder, int i) {
            viewHolder.position = i;

            String messageContent;

            try {
                JSONObject response = responses.get(i);
                // Both arrays are required; a response without them throws before any text is set,
                // so a recycled holder keeps the text of the item it showed before.
                JSONArray attachmentNames = response.getJSONArray("AttNames");
                JSONArray attachmentTokens = response.getJSONArray("AttTokens");

                StringBuilder html = new StringBuilder();
                // Newlines are turned into breaks because Html.fromHtml treats raw line breaks as
                // plain whitespace.
                html.append(response.getString("Message").replace("\n", "<br />"));

                // For a JSON null value, org.json's getString returns the text "null", so this
                // check skips notes that are absent.
                if (!response.getString("Notes").equals("null")) {
                    html.append(String.format("<br /><br /><font color=\"#9c9c9c\">%s</font>", response.getString("Notes")));
                }

                html.append("<br /><br />");

                if (attachmentNames != null && attachmentNames.length() > 0) {
                    html.append("<i>");
                    html.append(getString(R.string.attachments));
                    html.append(":</i><br />");

                    for (int j = 0; j < attachmentNames.length(); j++) {
                        // Names and tokens are read by the same index, so AttTokens needs at least
                        // as many entries as AttNames. Each link's query is the token and the
                        // session joined by "&", and the label is the HTML-escaped name numbered
                        // from one, so j = 0 gives "#1: name".
                        html.append(String.format("#%s: <a href=\"https://support.shop.example/ticket/attachment?%s&%s\">%s</a><br />",
                                (j+1), attachmentTokens.get(j), PrineNexApplication.session, TextUtils.htmlEncode(attachmentNames.getString(j))));
                        messageContent = String.format("Attachment #%s: https://support.shop.example/ticket/attachment?%s&%s",
                                (j+1), attachmentTokens.get(j), PrineNexApplication.session);
                    }

                    html.append("<br />");
                }

                // Numbering starts at one, so i = 0 shows "#1: ". Staff entries show the Name
                // field, and all others show the localized "you" string.
                viewHolder.authorView.setText(String.format("#%s: %s", (i+1), response.getBoolean("IsStaff") ? response.getString("Name") : getString(R.string.you)));
                viewHolder.authorView.setTextColor(Color.parseColor(response.getBoolean("IsStaff") ? "#4fa5d5" : "#6C6C6C"));
                viewHolder.timestampView.setText(response.getString("Created"));
                viewHolder.messageView.setText(Html.fromHtml(html.toString()));
                // Without LinkMovementMethod, the attachment anchors would render but could not be
                // tapped.
                viewHolder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public ResponseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_ticketresponse, viewGroup, false);

            return new ResponseViewHolder(view);
        }
    }
}
