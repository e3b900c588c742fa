/*
 * Keeps one lazily created instance per process; creating it looks up the private
 * "FirebaseAppHeartBeat" preferences.
 */
package unnamed;

import android.content.Context;

public class HeartBeatStore {
  public static HeartBeatStore instance = null;

  public HeartBeatStore(Context applicationContext) {
    applicationContext.getSharedPreferences("FirebaseAppHeartBeat", 0);
  }

  /**
   * Later calls ignore the context argument.
   */
  public static synchronized HeartBeatStore getInstance(Context applicationContext) {
    if (instance == null) {
      instance = new HeartBeatStore(applicationContext);
    }
    return instance;
  }
}
