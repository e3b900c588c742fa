package com.prinenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StoreServer;
import unnamed.CartManager;

/**
 * Test support: the stand-in shop server (stubs/server), started afresh from its seed data for each
 * test, the app's signed-out state, and waiting for the app's background work while the main looper idles.
 */
public final class Shop {
    public static final String ALICE = "alice@example.com";
    public static final String ALICE_PASSWORD = "alice-pass1";

    private static StoreServer server;
    private static CartManager lastCart;

    private Shop() {
    }

    /**
     * Restarts the stand-in server on 127.0.0.1:443 from its seed data and signs the app out. A cart sync
     * that the previous test's app still had scheduled is cancelled, as the end of its process would.
     */
    public static synchronized void fresh() throws Exception {
        if (lastCart != null && lastCart.pendingSync != null)
            lastCart.pendingSync.cancel(false);
        lastCart = PrineNexApplication.analytics;
        if (server != null)
            server.stop();
        server = StoreServer.start(443, new File(System.getProperty("stub.keystore")), "changeit".toCharArray());
        PrineNexApplication.session = null;
        PrineNexApplication.customerName = null;
        PrineNexApplication.token = null;
        PrineNexApplication.sessionExpiry = null;
        PrineNexApplication.lastSearch = "";
    }

    /** Starts the app's process state again, as a new process would read it from the stored prefs. */
    public static void restart() {
        PrineNexApplication.session = null;
        PrineNexApplication.customerName = null;
        PrineNexApplication.locale = "en";
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The stand-in server of the current test. */
    public static StoreServer server() {
        return server;
    }

    /** Signs in through the login screen, as a customer would, and waits until it closes. */
    public static void signIn(String email, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        type(login, email, password);
        await(login::isFinishing);
    }

    /** Fills the login screen's fields and taps its sign-in button. */
    public static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Whether a snackbar on the activity's coordinatorLayout shows exactly this text. */
    public static boolean snackbarShows(Activity activity, String text) {
        ViewGroup bars = activity.findViewById(R.id.coordinatorLayout);
        for (int i = 0; i < bars.getChildCount(); i++) {
            TextView shown = bars.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (shown != null && text.equals(shown.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Scrolls the list to the position and returns its view holder once laid out. */
    @SuppressWarnings("unchecked")
    public static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }
}
