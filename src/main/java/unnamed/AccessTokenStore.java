package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the access token as JSON in private shared preferences.
 */
public class AccessTokenStore {

    private static final String SHARED_PREFERENCES_NAME = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String TOKEN_CACHE_KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    public final SharedPreferences prefs;
    public final Lock lock;

    public y tokenCache;

    public AccessTokenStore() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Lock lock = new Lock();
        this.prefs = sharedPreferences;
        this.lock = lock;
    }

    public void saveAccessToken(AccessToken accessToken) {
        Preconditions.checkNotNull(accessToken, "accessToken");

        try {
            JSONObject jsonObject = accessToken.toJSONObject();
            // apply() writes asynchronously. A JSON failure drops the save without notice.
            prefs.edit().putString(TOKEN_CACHE_KEY, jsonObject.toString()).apply();
        } catch (JSONException e) {

        }
    }

    /**
     * Built on first use. It is checked again under the lock so concurrent first calls do not each
     * build one.
     */
    public final y getTokenCache() {
        if (tokenCache == null) {
            synchronized (this) {
                if (tokenCache == null) {
                    tokenCache = new y(AppContext.getContext());
                }
            }
        }

        return tokenCache;
    }

    public static class Lock {}
}
