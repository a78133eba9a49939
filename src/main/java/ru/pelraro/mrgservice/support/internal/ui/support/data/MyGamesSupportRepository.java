/*
 * Turns support-screen requests into queued network requests. checkSupportVersion enqueues a
 * version request for the project and required version and reports through the given callback.
 * auth builds an auth request from the project id and key, the device id, the theme name, the
 * configured extra parameters and the default locale. It then adds language, branch and
 * advertising id only when each is available, enqueues the request and returns its Disposable.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.requests.AuthRequest;
import ru.pelraro.mrgservice.support.internal.api.requests.SupportVersionRequest;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesSupportRepository implements Repository {
	private static final String TAG = "MyGamesSupportRepository";

	private MRGSDevice device;
	private MyComSupportParams params;

	public MyGamesSupportRepository(@NonNull MRGSDevice device, @NonNull MyComSupportParams params) {
		this.device = device;
		this.params = params;
	}

	@Override
	public void checkSupportVersion(@NonNull String projectId, @NonNull String requiredVersion, @NonNull Callback<Boolean> callback) {
		SupportVersionRequest.newRequest(projectId, requiredVersion).enqueue(callback);
	}

	@Override
	public Disposable auth(
		@NonNull String projectId,
		@NonNull String projectKey,
		@NonNull String deviceId,
		@NonNull MRGSMyComSupport.WidgetTheme theme,
		@Nullable String language,
		@NonNull Callback<Auth> authCallback
	) {
		AuthRequest request = AuthRequest.newRequest(projectId, projectKey);
		request.setDeviceId(deviceId);
		request.setTheme(theme.themeName);
		request.setExtraParams(params.getExtraParam());
		// The locale always comes from the device default, for example "en_US", independent of the
		// language argument.
		request.setLocale(Locale.getDefault().toString());

		// Null or empty language leaves the request without an explicit language.
		if (MRGSStringUtils.isNotEmpty(language)) {
			request.setLanguage(language);
		}

		// A branch is attached only when the global support instance exists.
		MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
		if (null != myComSupport) {
			request.setBranch(myComSupport.getSupportBranch());
		}

		// The advertising id is sent only when the device reports it as set.
		if (device.isAdvertisingIdSet()) {
			request.setIdfa(device.getAdvertisingId());
		}

		return request.enqueue(authCallback);
	}
}
