package com.prinenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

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
        PrineNexApplication.lastSearch = "";
    }

    /** The stand-in server of the current test. */
    public static StoreServer server() {
        return server;
    }

    /** Signs in through the login screen, as a customer would, and waits until it closes. */
    public static void signIn(String email, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(login::isFinishing);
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
