package unnamed;

/**
 * Receives a tap on a row of TicketsFragment's ticket list.
 */
public interface OnTicketClickListener {

    /**
     * @param position the adapter position of the tapped ticket
     */
    void onTicketClick(int position);
}
