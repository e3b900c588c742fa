/*
 * A single-method factory: each get call yields a T.
 */
package unnamed;

/**
 * Supplies an instance of T on demand, for {@link ComponentLocator}.
 */
public interface Provider<T> {
    T get();
}
