/*
 * Tests MyGamesSupport with its api field replaced by reflection. The replacement records requests
 * in `sent` instead of contacting a server, and the callbacks write to `heard`. The tests cover
 * coalescing deletion and cancel callbacks, the error codes for a missing user or bad ticket, how
 * the response handlers turn server JSON into a ticket or an error code, buffering of notification
 * clicks, and fallback of the error-dialog texts. User ids are cleared after each test, because
 * both MRGSUsers and the support library keep them across tests.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.internal.MyGamesSupport;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.SupportApiResultListener;
import games.my.mrgs.support.internal.utils.LocalizationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import games.my.support.MGSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that the support job rests on: coalesced deletion callbacks, error codes, answers, clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SupportRulesTest {

    /** The requests that the support sends to the server. */
    private final List<String> sent = new ArrayList<>();
    /**
     * The callback results, in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();
    private MyGamesSupport support;

    @Before
    public void setUp() throws Exception {
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        support = new MyGamesSupport(RuntimeEnvironment.getApplication(), "1234", new MRGSHost(),
                MRGServiceParams.init("1234", "secret"), null);
        // The field is swapped after construction, so every request the support makes lands in
        // `sent`.
        Field api = MyGamesSupport.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(support, new MRGSSupportApi() {
            @Override
            public void deleteProfile(String userId, String openUDID) {
                sent.add("delete " + userId);
            }

            @Override
            public void cancelProfileDeletion(String userId, long ticketId) {
                sent.add("cancel " + ticketId);
            }
        });
    }

    @After
    public void tearDown() {
        MRGSUsers.getInstance().setUserId(null);
        // the support library keeps its user for the process
        MGSupport.getInstance().setUserId(null);
    }

    /**
     * Turns a callback's error into its code, or "ok" for null, so both fit in one string.
     */
    private static String code(MRGSError error) {
        return error == null ? "ok" : String.valueOf(error.getErrorCode());
    }

    @Test
    public void deletionRequestsCoalesceUntilTheAnswerAndCancelsPerTicket() {
        MRGSUsers.getInstance().setUserId("u1");
        // The second request, made while the first is pending, sends again but waits for the same
        // answer. Ticket 9 then reaches both a and b.
        support.requestAccountDeletion((t, e) -> heard.add("a " + t.getId()));
        support.requestAccountDeletion((t, e) -> heard.add("b " + t.getId()));
        support.onRequestAccountDeletion(() -> 9L, null);
        // Made after the answer, this request starts a new round. That round is never answered, so
        // c is never heard.
        support.requestAccountDeletion((t, e) -> heard.add("c " + code(e)));
        // Two cancels for ticket 5 send once and share one answer. Ticket 6 sends on its own and
        // is never answered.
        support.cancelAccountDeletionRequest(5, e -> heard.add("5a " + code(e)));
        support.cancelAccountDeletionRequest(5, e -> heard.add("5b " + code(e)));
        support.cancelAccountDeletionRequest(6, e -> heard.add("6 " + code(e)));
        support.onCancelAccountDeletion(5, new MRGSError(1020, "no"));
        // a second answer for the drained ticket is dropped; a new call sends again
        support.onCancelAccountDeletion(5, null);
        support.cancelAccountDeletionRequest(5, e -> heard.add("5c " + code(e)));
        // Callbacks are delivered on the main looper, so nothing is heard until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("delete u1", "delete u1", "cancel 5", "cancel 6", "cancel 5"), sent);
        assertEquals(Arrays.asList("a 9", "b 9", "5a 1020", "5b 1020"), heard);
    }

    @Test
    public void callsWithoutTheUserOrWithABadTicketGetTheirErrorCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no user set, show, check, delete and cancel all fail with 1010, and check reports a
        // count of -1. Nothing is sent.
        support.show(activity, e -> heard.add("show " + code(e)));
        support.checkTickets((n, e) -> heard.add("check " + n + " " + code(e)));
        support.requestAccountDeletion((t, e) -> heard.add("delete " + code(e)));
        support.cancelAccountDeletionRequest(5, e -> heard.add("cancel " + code(e)));
        // a custom user id is enough for the check, but deletion needs the game's user
        support.setCustomUserId("custom");
        support.checkTickets((n, e) -> heard.add("check " + code(e)));
        support.requestAccountDeletion((t, e) -> heard.add("delete " + code(e)));
        MRGSUsers.getInstance().setUserId("u1");
        // With a user set, ticket ids 0 and -3 are rejected with 1021 before anything is sent.
        support.cancelAccountDeletionRequest(0, e -> heard.add("cancel 0 " + code(e)));
        support.cancelAccountDeletionRequest(-3, e -> heard.add("cancel -3 " + code(e)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("show 1010", "check -1 1010", "delete 1010", "cancel 1010",
                "check ok", "delete 1010", "cancel 0 1021", "cancel -3 1021"), heard);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void serverAnswersBecomeATicketOrAnError() {
        SupportApiResultListener listener = new SupportApiResultListener() {
            @Override
            public void onRequestAccountDeletion(MRGSMyGamesSupportTicket ticket, MRGSError error) {
                heard.add(ticket != null ? "ticket " + ticket.getId() : error.getErrorCode() + " " + error.getErrorText());
            }

            @Override
            public void onCancelAccountDeletion(long ticketId, MRGSError error) {
                heard.add("cancel " + ticketId + " " + code(error));
            }
        };
        DeleteProfileHandler delete = new DeleteProfileHandler(listener);
        String action = "{\"action\":\"support_deleteProfile\"";
        // A response holding ticket id 7 gives that ticket.
        delete.uploadFinished(action + ",\"response\":{\"ticket\":{\"id\":7}}}", null);
        // An error key, even an empty one, wins over the ticket and gives 1020 "Unknown error.".
        delete.uploadFinished(action + ",\"response\":{\"error\":\"\",\"ticket\":{\"id\":7}}}", null);
        // A ticket without an id fails to parse, and the JSON exception text is passed on.
        delete.uploadFinished(action + ",\"response\":{\"ticket\":{\"status\":\"new\"}}}", null);
        // A response without a ticket gives "response is empty", and a missing response gives
        // "response is null".
        delete.uploadFinished(action + ",\"response\":{\"status\":\"new\"}}", null);
        delete.uploadFinished(action + "}", null);
        // An answer without the action field produces no callback at all.
        delete.uploadFinished("{\"response\":{\"ticket\":{\"id\":7}}}", null);
        // A failed upload becomes 1022 "Request error.".
        delete.uploadFailed(null, "HTTP 500", null);

        CancelProfileDeletionHandler cancel = new CancelProfileDeletionHandler(listener);
        // The cancel handler reads the ticket id from the request's params, POST, ticketId, which
        // is 5 here.
        MRGSMap request = new MRGSMap("params", new MRGSMap("POST", new MRGSMap("ticketId", 5L)));
        // A ticket gives success, an error key 1020, status not_found 1023, and a failed upload
        // 1022.
        cancel.uploadFinished("{\"response\":{\"ticket\":{\"id\":5}}}", request);
        cancel.uploadFinished("{\"response\":{\"error\":\"busy\"}}", request);
        cancel.uploadFinished("{\"response\":{\"status\":\"not_found\"}}", request);
        cancel.uploadFailed(request, "HTTP 500", request);
        assertEquals(Arrays.asList("ticket 7", "1020 Unknown error.", "1020 Could not parse json: org.json.JSONException: No value for id",
                "1020 response is empty", "1020 response is null", "1022 Request error.",
                "cancel 5 ok", "cancel 5 1020", "cancel 5 1023", "cancel 5 1022"), heard);
    }

    @Test
    public void notificationClicksWaitForTheListenerWhichGetsTheLatestPage() {
        // Clicks before a listener exists are held, and only the latest survives. The listener
        // gets the page path with the "/#" prefix removed, and later clicks go straight to it.
        support.clickOnNotification(new MRGSMap("url", "/#/tickets/1"));
        support.clickOnNotification(new MRGSMap("url", "/#/tickets/2"));
        support.setSupportNotificationListener(page -> heard.add(page.getPath()));
        support.clickOnNotification(new MRGSMap("url", "/faq"));
        assertEquals(Arrays.asList("/tickets/2", "/faq"), heard);
    }

    @Test
    public void errorDialogTextsFallBackToTheBundledOnes() {
        MRGSMyGamesSupportLocalization localization = new MRGSMyGamesSupportLocalization();
        // The given title is used, while the empty message falls back to the bundled text. With no
        // localization at all, the button falls back to the bundled "OK".
        localization.setErrorDialogParams("Oops", "", null);
        assertEquals("Oops", LocalizationUtils.getErrorDialogTitle(RuntimeEnvironment.getApplication(), localization));
        assertEquals("Failed to load the support page. Please try again later.",
                LocalizationUtils.getErrorDialogMessage(RuntimeEnvironment.getApplication(), localization));
        assertEquals("OK", LocalizationUtils.getErrorDialogButton(RuntimeEnvironment.getApplication(), null));
    }
}
