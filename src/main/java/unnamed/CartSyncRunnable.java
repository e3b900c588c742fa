/*
 * Carries the arguments of one delayed cart sync from the scheduler to the main thread, then hands
 * them to a new CartManager.CartSyncTask. run is entered twice: once on the calling thread, where
 * it only reposts itself, and once on the main looper, where the task is built and executed.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The delayed cart sync that CartManager.scheduleSync hands to its scheduler. The scheduler runs
 * it on its own thread; it then moves itself to the main thread, where AsyncTask must be started,
 * and executes a new CartManager.CartSyncTask there.
 */
public class CartSyncRunnable implements Runnable {
    public final CartManager manager;
    public final Context context;
    public final boolean localOnly;
    public final Callable<?> callback;

    public CartSyncRunnable(CartManager manager, Context context, boolean localOnly, Callable<?> callback) {
        this.manager = manager;
        this.context = context;
        this.localOnly = localOnly;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Called first on the scheduler thread: repost to the main looper and run again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        // A new task is built on every main-thread run because an AsyncTask instance can be
        // executed only once; the inner-class creation binds it to this manager.
        manager.new CartSyncTask(context, localOnly, callback).execute();
    }
}
