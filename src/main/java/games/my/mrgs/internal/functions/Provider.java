/*
 * Gives a value of type T on demand through get.
 */
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
