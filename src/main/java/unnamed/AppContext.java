/*
 * Offers two static entry points. init stores the application context, and getExecutor builds the
 * shared pool on first use and returns that same instance afterwards. Nothing here resets either,
 * so both last for the process.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide context holder. The Application registers its context at start, and background
 * helpers share one lazily created thread pool.
 */
public final class AppContext {
    /** The application context, set by {@link #init(Context)}; null before that. */
    public static Context context;

    /**
     * Created by the first getExecutor call and guarded by the class lock of that synchronized
     * method.
     */
    private static ExecutorService executor;

    private AppContext() {
    }

    /**
     * Stores the application context of the given context.
     *
     * @param ctx any context of this process
     */
    public static void init(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = ctx.getApplicationContext();
        // When getApplicationContext returns null, the given context is stored instead, so context
        // is never null after init.
        context = app != null ? app : ctx;
    }

    /**
     * Returns the shared background executor: a cached pool of daemon threads named
     * "AppContext-N".
     */
    public static synchronized Executor getExecutor() {
        if (executor == null) {
            // Thread numbers start at 1 and only grow, even as the cached pool retires idle
            // threads.
            final AtomicInteger count = new AtomicInteger();
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "AppContext-" + count.incrementAndGet());
                    // Daemon threads do not keep the JVM alive at exit.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }
}
