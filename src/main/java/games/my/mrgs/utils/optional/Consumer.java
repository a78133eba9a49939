/*
 * A callback that takes one argument; Optional.ifPresent calls it.
 */
package games.my.mrgs.utils.optional;

public interface Consumer<T> {
    void accept(T t);
}
