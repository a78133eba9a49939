/*
 * Wraps a ticket JSON object from the server in the public ticket type. The id is kept for
 * callers, and the status is used only in toString.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportTicket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ticket as the SDK's server describes it: {"id": ..., "status": ...}.
 */
public final class MyGamesSupportTicketImpl implements MRGSMyGamesSupportTicket {

    private final long id;
    private final String status;

    private MyGamesSupportTicketImpl(long id, String status) {
        this.id = id;
        this.status = status;
    }

    @NonNull
    public static MyGamesSupportTicketImpl from(@NonNull JSONObject json) throws JSONException {
        // getLong throws JSONException when "id" is missing or not a number, while optString gives
        // an empty string for a missing "status". Only the id is therefore required.
        return new MyGamesSupportTicketImpl(json.getLong("id"), json.optString("status"));
    }

    @Override
    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportTicket{id=" + id + ", status=" + status + "}";
    }
}
