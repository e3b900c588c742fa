// Stand-in for GoogleCloudMessaging of play-services-gcm, which no registry serves. This is not
// the library's code: it is written from the app's callers only, and it talks to no push service.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A plain stand-in of the push service's client. {@link #register(String...)} derives a stable
 * registration token from the device's {@code Settings.Secure.ANDROID_ID} and the sender ids,
 * and delivers it the way the push service would: as a
 * {@code com.google.android.c2dm.intent.REGISTRATION} broadcast with the extra
 * {@code registration_id}, sent explicitly to each receiver of the app that handles that action.
 */
public class GoogleCloudMessaging {
    /** The action of the broadcast that carries a registration result. */
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /** The extra of that broadcast holding the registration token. */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String TOKEN_PREFIX = "stub-gcm-";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** The single instance, bound to the application context. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GoogleCloudMessaging(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Registers the app for the given sender ids and returns the registration token. The token is
     * the same for the same device and sender ids. The token is also broadcast to the app's
     * REGISTRATION receivers.
     *
     * @throws IOException when the token cannot be derived
     * @throws IllegalArgumentException when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        // The library's register blocks on a request to the push service and fails with
        // IOException when it cannot reach it. This one checks no thread, returns at once, and
        // throws IOException only when SHA-256 is missing.
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The library's token is issued by the push service. Here it depends only on ANDROID_ID
        // and the sender ids in order: the id, then "|" and each sender id, so senders 1 then 2
        // hash "<id>|1|2" and 2 then 1 give another token. A null ANDROID_ID becomes the text
        // null.
        StringBuilder seed = new StringBuilder(String.valueOf(androidId));
        for (String senderId : senderIds) {
            seed.append('|').append(senderId);
        }
        String token = TOKEN_PREFIX + sha256Hex(seed.toString());
        broadcastRegistration(token);
        return token;
    }

    /**
     * Sends the REGISTRATION broadcast explicitly to every receiver of this package that handles
     * it. When the package manager lists none, the broadcast goes to the package as a whole.
     */
    private void broadcastRegistration(String token) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, token);

        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        boolean sent = false;
        if (receivers != null) {
            for (ResolveInfo receiver : receivers) {
                ActivityInfo info = receiver.activityInfo;
                if (info != null && packageName.equals(info.packageName)) {
                    Intent explicit = new Intent(intent);
                    explicit.setClassName(info.packageName, info.name);
                    context.sendBroadcast(explicit);
                    sent = true;
                }
            }
        }
        if (!sent) {
            context.sendBroadcast(intent);
        }
    }

    private static String sha256Hex(String text) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
        char[] hex = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            hex[2 * i] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
            hex[2 * i + 1] = HEX_DIGITS[hash[i] & 0x0f];
        }
        return new String(hex);
    }
}
