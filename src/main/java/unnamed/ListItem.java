package unnamed;

/**
 * Marker type for one item of an {@link ItemSource}, carrying a payload of type T.
 */
public interface ListItem<T> {
}
