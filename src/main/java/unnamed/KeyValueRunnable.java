package unnamed;

public final class KeyValueRunnable implements Runnable {

    public final String k;
    public final String v;

    public KeyValueRunnable(String k, String v) {
        this.k = k;
        this.v = v;
    }

    @Override
    public void run() {
        // Passes an empty float array, never null, as the third argument.
        EventLogger.logEvent(k, v, new float[0]);
    }

}
