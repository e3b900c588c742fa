package unnamed;

import android.content.Context;

public final class StartupTask implements Runnable {
	public final StartupCallback callback;

	public StartupTask(StartupCallback callback) {
		this.callback = callback;
	}

	@Override
    public void run() {
        // Without an active session, a token request is started, and the listener is attached only
        // when start() reports success. Otherwise the callback is dispatched directly.
        if (!SessionState.isActive()) {
            //No active session: start a client request for this callback
            Context context = AppContext.getContext();
            SdkInitializer.ensureInitialized();
            String applicationId = AppContext.applicationId;
            String requestId = callback.requestId;
            ServiceClient client = new TokenRequestClient(context, applicationId, requestId);
            if (client.start()) {
                client.listener = new TokenResultListener(callback);
            }
        } else {
            callback.dispatch(new StartupResultHandler(callback));
        }
    }
}
