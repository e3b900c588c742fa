/*
 * Declares an empty generic interface typed by a result type, with no methods.
 */
package unnamed;

public interface ResultCallback3<RESULT> {
}
