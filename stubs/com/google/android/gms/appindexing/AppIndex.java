// Stand-in for the AppIndex entry point of play-services-appindexing, which no registry serves.
// This is not the library's code: it is written from the app's callers only.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * A plain stand-in of the indexing service. {@link #API} can be added to a real
 * GoogleApiClient: its client needs no Google Play services and never connects.
 * {@link #AppIndexApi} accepts every report and drops it: each call returns an already completed
 * result with the status {@code API_NOT_CONNECTED}.
 */
public final class AppIndex {
    /** The API to add to a GoogleApiClient before reporting actions. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>(
            "AppIndex.API", new AppIndexClient.Builder(), new Api.ClientKey<AppIndexClient>());

    /** The reporting entry point. */
    public static final AppIndexApi AppIndexApi = new DroppingAppIndexApi();

    private AppIndex() {
        throw new AssertionError("No instances");
    }

    /** Accepts reports without sending them anywhere. */
    private static final class DroppingAppIndexApi implements AppIndexApi {
        private static final String MESSAGE = "AppIndex stand-in: no indexing service";

        @Override
        public PendingResult<Status> start(GoogleApiClient apiClient, Action action) {
            return dropped();
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient apiClient, Action action) {
            return dropped();
        }

        /**
         * The library sends each report through the connected client to Google Play services. Here
         * apiClient and action are ignored, and the result is already complete, so a caller gets
         * API_NOT_CONNECTED at once.
         */
        private static PendingResult<Status> dropped() {
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED, MESSAGE));
        }
    }
}
