/*
 * Robolectric tests that broadcast C2DM intents to GCMReceiver and check what follows. deliver
 * sends the broadcast and idles the main looper so the receiver has run before any assertion, and
 * push builds a RECEIVE intent with Event, ID and Message extras. Notifications are read from the
 * shadow NotificationManager, and a tap is imitated by building PrineNex from a notification's
 * saved content intent. Shop.fresh runs before each test, and again mid-test, to reset shared
 * state.
 */
package com.prinenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.prinenex.store.ProductDetailsActivity;
import com.prinenex.testing.Shop;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages: registration with the server, notifications, and where tapping them leads. */
@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real manager, so posted notifications can be looked up by id and counted.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        Shop.fresh();
    }

    @Test
    public void storePushPostsANotificationWhoseTapOpensTheProduct() throws Exception {
        deliver(push("Store", "1001002", "Back in stock"));
        // A store push with a numeric ID posts its notification under that same number as id.
        Notification n = notifications.getNotification(1001002);
        assertEquals("1001002", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Back in stock", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // setup() drives PrineNex through its lifecycle with the tapped intent, which must in turn
        // start product details.
        PrineNex main = Robolectric.buildActivity(PrineNex.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The SKU extra comes from the push's ID.
        assertEquals(1001002, details.getIntExtra("SKU", 0));
    }

    @Test
    public void categoryPushOpensItsTabAndNewProductsReplaceEachOther() throws Exception {
        deliver(push("Store", "3002", "Tools on sale"));
        PrineNex main = Robolectric.buildActivity(PrineNex.class, shadowOf(notifications.getNotification(3002).contentIntent).getSavedIntent()).setup().get();
        // The category fragment fills in after launch, so the test waits for its pager and
        // adapter.
        Shop.await(() -> main.categoryFragment != null && main.categoryFragment.viewPager != null
                && main.categoryFragment.viewPager.getAdapter() != null);
        assertEquals(3099, main.categoryFragment.categoryId);
        assertEquals("Tools", String.valueOf(main.categoryFragment.viewPager.getAdapter()
                .getPageTitle(main.categoryFragment.viewPager.getCurrentItem())));

        deliver(push("Store", "New Products: lanterns", "first"));
        deliver(push("Store", "New Products: tools", "second"));
        // The earlier category notification plus one shared by both New Products pushes gives 2,
        // so the second replaced the first.
        assertEquals(2, notifications.size());
        // New Products notifications use id 1, and it now holds the second message.
        assertEquals("second", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message without an Event is not shown.
        Intent noEvent = push(null, "1001002", "x");
        // Removes the key itself, not just a null value, so the receiver sees no Event at all.
        noEvent.removeExtra("Event");
        deliver(noEvent);
        // The count is unchanged, so nothing was posted.
        assertEquals(2, notifications.size());
    }

    @Test
    public void registrationStoresTheIdAndSubscribesTheTokenOnTheServer() throws Exception {
        // A registration broadcast carrying a token, as the push service would send it.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app, GCMReceiver.class)
                .putExtra("registration_id", "tok-123"));
        assertEquals("tok-123", app.getSharedPreferences("GCM", 0).getString("RegID", null));
        // The server subscription is posted asynchronously, so the test waits for it.
        Shop.await(() -> !Shop.server().pushSubscriptions().isEmpty());
        Map<String, Object> s = Shop.server().pushSubscriptions().get(0);
        assertEquals("tok-123", s.get("Token"));
        // The device fields come from the platform: type "A" and the secure ANDROID_ID.
        assertEquals("A", s.get("DeviceType"));
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), s.get("DeviceID"));
        assertEquals(Boolean.TRUE, s.get("Subscribe"));

        // A failed registration stores and subscribes nothing.
        Shop.fresh();
        // commit writes synchronously, so the cleared store is in place before the next broadcast.
        app.getSharedPreferences("GCM", 0).edit().clear().commit();
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app, GCMReceiver.class)
                .putExtra("registration_id", "tok-456").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertNull(app.getSharedPreferences("GCM", 0).getString("RegID", null));
        // Neither the preference nor a server subscription was created.
        assertTrue(Shop.server().pushSubscriptions().isEmpty());
    }

    private Intent push(String event, String id, String message) {
        // Explicit class, so only GCMReceiver receives the broadcast; a null event still puts an
        // "Event" key.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMReceiver.class)
                .putExtra("Event", event).putExtra("ID", id).putExtra("Message", message);
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the queued broadcast and any main-thread work it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
