/*
 * Adds device, user, session, application and timing fields to a tracker event before passing it
 * on. enrich first asks the device for its OpenUDID asynchronously; only when that callback fires
 * are the fields written and the consumer invoked. The consumer therefore runs on whatever thread
 * delivers the UDID result, never before it.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class EventEnrichment {

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";

    public static void enrich(@NonNull final MRGSTrackerEvent event, @NonNull final Consumer<MRGSTrackerEvent> consumer) {
    	MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(String openUDID) {
				event.putParam(KEY_DEVICE_ID, openUDID);
				event.putParam(KEY_SESSION_ID, MRGS.getSessionId());
				event.putParam(KEY_USER_ID, MRGSUsers.instance().getCurrentUserId());
				event.putParam(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
				event.putParam(KEY_IDFA, MRGSDevice.instance().getAdvertisingId());
				event.putParam(KEY_COUNTRY, MRGSDevice.instance().getCountry());
				event.putParam(KEY_LANGUAGE, MRGSDevice.instance().getLanguage());
				event.putParam(KEY_APP_VERSION, MRGSApplication.instance().getApplicationVersion());
				event.putParam(KEY_APP_BUILD, MRGSApplication.instance().getApplicationBuild());
				// The time is taken when the UDID callback runs, not when enrich is called, so a
				// delayed callback shifts it.
				event.putParam(KEY_EVENT_TIME, MRGS.timeUnix());
				event.putParam(KEY_SYSTEM_VERSION, MRGSDevice.instance().getSystemVersion());
				event.putParam(KEY_MRGS_SDK_VERSION, "4.9.0:11323");
				// The consumer is called only from inside the callback; if result is never
				// delivered, the event never reaches the consumer.
				consumer.accept(event);
			}
		});
    }
}
