/*
 * Drives the PrineNexLogin activity under Robolectric against the test server that Shop resets
 * before each test. It then checks what a sign-in leaves behind: the result code, the session and
 * customer name in the "Auth" preferences, the email and password in the default preferences, and
 * the push subscription the server recorded. Shop.restart drops in-memory state, which shows that
 * both a stored session and a sign-out outlast a restart. Each test reads the outcome through
 * PrineNexApplication.isLoggedIn and the main screen's drawer header. Shop.await polls each
 * condition because network results arrive asynchronously.
 */
package com.prinenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prinenex.testing.Shop;
import com.prinenex.tracknsupport.SubmitTicket;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Sign-in screen, the stored session, push registration on sign-in, and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PrineNexLoginTest {
    @Before
    public void setUp() throws Exception {
        // Resets the shared server data, sessions and preferences before every test, so nothing
        // carries over from one test into the next.
        Shop.fresh();
    }

    @Test
    public void signingInStoresTheCustomerRegistersForPushAndSurvivesARestart() throws Exception {
        PrineNexLogin login = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        Shop.type(login, Shop.ALICE, Shop.ALICE_PASSWORD);
        // A successful sign-in finishes the activity itself, and the result code is only
        // meaningful after that, so the test waits here.
        Shop.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        SharedPreferences auth = login.getSharedPreferences("Auth", 0);
        // Only the length is checked because the session value comes from the server; the empty
        // default would fail the check.
        assertTrue(auth.getString("Session", "").length() > 20);
        assertEquals("Alice Archer", auth.getString("CustomerName", null));
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals(Shop.ALICE, defaults.getString("Email", null));
        // The password is kept in plain form in the default preferences, and the prefilled form at
        // the end of this test depends on it.
        assertEquals(Shop.ALICE_PASSWORD, defaults.getString("Password", null));

        // Push registration runs with the new session: the server ties the device's token to Alice.
        Shop.await(() -> !Shop.server().pushSubscriptions().isEmpty());
        // The subscription's token must equal the RegID the app stored under "C2DM", so the server
        // holds the same token the device registered.
        Map<String, Object> subscription = Shop.server().pushSubscriptions().get(0);
        assertEquals(Shop.ALICE, subscription.get("Email"));
        assertEquals(login.getSharedPreferences("C2DM", 0).getString("RegID", null), subscription.get("Token"));

        // After the restart only persisted values remain, so everything checked below must come
        // from preferences.
        Shop.restart();
        assertTrue(PrineNexApplication.isLoggedIn());
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        assertEquals("Alice Archer", PrineNexTest.header(main, R.id.customer_name));
        assertEquals(Shop.ALICE, PrineNexTest.header(main, R.id.customer_email));
        // A later sign-in form comes prefilled with what was stored.
        PrineNexLogin again = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        assertEquals(Shop.ALICE, again.emailField.getText().toString());
        assertEquals(Shop.ALICE_PASSWORD, again.passwordField.getText().toString());
    }

    @Test
    public void emptyOrWrongPasswordDoesNotSignIn() throws Exception {
        PrineNexLogin login = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        Shop.type(login, Shop.ALICE, "");
        // An empty password never starts a login task, yet the same failure snackbar is shown as
        // for a wrong password.
        assertNull(login.loginTask);
        Shop.await(() -> Shop.snackbarShows(login, login.getString(R.string.sign_in_failed)));

        PrineNexLogin wrong = Robolectric.buildActivity(PrineNexLogin.class).setup().get();
        Shop.type(wrong, Shop.ALICE, "alice-pass2");
        Shop.await(() -> Shop.snackbarShows(wrong, wrong.getString(R.string.sign_in_failed)));
        assertFalse(wrong.isFinishing());
        assertFalse(PrineNexApplication.isLoggedIn());
        // The failed attempt writes no session at all; the null default shows that the key is
        // absent, not just empty.
        assertNull(wrong.getSharedPreferences("Auth", 0).getString("Session", null));

        wrong.onBackPressed();
        assertTrue(wrong.isFinishing());
        // Leaving the form with back reports RESULT_CANCELED to whichever screen started it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
    }

    @Test
    public void signOutFromTheTicketFormForgetsTheSessionAcrossARestart() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        SubmitTicket form = Robolectric.buildActivity(SubmitTicket.class,
                new Intent(RuntimeEnvironment.getApplication(), SubmitTicket.class).putExtra("TicketType", "GNRL")).setup().get();
        // Sign out from the form's menu finishes the form and starts a home-category intent, as
        // checked next.
        shadowOf(form).clickMenuItem(R.id.menu_dialog_SignOut);

        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(PrineNexApplication.isLoggedIn());
        Shop.restart();
        assertFalse(PrineNexApplication.isLoggedIn());
        PrineNex main = Robolectric.buildActivity(PrineNex.class).setup().get();
        assertEquals(main.getString(R.string.welcome), PrineNexTest.header(main, R.id.customer_name));
        // Screens that need the customer ask for a sign-in again.
        assertTrue(PrineNexApplication.startLoginForResult(main, null, false));
        assertEquals(PrineNexLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aLongPasswordIsHashedLikeAnyOther() throws Exception {
        String longPassword = "correct horse battery staple 42";
        // Rewrites the first served customer's password before signing in, so the server expects
        // this 31-character password and the sign-in succeeds only if it is sent through like a
        // short one.
        Shop.serve(data -> data.getJSONArray("Customers").getJSONObject(0).put("Password", longPassword));
        Shop.signIn(Shop.ALICE, longPassword);
        assertTrue(PrineNexApplication.isLoggedIn());
        assertEquals("Alice Archer", PrineNexApplication.customerName);
    }
}
