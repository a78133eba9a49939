package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.optional.Optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload of the last purchase of each sku. A payload that is a JSON object with a
 * "userId" names the user the purchase is for.
 */
public final class PayloadStorage {
    private final Map<String, String> payloads = new ConcurrentHashMap<>();

    public void putPayload(String sku, String payload) {
        if (sku == null) {
            return;
        }
        if (payload == null) {
            payloads.remove(sku);
        } else {
            payloads.put(sku, payload);
        }
    }

    public Optional<String> getPayload(String sku) {
        return sku == null ? Optional.<String>empty() : Optional.ofNullable(payloads.get(sku));
    }

    public Optional<String> retrieveUserFromPayload(String sku) {
        Optional<String> payload = getPayload(sku);
        if (payload.isPresent()) {
            try {
                String userId = new JSONObject(payload.get()).optString("userId");
                if (!userId.isEmpty()) {
                    return Optional.of(userId);
                }
            } catch (JSONException ignored) {
            }
        }
        return Optional.empty();
    }
}
