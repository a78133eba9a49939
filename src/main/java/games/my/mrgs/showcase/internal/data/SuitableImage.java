package games.my.mrgs.showcase.internal.data;

import androidx.annotation.Nullable;

/**
 * The campaign image chosen for a quality: its URL and the MD5 the server gives for it.
 */
public final class SuitableImage {
    public final String url;
    @Nullable
    public final String hash;

    public SuitableImage(String url, @Nullable String hash) {
        this.url = url;
        this.hash = hash;
    }
}
