// Stand-in for the AppIndexApi interface of play-services-appindexing, which no registry serves.
// This is not the library's code: it is written from the app's callers only.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Reports the start and end of a user action on a page, so the page can be indexed.
 */
public interface AppIndexApi {
    /** Reports that the user started the action. */
    PendingResult<Status> start(GoogleApiClient apiClient, Action action);

    /** Reports that the user finished the action. */
    PendingResult<Status> end(GoogleApiClient apiClient, Action action);
}
