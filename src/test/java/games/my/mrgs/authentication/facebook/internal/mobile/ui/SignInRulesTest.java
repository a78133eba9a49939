/*
 * Tests the pieces the sign-in jobs rest on, with no network involved: parsing the OAuth redirect,
 * the login, game request and share dialog controllers, user parsing and token expiry. Each
 * controller gets params(), whose receiver appends every result Bundle to results, and a close
 * callback that counts into closed. The tests can therefore check that a dialog reports once and
 * closes once.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.LoginResponse;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules that the Facebook and Amazon jobs rest on: the OAuth redirect, the dialogs' single
 * result, token expiry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInRulesTest {

    /**
     * This redirect prefix starts every callback URL the tests feed to the controllers.
     */
    private static final String CALLBACK = "fbconnect://cct.com.nordanix.zbs";

    private final List<Bundle> results = new ArrayList<>();
    private int closed;

    @Before
    public void setUp() {
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
    }

    private Bundle params() {
        Bundle params = new Bundle();
        params.putString("facebook_app_id", "app");
        // A ResultReceiver with a null handler runs onReceiveResult on the sending thread. results
        // is therefore filled by the time the controller's call returns.
        params.putParcelable("RESULT_RECEIVER_KEY", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        return params;
    }

    @Test
    public void theOAuthRedirectGivesTheTokenOnlyForItsOwnState() {
        // The token's fields come in the fragment after #. %2C decodes to a comma, which gives two
        // scopes.
        String url = CALLBACK + "#access_token=T&expires_in=3600&granted_scopes=public_profile%2Cemail&state=S";
        LoginResponse ok = new LoginResponse(url, "S");
        assertFalse(ok.isError());
        assertEquals("T", ok.getToken().getAccessToken());
        assertEquals(List.of("public_profile", "email"), ok.getToken().getGrantedScope());
        // expires_in of 3600 becomes an absolute time, now plus 3600, with 2 seconds of leeway.
        assertEquals(MRGS.timeUnix() + 3600, ok.getToken().getExpireDate(), 2);

        // The URL's state is S but other is expected, so the response is an error that has neither
        // a token nor an error detail.
        LoginResponse forged = new LoginResponse(url, "other");
        assertTrue(forged.isError());
        assertNull(forged.getToken());
        assertFalse(forged.getError().isPresent());

        // This error comes in the query rather than the fragment. + decodes to a space, and the
        // text is joined as code: description.
        LoginResponse denied = new LoginResponse(CALLBACK + "?error=access_denied&error_description=Permissions+error&state=S#_=_", "S");
        assertTrue(denied.isError());
        assertEquals("access_denied: Permissions error", denied.getError().get().getErrorText());
    }

    @Test
    public void aLoginDialogRebuiltFromItsSavedStateTakesItsRedirect() {
        Bundle params = params();
        // The login controller reads its receiver under a separate key, so the same receiver is
        // put there too.
        params.putParcelable("LOGIN_RESULT_RECEIVER_KEY", params.getParcelable("RESULT_RECEIVER_KEY"));
        LoginController login = new LoginController(() -> closed++, params);
        // This is the state the controller put in its URL; the rebuilt controller must still
        // accept a redirect that carries it.
        String state = Uri.parse(login.getUrl()).getQueryParameter("state");
        Bundle saved = new Bundle();
        login.saveStateToBundle(saved);
        // The controller is rebuilt from the saved bundle alone. client_id=app in its URL shows
        // that the app id survived.
        LoginController rebuilt = new LoginController(() -> closed++, saved);
        assertTrue(rebuilt.getUrl().contains("client_id=app&"));
        rebuilt.shouldOverrideUrlLoading(CALLBACK + "#access_token=T&expires_in=3600&state=" + state);
        LoginResponse response = results.get(0).getParcelable("LOGIN_RESPONSE");
        assertFalse(response.isError());
        assertEquals("T", response.getToken().getAccessToken());
    }

    @Test
    public void aGameRequestDialogReportsOneResult() {
        GameRequestController requests = new GameRequestController(() -> closed++, params());
        // A dialog page is not the callback, so the controller returns false and does not handle
        // it.
        assertFalse(requests.shouldOverrideUrlLoading("https://m.facebook.com/dialog/apprequests?next"));
        // The URL-encoded to[0] and to[1] become the recipient list b, c.
        assertTrue(requests.shouldOverrideUrlLoading(CALLBACK + "?request=1&to%5B0%5D=b&to%5B1%5D=c"));
        // closing the screen after the result reports no cancellation
        requests.dismiss();
        assertEquals(1, results.size());
        assertEquals(List.of("b", "c"), results.get(0).getStringArrayList("RESPONSE_KEY"));
        assertEquals(1, closed);

        // An error_code in the callback is reported as RESPONSE_ERROR, with the decoded
        // error_message as its text.
        new GameRequestController(() -> closed++, params())
                .shouldOverrideUrlLoading(CALLBACK + "?error_code=4201&error_message=User+canceled+the+Dialog+flow");
        assertEquals("User canceled the Dialog flow", results.get(1).<MRGSError>getParcelable("RESPONSE_ERROR").getErrorText());
    }

    @Test
    public void aShareDialogReportsItsSuccessAlone() {
        ShareController share = new ShareController(() -> closed++, params());
        assertTrue(share.shouldOverrideUrlLoading("fbapp://authorize?to%5B0%5D=b"));
        assertEquals(1, results.size());
        assertNull(results.get(0).getParcelable("RESPONSE_ERROR"));
        assertEquals(1, closed);
    }

    @Test
    public void theFacebookUsersBirthdayComesAsDayMonthYear() {
        MRGSMap user = new MRGSMap("id", "100001");
        user.put("birthday", "03/15/1990");
        // A month/day/year birthday becomes day.month.year.
        assertEquals("15.03.1990", FacebookUtils.parseUser(user, false).getBirthDate());
    }

    @Test
    public void tokenExpiry() {
        int now = MRGS.timeUnix();
        // Amazon's stored token: refreshed within 5 minutes of its expiry, logged out at it
        assertFalse(AuthInfoUtils.isAlmostExpired(new MRGSAuthInfo("amazon", "t", "", now + 301)));
        assertTrue(AuthInfoUtils.isAlmostExpired(new MRGSAuthInfo("amazon", "t", "", now + 300)));
        assertFalse(AuthInfoUtils.isExpired(new MRGSAuthInfo("amazon", "t", "", now + 1)));
        assertTrue(AuthInfoUtils.isExpired(new MRGSAuthInfo("amazon", "t", "", now)));
        // At exactly its expiry time the token is expired, but an expiry of 0 counts as not
        // expired.
        assertFalse(AuthInfoUtils.isExpired(new MRGSAuthInfo("amazon", "t", "", 0)));
        // Facebook's token: valid until its date; one given without a lifetime does not expire
        Bundle noLifetime = new Bundle();
        noLifetime.putString("access_token", "T");
        // A token with no expires_in stays valid.
        assertTrue(Token.fromBundle(noLifetime).isValid());
        // A token dated now is already invalid; one dated a second later is valid.
        assertFalse(facebookToken(now).isValid());
        assertTrue(facebookToken(now + 1).isValid());
    }

    /** A token as it comes through the dialog's result (parcelled), with that expiry date. */
    private static Token facebookToken(long expireDate) {
        // The fields are written in the order Token.CREATOR reads them: the access token, the
        // expiry, the granted scopes, then one byte set to 0. setDataPosition(0) rewinds the
        // parcel for reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("T");
        parcel.writeLong(expireDate);
        parcel.writeStringList(List.of());
        parcel.writeByte((byte) 0);
        parcel.setDataPosition(0);
        return Token.CREATOR.createFromParcel(parcel);
    }
}
