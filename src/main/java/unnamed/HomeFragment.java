/*
 * Coordinates login state with the pending push intent. A Ticket event is turned into
 * TicketsFragment arguments by takeTicketArguments, either for the first list built in
 * onViewCreated or for a new list in handleLaunchIntent; an Order event starts OrderDetails.
 * handleLaunchIntent runs on every logged-in resume and after a successful login, so whichever
 * comes first uses launchIntent and the other finds it null.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prinenex.android.PrineNex;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.tracknsupport.OrderDetails;

/**
 * The track-and-support home: hosts the ticket list (a child TicketsFragment) and handles the
 * push events PrineNex hands over in launchIntent. Event "Ticket" opens the ticket named by ID
 * once the list has loaded; event "Order" opens OrderDetails for order ID. A logged-out user is
 * sent to the login screen first; cancelling it leaves for the store.
 */
public class HomeFragment extends Fragment {
    /**
     * Only results with this request code are treated as login results in onActivityResult.
     */
    public static final int REQUEST_LOGIN = 300;

    /** A push intent with extras "Event" and "ID", handled once and then cleared. */
    public Intent launchIntent;

    /**
     * The current child list, either found again after recreation or built by showTickets.
     */
    public TicketsFragment tickets;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child manager already holds the restored list, so it is reused
        // rather than replaced.
        Fragment child = getChildFragmentManager().findFragmentById(R.id.home_container);
        if (child instanceof TicketsFragment) {
            tickets = (TicketsFragment) child;
        } else {
            // A ticket event is handed to the first list directly, so the list loads only once.
            showTickets(PrineNexApplication.isLoggedIn() ? takeTicketArguments() : null);
        }

        // Login is requested after the list exists, so a successful result can reload it through
        // tickets.
        if (!PrineNexApplication.isLoggedIn()) {
            PrineNexApplication.startLoginForResult(getActivity(), this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.app_name);
        }

        // Events wait for a login, which reports back through onActivityResult.
        if (PrineNexApplication.isLoggedIn()) {
            handleLaunchIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN) {
            return;
        }

        // After a login a pending event decides what loads; without one the existing list loads
        // its tickets again.
        if (resultCode == Activity.RESULT_OK) {
            if (launchIntent != null) {
                handleLaunchIntent();
            } else if (tickets != null) {
                tickets.loadTickets();
            }
        } else if (getActivity() instanceof PrineNex) {
            ((PrineNex) getActivity()).navigateToSection(4);
        }
    }

    /**
     * Replaces the ticket list with a new one.
     *
     * @param arguments "Event" and "ID" of a ticket to open after loading, or null
     */
    public void showTickets(Bundle arguments) {
        tickets = new TicketsFragment();
        if (arguments != null) {
            tickets.setArguments(arguments);
        }
        // replace drops any earlier list along with its arguments; commit is asynchronous, so the
        // new list attaches later.
        getChildFragmentManager().beginTransaction().replace(R.id.home_container, tickets).commit();
    }

    /**
     * Handles and clears launchIntent: "Order" opens OrderDetails, "Ticket" reloads the list so it
     * opens that ticket. Other events are dropped.
     */
    public void handleLaunchIntent() {
        if (launchIntent == null || getActivity() == null) {
            return;
        }

        // Ticket events are taken first; takeTicketArguments clears launchIntent, and a new list
        // is all they need.
        Bundle ticketArguments = takeTicketArguments();
        if (ticketArguments != null) {
            showTickets(ticketArguments);
            return;
        }

        // Cleared before starting the activity so a later resume cannot open the same order twice.
        Intent intent = launchIntent;
        launchIntent = null;

        String event = intent.getStringExtra("Event");
        String id = intent.getStringExtra("ID");
        // An Order event without an ID is dropped like any unknown event.
        if ("Order".equals(event) && id != null) {
            Intent orderIntent = new Intent(getActivity(), OrderDetails.class);
            orderIntent.putExtra("OrderNumber", id);
            startActivity(orderIntent);
        }
    }

    /**
     * Returns the TicketsFragment arguments of a pending "Ticket" event and clears launchIntent,
     * or returns null and leaves any other intent in place.
     */
    public Bundle takeTicketArguments() {
        // A missing Event never equals "Ticket", so such intents are left for handleLaunchIntent
        // to clear.
        if (launchIntent == null || !"Ticket".equals(launchIntent.getStringExtra("Event"))) {
            return null;
        }

        Bundle arguments = new Bundle();
        arguments.putString("Event", "Ticket");
        // ID is null when the intent lacks it and is passed on as it is.
        arguments.putString("ID", launchIntent.getStringExtra("ID"));
        launchIntent = null;
        return arguments;
    }
}
