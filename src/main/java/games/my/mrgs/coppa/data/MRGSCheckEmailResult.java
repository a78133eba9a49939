/*
 * Parses the answer to an e-mail check into two lists, accepted and declined, each in array order.
 */
package games.my.mrgs.coppa.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to an e-mail check: [{"email":…,"status":"pending|accepted|declined"}].
 */
public final class MRGSCheckEmailResult {
    public static final String ACCEPTED = "accepted";
    public static final String DECLINED = "declined";

    private final List<String> accepted = new ArrayList<>();
    private final List<String> declined = new ArrayList<>();

    @NonNull
    public static MRGSCheckEmailResult from(@NonNull JSONArray json) {
        MRGSCheckEmailResult result = new MRGSCheckEmailResult();
        // Entries that are not objects are skipped, and any other status, such as pending, is
        // ignored. For example, [{a, accepted}, {b, pending}, {c, declined}] gives accepted [a]
        // and declined [c].
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (ACCEPTED.equals(item.optString("status"))) {
                // A missing email key adds an empty string.
                result.accepted.add(item.optString("email"));
            } else if (DECLINED.equals(item.optString("status"))) {
                result.declined.add(item.optString("email"));
            }
        }
        return result;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this result.
     */
    public List<String> getAcceptedEmails() {
        return accepted;
    }

    public List<String> getDeclinedEmails() {
        return declined;
    }
}
