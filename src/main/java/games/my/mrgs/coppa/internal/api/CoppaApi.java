package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The COPPA server: a parent's e-mail is sent to it, and it tells which e-mails the parents
 * answered. Blocking.
 */
public interface CoppaApi {
    @WorkerThread
    void createEmail(@NonNull String email, @NonNull Callback<JSONObject> callback);

    @WorkerThread
    void checkEmail(@NonNull List<String> emails, @NonNull Callback<JSONArray> callback);
}
