package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Events not yet sent, kept by id in the preferences "mrgsgdpr_events" of the SDK's context (read
 * at each use: the agreement may come before the SDK has a context).
 */
class EventStorage {

    EventStorage(Context context) {
    }

    private SharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), "mrgsgdpr_events");
    }

    synchronized void write(@NonNull Event event) {
        prefs().edit().putString(event.getId(), event.toJson()).apply();
    }

    synchronized void remove(@NonNull Event event) {
        prefs().edit().remove(event.getId()).apply();
    }

    synchronized Iterable<Event> read() {
        List<Event> events = new ArrayList<>();
        for (Object json : prefs().getAll().values()) {
            try {
                events.add(Event.fromJson((String) json));
            } catch (Exception e) {
                MRGSLog.error("MRGSGDPR stored event unreadable", e);
            }
        }
        return events;
    }
}
