package unnamed;

/**
 * Reacts only to a flag turning on; turning off does nothing.
 */
public final class FlushOnFlagListener implements FlagListener {

    @Override
    public void onFlagChanged(boolean newValue) {
        if (newValue) {
            FlushManager.flush();
        }
    }
}
