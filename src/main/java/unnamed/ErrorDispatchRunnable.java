package unnamed;

import com.facebook.FacebookException;

/**
 * Defers a single onCompleted call with the request and its error to whichever thread runs it.
 */
public final class ErrorDispatchRunnable implements Runnable {

    public final RequestTask.Callback listener;
    public final RequestTask request;
    public final FacebookException error;

    public ErrorDispatchRunnable(RequestTask.Callback listener, RequestTask request, FacebookException error) {
        this.listener = listener;
        this.request = request;
        this.error = error;
    }

    @Override
    public void run() {
        this.listener.onCompleted(this.request, this.error);
    }

}
