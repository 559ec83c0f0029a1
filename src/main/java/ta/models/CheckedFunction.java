/*
 * A one-argument function whose apply may throw any checked Exception.
 */
package ta.models;

@FunctionalInterface
public interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;
}
