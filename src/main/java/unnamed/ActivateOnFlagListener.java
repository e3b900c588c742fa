package unnamed;

public final class ActivateOnFlagListener implements FlagListener {

    @Override
    public void onFlagChanged(boolean enabled) {
        // Only a change to enabled activates; false does nothing.
        if (enabled) {
            AppActivator.activate();
        }
    }

}
