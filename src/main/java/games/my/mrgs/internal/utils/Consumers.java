/*
 * No-op Consumer and BiConsumer instances, for callers that must pass a callback but need nothing
 * from it.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public final class Consumers {
    private Consumers() {
    }

    public static <T> Consumer<T> emptyConsumer() {
        return t -> {
        };
    }

    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (t, u) -> {
        };
    }
}
