/*
 * Test support around a local TLS shop server on port 443. fresh restarts it from seed data and
 * clears the app's static session, serve restarts it from edited seed data, offline stops it, and
 * failing puts in its place a socket that answers every request with status 500. All four share
 * the static server and failing fields, and each stops whatever is running before it binds the
 * port again. The remaining helpers drive the login screen, read snackbars, dialogs and lists, and
 * wait with await, which idles the main looper in a loop while the app's background threads
 * finish.
 */
package com.prinenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.PrineNexLogin;
import com.prinenex.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.StoreServer;
import unnamed.CartManager;

/**
 * Test support: the stand-in shop server (stubs/server), started afresh from its seed data for each
 * test, the app's signed-out state, and waiting for the app's background work while the main looper idles.
 */
public final class Shop {
    /**
     * An account present in the seed data; signing in with these credentials succeeds.
     */
    public static final String ALICE = "alice@example.com";
    public static final String ALICE_PASSWORD = "alice-pass1";

    /**
     * The password of the keystore file and of its key, used by both the shop server and the
     * failing server.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * stop closes both server and failing if they are set, so any of the starters can follow any
     * other.
     */
    private static StoreServer server;
    private static ServerSocket failing;
    /**
     * The cart manager seen at the previous call to fresh, kept so that its scheduled sync can be
     * cancelled when the next test begins.
     */
    private static CartManager lastCart;

    /** A change to the seed data before the stand-in server serves it. */
    public interface Edit {
        /**
         * Receives the parsed seed JSON and changes it in place; serve writes whatever the object
         * holds afterwards.
         */
        void apply(JSONObject data) throws Exception;
    }

    private Shop() {
    }

    /**
     * Restarts the stand-in server on 127.0.0.1:443 from its seed data and signs the app out. A cart sync
     * that the previous test's app still had scheduled is cancelled, as the end of its process would.
     */
    public static synchronized void fresh() throws Exception {
        // The cart of the previous test is the one cancelled here, and the current cart is
        // remembered for the next call, so each test's pending sync is cancelled at the start of
        // the following test.
        if (lastCart != null && lastCart.pendingSync != null)
            lastCart.pendingSync.cancel(false);
        lastCart = PrineNexApplication.cartManager;
        stop();
        // The keystore path comes from the stub.keystore system property; if the property is
        // missing, new File throws NullPointerException.
        server = StoreServer.start(443, new File(System.getProperty("stub.keystore")), PASSWORD);
        // Clearing these statics signs the app out in memory without touching the stored
        // preferences.
        PrineNexApplication.session = null;
        PrineNexApplication.customerName = null;
        PrineNexApplication.token = null;
        PrineNexApplication.sessionExpiry = null;
        PrineNexApplication.lastSearch = "";
    }

    /**
     * Frees port 443 by stopping whichever of the two servers is running.
     */
    private static void stop() throws IOException {
        if (server != null)
            server.stop();
        if (failing != null)
            failing.close();
    }

    /** Starts the stand-in server again from its seed data as edited, with no sessions; the app's state stays. */
    public static synchronized void serve(Edit edit) throws Exception {
        // Reads the seed JSON named by stub.data as UTF-8 and runs the edit before anything is
        // stopped, so an edit that throws leaves the current server running.
        File seed = new File(System.getProperty("stub.data"));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        edit.apply(data);
        // The edited copy keeps the seed file's name in a new temporary directory, and the server
        // is started from that copy.
        File edited = new File(Files.createTempDirectory("shop").toFile(), seed.getName());
        Files.write(edited.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        stop();
        server = StoreServer.start(443, new File(System.getProperty("stub.keystore")), PASSWORD, edited);
    }

    /** Stops the stand-in server, so the app's requests fail as without a network. */
    public static synchronized void offline() throws IOException {
        // Nothing listens on the port afterwards, so connections are refused until fresh, serve or
        // failing runs.
        stop();
    }

    /** Puts a failing shop in the stand-in server's place: every request gets an error status and no body. */
    public static synchronized void failing() throws Exception {
        stop();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Uses the same keystore key as the shop server, so clients connect exactly as before, and
        // the failure shows up only in the HTTP status.
        keys.init(KeyStore.getInstance(new File(System.getProperty("stub.keystore")), PASSWORD), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Backlog of 50, bound to the loopback address only.
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        failing = socket;
        // Handles one request per connection: it reads header lines up to the blank line, skips a
        // body of Content-Length bytes, writes a 500 with an empty body, and closes the socket
        // through try-with-resources.
        Thread answering = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    InputStream in = client.getInputStream();
                    int length = 0;
                    // line returns empty both at the blank line and at end of stream, so a client
                    // that closes early also ends the header loop.
                    for (String line = line(in); !line.isEmpty(); line = line(in))
                        if (line.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                    in.readNBytes(length);
                    client.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    // closed by the next test, or the client went away
                }
            }
        });
        // A daemon thread, so a thread left blocked in accept does not keep the JVM alive.
        answering.setDaemon(true);
        answering.start();
    }

    /**
     * Reads bytes up to LF, drops CR, and casts each byte to char, so only ASCII header text reads
     * correctly.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                b.append((char) c);
        return b.toString();
    }

    /** Starts the app's process state again, as a new process would read it from the stored prefs. */
    public static void restart() {
        // Only these fields are reset before onCreate runs again; the others keep their values
        // unless onCreate sets them.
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
        // Waits on isFinishing, so a rejected sign-in leaves the screen open and the call fails
        // when the await timeout expires.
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
        // Looks only at the coordinator's direct children and compares the whole text, unlike a
        // contains-style text search.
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
        // Scrolls first, because a RecyclerView has no holder for a position until that position
        // is laid out on screen.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Waits until the AsyncTasks started so far have done their background work; the main looper does not
     * run meanwhile, so their onPostExecute has not run yet.
     */
    public static void backgroundWorkDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts down only
        // after every earlier task's doInBackground has finished. Tasks sent to other executors
        // are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("timed out waiting for the app's background work");
    }

    /** The alert dialog on screen whose positive button has a listener of this class, or null. */
    public static AlertDialog dialogClosedBy(Class<?> listener) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                // Reads AlertDialog's private controller and its positive-button message by
                // reflection. That message's obj holds the button's click listener, so matching
                // its class finds the dialog by the code that handles it.
                Message positive = ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mButtonPositiveMessage");
                if (positive != null && listener.isInstance(positive.obj))
                    return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper before checking, so work that background threads posted
        // runs first, and the 20 ms sleep lets those threads progress; 20000 ms allows roughly
        // 1000 rounds. A condition that throws fails the test at once.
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
