/*
 * Starts the support ticket form from a settings preference click, marked as a general question
 * through the TicketType extra.
 */
package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import com.prinenex.tracknsupport.SubmitTicket;

/**
 * The "report bugs" entry of the settings: it opens the app's own support form as a new general
 * question (ticket type GNRL).
 */
public class BugReportClickListener implements Preference.OnPreferenceClickListener {
    public final MainSettingsFragment fragment;

    public BugReportClickListener(MainSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A fragment with no activity cannot start the form, so the click is reported as not
        // handled and the preference's default handling applies.
        if (fragment.getActivity() == null) {
            return false;
        }
        Intent intent = new Intent(fragment.getActivity(), SubmitTicket.class);
        intent.putExtra("TicketType", "GNRL");
        fragment.startActivity(intent);
        return true;
    }
}
