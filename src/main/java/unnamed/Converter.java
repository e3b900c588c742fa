/*
 * Single-method interface that builds a T from a ComponentLocator lookup.
 */
package unnamed;

public interface Converter<T> {

    T convert(ComponentLocator lookup);
}
