/*
 * Finds the first list item that matches a key, using a predicate that receives each item together
 * with the shared key.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.List;

public final class MRGSCollections {
    private MRGSCollections() {
    }

    public interface Predicate<T, K> {
        boolean test(T item, K key);
    }

    /** The first item that matches the key, or empty. */
    public static <T, K> Optional<T> find(List<T> items, K key, Predicate<T, K> predicate) {
        // A null list gives an empty result instead of throwing. When several items match, the
        // earliest one is returned.
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item, key)) {
                    return Optional.of(item);
                }
            }
        }
        return Optional.empty();
    }
}
