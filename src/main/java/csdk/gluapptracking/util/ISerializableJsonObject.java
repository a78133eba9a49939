package csdk.gluapptracking.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An object that writes its own fields; JsonUtil opens and closes the JSON object around them.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer json) throws JSONException;
}
