// Stand-in client for the AppIndex.API of play-services-appindexing, which no registry serves.
// This is not the library's code: it implements the Api.Client interface of the real
// play-services-base 17.0.0 so that GoogleApiClient.Builder.addApi(AppIndex.API) and build() work.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * The client GoogleApiClient builds for {@link AppIndex#API}. It needs no Google Play services,
 * binds to no service and never becomes connected: a connect request is remembered (so
 * {@link #isConnecting()} reports it) but never completes, and disconnect forgets it.
 */
final class AppIndexClient implements Api.Client {
    private static final Feature[] NO_FEATURES = new Feature[0];

    private final Context context;
    private boolean connectRequested;

    AppIndexClient(Context context) {
        this.context = context;
    }

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        // A BaseGmsClient binds to Google Play services here and reports the outcome to these
        // callbacks; this client ignores them, so GoogleApiClient never receives a connection
        // result for it.
        connectRequested = true;
    }

    @Override
    public void disconnect() {
        connectRequested = false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isConnecting() {
        return connectRequested;
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        // BaseGmsClient makes the remote call here once connected; this client always throws,
        // because it never connects.
        throw new IllegalStateException("AppIndex stand-in client is not connected");
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        throw new UnsupportedOperationException("AppIndex stand-in client provides no sign-in");
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("AppIndexClient stand-in: connected=false, connectRequested=")
                .append(String.valueOf(connectRequested)).println();
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return NO_FEATURES;
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public int getMinApkVersion() {
        // BaseGmsClient returns the Google Play services version it was built against; 0 here asks
        // for no minimum version.
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return NO_FEATURES;
    }

    /** Builds the stand-in client at once, as GoogleApiClient.Builder.build() asks. */
    static final class Builder extends Api.AbstractClientBuilder<AppIndexClient, Api.ApiOptions.NoOptions> {
        @Override
        public AppIndexClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
            return new AppIndexClient(context);
        }
    }
}
