/*
 * Registers the device for Google Cloud Messaging off the main thread and saves the returned
 * registration ID in shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prinenex.android.PrineNexLogin;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegisterTask extends AsyncTask {
    public final PrineNexLogin login;
    public final Context context;

    public GcmRegisterTask(PrineNexLogin prineNexLogin, Context context) {
        this.login = prineNexLogin;
        this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
        String regId;
        String message = "";
        try {
            // The messaging instance is cached on the login object and created only on first use,
            // so later registrations reuse it.
            if (login.gcm == null) {
                login.gcm = GoogleCloudMessaging.getInstance(context);
            }
            regId = login.gcm.register("YOUR_GCM_SENDER_ID");
            // The "C2DM" preferences are opened in private mode (0), and apply() writes them
            // asynchronously.
            SharedPreferences.Editor edit = context.getSharedPreferences("C2DM", 0).edit();
            edit.putString("RegID", regId);
            edit.putBoolean("Subscribed", true);
            edit.apply();
            return message;
        } catch (IOException e) {
            regId = MessageBuilder.start("Error :").append(e.getMessage()).toString();
            return regId;
        }
    }

    @Override
    public void onPostExecute(Object result) {
    }

}
