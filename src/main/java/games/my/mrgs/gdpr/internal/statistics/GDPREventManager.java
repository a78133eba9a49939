/*
 * Builds GDPR agreement events and hands them to EventSender, using EventStorage as an outbox. An
 * event the sender reports as not processed is written to storage, and so is an accept event
 * raised before MRGS is initialized; resendUnsentEvents later replays them, and a processed event
 * is removed. Before an accept event is sent, the device id is added through an MRGSDevice
 * callback.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Locale;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.VersionHandler;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {

	private static final String TAG = "MRGSGDPR.EventManager";
	private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

	private final EventSender eventSender;
	private final EventStorage storage;
	private final VersionHandler versionHandler;

	public GDPREventManager(@NonNull VersionHandler versionHandler) {
		this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
	}

	GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage, @NonNull VersionHandler versionHandler) {
		this.eventSender = eventSender;
		this.storage = storage;
		this.versionHandler = versionHandler;
	}

	@Override
	public void sendOpenAgreementEvent(@NonNull String appId) {
		Event event = OpenAgreementEvent.builder()
				.withAppId(appId)
				.withAgreementVersion(versionHandler.getAgreementVersion())
				.withHash(gdprHash())
				.build();

		Log.v(TAG, "sendOpenAgreement: " + event);
		sendEvent(event);
	}

	@Override
	public void sendAcceptAgreementEvent(@NonNull String appId, boolean isDialog, @NonNull String country, boolean isNeedSendEmail) {
		// Only the user-agent field falls back to the placeholder when the package name is empty.
		String appName = MRGService.getAppContext().getPackageName();
		if (MRGSStringUtils.isEmpty(appName)) {
			appName = UNKNOWN_APPLICATION;
		}
		// The dialog and email flags are encoded as 1 or 0.
		Event event = AcceptedAgreementEvent.builder()
				.withAppId(appId)
				.withAppName(MRGService.getAppContext().getPackageName())
				.withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
				.withAgreementVersion(versionHandler.getAgreementVersion())
				.withCountry(country)
				.withDialog(isDialog ? 1 : 0)
				.withHash(gdprHash())
				.withLanguage(Locale.getDefault().getLanguage())
				.withSendEmail(isNeedSendEmail ? 1 : 0)
				.withTime(MRGS.timeUnix())
				.withUserAgent(appName)
				.build();
		sendAcceptAgreementEvent(event);
	}

	private void sendAcceptAgreementEvent(@NonNull final Event event) {
		// Stored without udid fields. They are filled in when resendUnsentEvents passes the event
		// back through this method.
		if (!MRGService.getInstance().isInitialized()) {
			Log.v(TAG, "sendUserAcceptedAgreement failed, cause MRGS is not initialized so we send the event later.");
			storage.write(event);
			return;
		}
		MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(final String udid) {
				// The same device id fills both the idfa and the open udid fields.
				Event eventWithUdid = AcceptedAgreementEvent.builder(event)
						.withIdfa(udid)
						.withOpenUdid(udid)
						.build();

				Log.v(TAG, "sendUserAcceptedAgreement: " + event);
				sendEvent(eventWithUdid);
			}
		});
	}

	@Override
	public void resendUnsentEvents() {
		// Events with action "mrgsgdpr" go back through the accept path so they receive the device
		// id; all others go straight to the sender.
		for(Event event: storage.read()) {
			if ("mrgsgdpr".equals(event.getAction())) {
				sendAcceptAgreementEvent(event);
			} else {
				sendEvent(event);
			}
		}

	}

	/** The device's GDPR hash: the md5 of its id for this app. */
	private static String gdprHash() {
		// A one-element array lets the lambda store the id. The id reaches md5 only if the
		// callback has run before getOpenUDID returns; otherwise udid[0] is still null when it is
		// hashed.
		final String[] udid = new String[1];
		MRGSDevice.getInstance().getOpenUDID(id -> udid[0] = id);
		return MRGS.md5(udid[0]);
	}

	private void sendEvent(@NonNull final Event event) {
		eventSender.sendEvent(event, new Consumer<Boolean>() {
			@Override
			public void accept(Boolean isProcessed) {
				// A processed event leaves storage. Any other result writes it back, so the next
				// resendUnsentEvents tries it again.
				if (isProcessed) {
					storage.remove(event);	
				} else {
					storage.write(event);
				}
			}
		});
	}
}
