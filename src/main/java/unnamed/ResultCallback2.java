/*
 * Callback interface whose single method receives a Result2 parameterised by T.
 */
package unnamed;

public interface ResultCallback2<T> {
    void onResult(Result2<T> result);
}
