/*
 * Handles the two legacy cloud-messaging broadcasts: registration results and incoming messages. A
 * successful registration stores the ID under "RegID" in the "GCM" preferences, marks
 * "Subscribed", and hands the ID to SubscribeTask, which posts it with the device ID and the
 * current session to a subscription web service off the main thread. An incoming message that
 * carries an "Event" extra becomes a notification, and tapping it opens PrineNex with that
 * message's ID and Event. The receiver keeps no state of its own and reads the session and device
 * ID from PrineNexApplication's static fields.
 */
package com.prinenex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import unnamed.PrineNexApi;

public class GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registration results are told apart by their extras in a fixed order (error, then
        // unregistered, then registration_id), so an error wins even when an ID is also present.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String registrationId = intent.getStringExtra("registration_id");

            String error = intent.getStringExtra("error");

            if (error != null) {
                // Registration failed.

                String errorString = intent.getStringExtra("error");
                if (errorString.equals("SERVICE_NOT_AVAILABLE")) {
                } else if (errorString.equals("ACCOUNT_MISSING")) {
                } else if (errorString.equals("AUTHENTICATION_FAILED")) {
                } else if (errorString.equals("TOO_MANY_REGISTRATIONS")) {
                } else if (errorString.equals("INVALID_SENDER")) {
                } else if (errorString.equals("PHONE_REGISTRATION_ERROR")) {
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                // Unregistration done
            } else if (registrationId != null) {
                // Store the registration ID and send it to the server.
                SharedPreferences prefs = context.getSharedPreferences("GCM", 0);
                // apply() writes to disk in the background, but the in-memory preferences hold the
                // new values at once, so reads later in this process already see them.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("RegID", registrationId);
                editor.putBoolean("Subscribed", true);
                editor.apply();

                // The network call runs on an AsyncTask worker thread because a broadcast
                // receiver's onReceive runs on the main thread.
                new SubscribeTask(context).execute(registrationId);
            }

        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Messages without an "Event" extra are dropped and show no notification.
            if (intent.hasExtra("Event")) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String id = intent.getStringExtra("ID");
                String message = intent.getStringExtra("Message");
                String evnt = intent.getStringExtra("Event");

                // The random value lies in 0 to 999, so two fallback ids can collide and one
                // notification then replaces the other.
                int random = (int) (Math.random() * 1000);
                // Falls back to a random id when the ID extra is missing or not a number
                int _id = random;
                try {
                    // Worked cases: ID "42" gives 42; any ID starting with "New Products" gives 1,
                    // so all such notifications share one slot and replace each other; "abc"
                    // throws NumberFormatException and a null ID throws NullPointerException, and
                    // both leave the random id.
                    _id = !id.startsWith("New Products") ? Integer.parseInt(id) : 1;
                } catch (Exception e) {
                }


                Intent notificationIntent = new Intent(context, PrineNex.class);
                Bundle bundle = new Bundle();
                bundle.putString("ID", id);
                bundle.putString("Event", evnt);
                notificationIntent.putExtras(bundle);
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK
                // drops any existing task, so PrineNex starts fresh with these extras.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The request code is the notification id, so a new PendingIntent replaces only the
                // one of the notification that it replaces.
                PendingIntent contentIntent = PendingIntent.getActivity(context, _id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                @SuppressWarnings("deprecation") NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).
                        setAutoCancel(true).
                        setContentIntent(contentIntent).
                        setWhen(System.currentTimeMillis()).
                        setTicker(message).
                        setSmallIcon(R.drawable.ft60x60).
                        setLargeIcon(largeIcon).
                        setContentTitle(id).
                        setContentText(message);

                Notification notification = builder.build();

                // Notifying with an id already on screen replaces that notification instead of
                // adding another.
                notificationManager.notify(_id, notification);
            }
        }
    }

    /**
     * Inner AsyncTask that sends one registration token, given as the first execute argument, to
     * the subscription service.
     */
    public class SubscribeTask extends AsyncTask<String, Object, Boolean> {

        public Context context = null;

        public SubscribeTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        public Boolean doInBackground(String... arg0) {
            try {
                String.format("Sending to ExampleShop: Session %s DeviceID %s Token %s", PrineNexApplication.session, PrineNexApplication.getDeviceId(context), arg0.toString());
                JSONObject data = new JSONObject();
                try {
                    data.put("DeviceType", "A");
                    data.put("DeviceID", PrineNexApplication.getDeviceId(context));
                    data.put("Token", arg0[0]);
                    data.put("Subscribe", true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // If the session is null, StringBuilder appends the four characters "null" and
                // that text is what gets passed on.
                StringBuilder sessionBuilder = new StringBuilder().append(PrineNexApplication.session);
                try {
                    PrineNexApi.postJson("https://www.exampleshop.example/support/ws/Apps.asmx/SubscribePushMessage", data, sessionBuilder);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }
}
