/*
 * Posts one event on a background thread and reports the outcome through the callback, which also
 * runs on that background thread.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Posts an event's fields (JSON) to the SDK's server, action = the event's action, in the
 * background; the callback hears whether the server took it.
 */
class EventSender {

    void sendEvent(@NonNull final Event event, @NonNull final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            boolean ok;
            try {
                // The host is chosen by the event's own appId field, which optString makes empty
                // when the field is absent; the action goes into the query string, for example
                // action=mrgsgdpr.
                String url = MRGServiceImpl.getInstance().getHost().getApi(event.getFields().optString("appId"))
                        + "?action=" + event.getAction();
                HttpResponse response = new RestClient().newCall(new HttpRequest.Builder().url(url)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, event.getFields().toString()))
                        .build()).execute();
                ok = response.isSuccessful();
            } catch (Exception e) {
                MRGSLog.error("MRGSGDPR can't send " + event.getAction(), e);
                ok = false;
            }
            callback.accept(ok);
        });
    }
}
