package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RestrictTo;

/**
 * Logs analytics events
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AnalyticsLogger {

    public EventLoggerCore delegate;

    public AnalyticsLogger(Context context) {
        delegate = new EventLoggerCore(context, null, null);
    }

    public AnalyticsLogger(Context context, String applicationId) {

        delegate = new EventLoggerCore(context, applicationId, null);

    }

    /**
     * Record an event with Double value.
     *
     * @param eventName
     *            Name of the event to be recorded.
     * @param valueToSum
     *            Value attached to the event.
     * @param parameters
     *            Extra parameters to associate with the event.
     */
    public void logEvent(String eventName, Double valueToSum, Bundle parameters) {
        // Events are dropped until AppContext reports it is initialized. Nothing is queued for
        // later.
        if (AppContext.isInitialized()) {
            delegate.logEvent(eventName, valueToSum, parameters);
        }
    }

    /**
     * Same as the three-argument form, with no value to sum.
     */
    public void logEvent(String eventName, Bundle parameters) {

        if (AppContext.isInitialized()) {

            delegate.logEvent(eventName, null, parameters);

        }

    }

}
