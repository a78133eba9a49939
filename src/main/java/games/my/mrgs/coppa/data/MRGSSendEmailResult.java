/*
 * Immutable holder of the e-mail and status that the server returned for a sent parent e-mail.
 */
package games.my.mrgs.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The server's answer to a parent's e-mail: {"email":…,"status":"pending"}.
 */
public final class MRGSSendEmailResult {
    private final String email;
    private final String status;

    private MRGSSendEmailResult(String email, String status) {
        this.email = email;
        this.status = status;
    }

    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject json) {
        // Missing keys become empty strings through optString, never null.
        return new MRGSSendEmailResult(json.optString("email"), json.optString("status"));
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }
}
