package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MediaType {
    /** Plain text */
    TEXT_PLAIN {
        @Override
        public @NonNull String toString() {
            return "text/plain";
        }
    },

    /** POST value */
    APPLICATION_FORM {
        @Override
        public @NonNull String toString() {
            // Used for the JSON array bodies sent for metrics and events, and for the OAuth form.
            return "application/x-www-form-urlencoded";
        }
    },

    /** Encoding, which are used to upload large files or a lot of data */
    MULTIPART_FORM {
        @Override
        public @NonNull String toString() {
            // The only constant that carries a charset parameter.
            return "multipart/form-data; charset=utf-8";
        }
    };
}
