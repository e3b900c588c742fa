package unnamed;

/**
 * Marker type for the result passed to {@link ResultCallback2}, wrapping a value of type T.
 */
public interface Result2<T> {
}
