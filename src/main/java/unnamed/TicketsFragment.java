/*
 * Shows the signed-in user's support tickets in a RecyclerView, with an empty view and a progress
 * bar. onCreate builds the shared tickets list and the adapter and marks a load as pending.
 * onCreateView wires the views and starts LoadTicketsTask once. The task posts to the tickets web
 * service off the main thread, parses the "d" payload into ticket objects, and on the main thread
 * copies them into tickets, refreshes the adapter and may open a ticket named in the fragment
 * arguments. Tapping a row, or that argument match, goes through openTicket to the TicketDetails
 * screen.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.tracknsupport.TicketDetails;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsFragment extends Fragment {

    /**
     * Set in onCreate and cleared when onCreateView starts the first load, so a later recreation
     * of the view reuses the loaded list instead of loading again.
     */
    public boolean needsLoad;
    public PrineNex activity;
    public TicketsAdapter adapter;
    public Bundle arguments;

    public LinearLayoutManager layoutManager;

    /**
     * Read by the adapter for every row. It is replaced only in LoadTicketsTask.onPostExecute, on
     * the main thread.
     */
    public List<JSONObject> tickets;

    public RecyclerView recyclerView;
    public TextView emptyView;

    public ProgressBar progressBar;

    /**
     * When the user is not logged in, no task is started and the list keeps whatever it holds.
     */
    public void loadTickets()
    {
        if (!PrineNexApplication.isLoggedIn()) return;

        new LoadTicketsTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 300 is handled. A result of -1 (Activity.RESULT_OK) reloads the list.
        // Any other result removes this fragment, first switching the activity to section 4 when
        // the back stack is empty.
        if (requestCode == 300)
        {
            if (resultCode != -1)
            {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() == 0)
                    activity.navigateToSection(4);

                fragmentManager.beginTransaction().remove(this).commit();
            }
            else loadTickets();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (PrineNex) getActivity();

        tickets = new ArrayList<>();
        // The adapter is created here rather than in onCreateView, so it and the loaded tickets
        // survive a view rebuild. Row clicks arrive as an adapter position and go to openTicket.
        adapter = new TicketsAdapter(activity, new OnTicketClickListener() {
            @Override
            public void onTicketClick(int position) {
                openTicket(position);
            }
        });

        // Load data once the view is created
        needsLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PrineNex) getActivity();

        View root = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        emptyView = root.findViewById(R.id.view_empty);
        progressBar = root.findViewById(R.id.progressBar);

        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLongClickable(false);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // Load data if it has not been loaded yet
        if (needsLoad)
        {
            // Cleared before the load starts, so loading happens at most once per onCreate.
            needsLoad = false;
            // execute() runs onPreExecute at once on this thread, so progressBar must already be
            // found above for the spinner to show.
            loadTickets();
        }

        // Assigned after the load starts. This is still early enough, because onPostExecute is
        // posted to the main thread and cannot run before this method returns.
        arguments = getArguments();
        return root;
    }

    public class LoadTicketsTask extends AsyncTask<Void, Void, Boolean>
    {
        // Read on the worker thread; onPostExecute puts them in tickets on the main thread.
        public List<JSONObject> loaded;

        /**
         * Private, so only this fragment starts the task.
         */
        private LoadTicketsTask()
        {
        }

        @Override
        public Boolean doInBackground(Void[] unused)
        {
            // A null result here leaves loaded null, so onPostExecute keeps the current tickets.
            if (!PrineNexApplication.isLoggedIn()) return null;

            JSONObject requestData = new JSONObject();

            try
            {
                // The request body is {"OpenOnly": false}. put() only throws on invalid values,
                // and any exception is logged without stopping the request.
                requestData.put("OpenOnly", false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            JSONObject response;
            try
            {
                // Any exception from the request posts networkErrorRunnable to the UI thread when
                // the activity is set, and the task ends with loaded still null.
                response = PrineNexApi.postJson("https://www.store.example/support/ws/Apps.asmx/GetTickets", requestData,
                        new StringBuilder().append(PrineNexApplication.session));
            }
            catch (Exception e)
            {
                e.printStackTrace();

                if (activity != null) {
                    activity.runOnUiThread(networkErrorRunnable);
                }
                return null;
            }

            try
            {
                // A null response means no tickets. The error dialog's close button gets this task
                // through TicketsErrorCloseListener.
                if (response == null)
                {
                    // The dialog is built and shown on the main thread; a failure to show it is
                    // dropped, as before.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.our_apologies))
                                        .setMessage(getString(R.string.connection_error))
                                        .setPositiveButton(getString(R.string.close), new TicketsErrorCloseListener(LoadTicketsTask.this))
                                        .create()
                                        .show();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                    return null;
                }

                // getJSONObject throws when "d" is missing or is not an object. The catch below
                // turns that into a null result, so the has() and null checks are reached only for
                // a valid object.
                response.getJSONObject("d");
                if (!response.has("d")) return null;
                if (response.getJSONObject("d") == null) return null;
            }
            catch (Exception e)
            {
                return null;
            }

            response.toString();

            try
            {
                // "d" is parsed again from its string form. A JSON error after loaded is made
                // leaves the list empty or partly filled, and the task still returns true.
                JSONObject dataObject = new JSONObject(response.getString("d"));
                loaded = new ArrayList<>();

                JSONArray ticketsArray = dataObject.getJSONArray("Tickets");

                // Each array element must be an object. The first one that is not ends the loop
                // through the JSONException, keeping the tickets added so far.
                for (int x = 0; x < ticketsArray.length(); x++)
                    loaded.add(ticketsArray.getJSONObject(x));
            }
            catch (JSONException e) {}

            return true;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // A null progressBar means no view was ever created, and then nothing is updated. The
            // result flag is not read; only loaded decides whether the list changes.
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);

                if (tickets == null) tickets = new ArrayList<>();
                if (loaded != null)
                {
                    // The list is cleared and refilled in place rather than replaced, because the
                    // adapter reads this same field.
                    tickets.clear();
                    tickets.addAll(loaded);
                }

                tickets.size();
                // When the list is empty, the method returns before the arguments check, so a
                // ticket link in the arguments is kept for a later load that finds tickets.
                if (tickets.size() == 0)
                {
                    emptyView.setVisibility(View.VISIBLE);
                    // Rows of an earlier load go too.
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }

                emptyView.setVisibility(View.GONE);

                if (adapter != null) adapter.notifyDataSetChanged();

                // A deep link is the argument "Event" equal to "Ticket" plus an "ID". The first
                // ticket whose "Number" equals the ID is opened. If none matches, a snackbar shows
                // the number. A ticket missing "Number" is logged and skipped.
                if (arguments != null)
                {
                    String ticketNumber = arguments.getString("ID");
                    arguments.getString("Event");

                    if ((arguments.getString("Event") != null) && arguments.getString("Event").equals("Ticket"))
                    {
                        boolean foundTicket = false;
                        for (int x = 0; x < tickets.size(); x++)
                        {
                            try
                            {
                                if (tickets.get(x).getString("Number").equals(ticketNumber)) {
                                    foundTicket = true;
                                    openTicket(x);
                                    break;
                                }
                            }
                            catch (JSONException e) {e.printStackTrace();}
                        }

                        if (!foundTicket)
                        {
                            Snackbar.make(activity.findViewById(R.id.coordinatorLayout), getString(R.string.tns_ticket_not_found, ticketNumber), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    // Cleared after one attempt, so a reload never reopens the same ticket.
                    arguments = null;
                }
            }
        }

        @Override
        public void onPreExecute()
        {
            // Without a view there is no spinner to show.
            if (progressBar == null)
            {
                return;
            }

            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the ticket at index to TicketDetails with its number, order number, type, status text
     * and closed flag. The status is chosen in the order Resolved, WaitCust, Closed, else waiting
     * for staff. For example, Resolved=false, WaitCust=true and Closed=true gives the
     * waiting-for-your-response text. A missing key throws JSONException, which is logged, and no
     * activity starts.
     */
    public final void openTicket(int index)
    {
        try
        {
            tickets.get(index).getString("Number");

            Intent intent = new Intent(getActivity(), TicketDetails.class);
            intent.putExtra("TicketNumber", tickets.get(index).getString("Number"));
            intent.putExtra("OrderNumber", tickets.get(index).getString("ON"));
            intent.putExtra("TicketType", tickets.get(index).getString("Type"));

            intent.putExtra("TicketStatus", tickets.get(index).getBoolean("Resolved") ? getString(R.string.tns_status_resolved) : tickets.get(index).getBoolean("WaitCust") ? getString(R.string.tns_status_waiting_for_your_repsonse) : tickets.get(index).getBoolean("Closed") ? getString(R.string.tns_status_closed) : getString(R.string.tns_status_waiting_for_staff));
            intent.putExtra("IsClosed", tickets.get(index).getBoolean("Closed"));

            startActivity(intent);
            return;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posted from the worker thread after a failed request. The duration -1 is
     * Snackbar.LENGTH_SHORT.
     */
    public Runnable networkErrorRunnable = new Runnable() {
        public void run()
        {
            if (activity != null)
                Snackbar.make(activity.findViewById(R.id.coordinatorLayout), getString(R.string.network_error), -1).show();
        }
    };

    /**
     * Binds rows straight from the fragment's tickets list, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    public class TicketsAdapter extends RecyclerView.Adapter<TicketsFragment.TicketsAdapter.TicketViewHolder> {
        public OnTicketClickListener listener;

        public TicketsAdapter(Activity activity, OnTicketClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // Zero rows until onCreate has created the list.
            if (tickets == null) return 0;
            return tickets.size();
        }

        public void onBindViewHolder(TicketViewHolder holder, int position)
        {
            // Stored so the row's click handler can report which ticket was tapped.
            holder.position = position;

            try
            {
                JSONObject ticket = tickets.get(position);

                // org.json's getString returns the text "null" for a JSON null, so that case shows
                // an empty order number.
                if (!ticket.getString("ON").equals("null")) holder.orderNumber.setText(ticket.getString("ON"));
                else holder.orderNumber.setText("");

                holder.ticketNumber.setText(ticket.getString("Number"));
                holder.ticketType.setText(ticket.getString("Type"));

                String status;
                // The first three states are colored HTML built from string resources. The final
                // case is fixed plain text.
                if (ticket.getBoolean("Resolved")) status = "<font color=\"#006600\">" + getString(R.string.tns_status_resolved) + "</font>";
                else if (ticket.getBoolean("WaitCust")) { status = "<font color=\"#0D7BAD\"><b>" + getString(R.string.tns_status_waiting_for_your_repsonse) + "</b></font>"; }
                else if (ticket.getBoolean("Closed")) status = "<font color=\"#b8b8b8\">" + getString(R.string.tns_status_closed) + "</font>";
                else status = "Waiting for staff resposne";

                holder.ticketStatus.setText(Html.fromHtml(status), TextView.BufferType.SPANNABLE);

                holder.statusTimestamp.setText(getString(R.string.tns_updated_x, ticket.getString("Updated")));
                // For example, Count 3 is shown as "(3)".
                holder.replyCount.setText(String.format("(%s)", ticket.getInt("Count")));
                // The author is LastAuthor for a staff message, else "you". For example, the
                // output is "<i>you:</i> Thanks" before HTML parsing.
                holder.lastMessage.setText(Html.fromHtml(String.format("<i>%s:</i> %s", ticket.getBoolean("LastIsStaff") ? ticket.getString("LastAuthor") : "you", ticket.getString("LastMessage"))));
            }
            catch (JSONException e)
            {
                // A missing key stops binding partway, so a recycled holder can keep text from its
                // previous ticket in the views not yet set.
                e.printStackTrace();
            }
        }

        public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TicketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_ticket, parent, false));
        }

        /**
         * Holds the views of one ticket card and forwards taps to the adapter's listener.
         */
        public class TicketViewHolder extends RecyclerView.ViewHolder
        {
            // Define views
            public TextView ticketType;
            public TextView ticketNumber;
            public TextView ticketStatus;
            public TextView replyCount;
            public TextView lastMessage;
            public TextView orderNumber;
            public TextView statusTimestamp;

            // 'position' should not be final
            public int position;

            public TicketViewHolder(View root)
            {
                super(root);

                // Fill views
                ticketType = root.findViewById(R.id.listitem_ticket_tickettype);
                ticketNumber = root.findViewById(R.id.listitem_ticket_ticketnumber);
                ticketStatus = root.findViewById(R.id.listitem_ticket_ticketstatus);
                replyCount = root.findViewById(R.id.listitem_ticket_replycount);
                lastMessage = root.findViewById(R.id.listitem_ticket_lastmessage);
                orderNumber = root.findViewById(R.id.listitem_ticket_ordernumber);
                statusTimestamp = root.findViewById(R.id.listitem_ticket_statustimestamp);

                // Assign OnClick
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final OnTicketClickListener listener = getAdapter().listener;
                        if (listener == null) return;

                        // This sends the position from the last bind, which onBindViewHolder
                        // refreshes each time the holder is reused.
                        listener.onTicketClick(position);
                    }
                });
            }

            final TicketsAdapter getAdapter() {
                // The enclosing TicketsAdapter of this holder
                return TicketsAdapter.this;
            }
        }
    }
}
