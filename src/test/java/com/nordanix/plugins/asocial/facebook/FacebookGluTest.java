/*
 * Exercises the Facebook bridge against the local Graph server returned by FbGluJob.world(), with
 * engine callbacks recorded by a Calls proxy. Setup constructs FacebookGlu with the activity
 * supplier and callbacks, then calls the static init and settles the looper. Teardown clears the
 * current AccessToken and stops the server so no login carries into the next test. logIn waits for
 * the OPENED callback and then polls isLoggedIn until it turns true or five seconds pass.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.nordanix.plugins.asocial.Calls;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.jobs.FbGluJob;
import server.FacebookGraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
    private final Calls calls = new Calls();
    private FacebookGraphServer server;

    @Before
    public void start() throws Exception {
        server = FbGluJob.world();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FacebookGlu(() -> activity, calls.of(FacebookCallbacks.class));
        FacebookGlu.init(FbGluJob.APP_ID);
        Calls.settle();
    }

    @After
    public void stop() {
        AccessToken.setCurrentAccessToken(null);
        server.stop();
    }

    private void logIn() throws InterruptedException {
        FacebookGlu.login();
        assertEquals("onFacebookLoginComplete(OPENED)", calls.await("onFacebookLoginComplete"));
        Calls.until(FacebookGlu::isLoggedIn);
        assertTrue(FacebookGlu.isLoggedIn());
    }

    @Test
    public void cancelledLoginLeavesEverythingLoggedOut() throws Exception {
        // With no device user, login ends in CLOSED_LOGIN_FAILED and the getters return empty
        // strings. A purchase logged while logged out must store nothing on the server.
        server.setDeviceUser(null);
        FacebookGlu.login();
        assertEquals("onFacebookLoginComplete(CLOSED_LOGIN_FAILED)", calls.await("onFacebookLoginComplete"));
        assertFalse(FacebookGlu.isLoggedIn());
        assertEquals("", FacebookGlu.getUserInfo("name"));
        assertEquals("", FacebookGlu.getAppID());
        FacebookGlu.logPurchase(1.99, "USD");
        Calls.settle();
        assertTrue(server.stored.isEmpty());
    }

    @Test
    public void logoutForgetsTokenAndAppId() throws Exception {
        logIn();
        assertEquals(FbGluJob.APP_ID, FacebookGlu.getAppID());
        // Settling after logout lets any queued work finish before the logged-out state and the
        // empty app id are checked.
        FacebookGlu.logout();
        Calls.settle();
        assertFalse(FacebookGlu.isLoggedIn());
        assertEquals("", FacebookGlu.getAppID());
    }

    @Test
    public void gameRequestGoesToEveryToKeyAndFailsForStrangers() throws Exception {
        logIn();
        Map<String, String> info = new HashMap<>();
        info.put("to", "100002");
        info.put("to1", "100003");
        info.put("message", "Send me a life");
        // Both keys starting with "to" name recipients, and both ids must appear in the invited
        // list. The test also expects request to empty the map it was given.
        FacebookGlu.request(false, info);
        assertTrue(info.isEmpty());
        String invited = calls.await("onInvitedFriendList");
        assertTrue(invited, invited.contains("100002") && invited.contains("100003"));
        calls.await("onFacebookRequestComplete");
        // Because the map was emptied, only this "to" is sent. 100009 is not a friend, and the
        // failure text must say so.
        info.put("to", "100009");
        FacebookGlu.request(false, info);
        assertTrue(calls.await("onFacebookRequestFailed").contains("not a friend"));
    }

    @Test
    public void feedThroughTheDialogNeedsNoPublishPermission() throws Exception {
        logIn();
        Map<String, String> feed = new HashMap<>();
        feed.put("caption", "Level up");
        feed.put("link", "https://play.example/zbs");
        // Posting through the dialog (true) must succeed without publish_actions being granted.
        // The stored post carries the caption as its message.
        FacebookGlu.post(feed, true);
        assertTrue(calls.await("onFacebookPostFeedComplete").startsWith("onFacebookPostFeedComplete(100001_"));
        assertFalse(FacebookGlu.hasPermission("publish_actions"));
        assertTrue(server.stored.get(0), server.stored.get(0).contains("message=Level up"));
    }

    @Test
    public void loginAfterAPublishRequestIsReportedAndSharesNothing() throws Exception {
        logIn();
        Map<String, String> feed = new HashMap<>();
        feed.put("link", "https://play.example/zbs");
        // This non-dialog post is the only one the server should ever hold. After logout and a
        // fresh login, stored.size() staying at 1 shows the second login shares nothing.
        FacebookGlu.post(feed, false);
        calls.await("onFacebookPostFeedComplete");
        FacebookGlu.logout();
        calls.list.clear();
        logIn();
        assertEquals(1, server.stored.size());
    }

    @Test
    public void postWithoutDataDoesNotThrow() throws Exception {
        logIn();
        // A null data map must not throw. The short prefix matches both onFacebookPostFeedComplete
        // and onFacebookPostFeedFailed, so either outcome passes.
        FacebookGlu.post(null, true);
        calls.await("onFacebookPostFeed");
    }

    @Test
    public void missingPhotoFailsThePost() throws Exception {
        logIn();
        // A path to a file that does not exist must end in onFacebookPostFeedFailed, with nothing
        // stored on the server.
        FacebookGlu.postPhoto("/no/such/photo.png");
        calls.await("onFacebookPostFeedFailed");
        assertTrue(server.stored.isEmpty());
    }
}
