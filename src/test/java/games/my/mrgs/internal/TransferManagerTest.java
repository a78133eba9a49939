/*
 * Tests how MRGSTransferManager routes server answers and failures to registered delegates, using
 * a local MrgsServer fed by JSON files in a temporary folder. Each test registers recording
 * delegates and queues requests. It then pumps the main looper until enough calls are recorded and
 * checks their order and text, along with what the server received. tearDown resets the service
 * and closes the server so neither carries over to the next test.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.MrgsServer;

/** The transfer manager: which delegate gets an answer, what it gets, and failures. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransferManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start; the failure test replaces it with a new server on the same port.
     */
    private MrgsServer server;
    /**
     * One line per delegate call, in arrival order: delegate name, outcome, action, tag, then the
     * answer or error.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
        if (server != null) {
            server.close();
        }
    }

    /**
     * Writes the file named after the action into the server's folder; an action without a file is
     * answered with HTTP 404.
     */
    private void answer(String action, String json) throws Exception {
        Files.write(new File(folder.getRoot(), action + ".json").toPath(), json.getBytes());
    }

    private MRGSTransferManager.MRGSTransferManagerDelegate recorder(String name) {
        return new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap data) {
                // On success the action and tag are both read from the request data passed back.
                calls.add(name + " finished " + data.getFromPath("params", "GET", "action")
                        + " " + data.getFromPath("SENDING_PARAMS", "tag") + " " + answer);
            }

            @Override
            public void uploadFailed(MRGSMap data, String error, MRGSMap sendingParams) {
                // On failure the tag is read from sendingParams rather than from data.
                calls.add(name + " failed " + data.getFromPath("params", "GET", "action") + " "
                        + sendingParams.getFromPath("SENDING_PARAMS", "tag") + " " + error);
            }
        };
    }

    /**
     * Port 0 picks any free port. The property points the SDK at this server, and app id "7" makes
     * requests go to /api/7/.
     */
    private void start(int port) throws Exception {
        server = new MrgsServer(folder.getRoot(), port).quiet();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("7", "s"));
    }

    /**
     * The action goes in GET and the form field k=v in POST; SENDING_PARAMS holds the action as a
     * tag plus the persistent flag.
     */
    private static MRGSMap request(String action, boolean persistent) {
        return new MRGSMap("GET", new MRGSMap("action", action))
                .addObject("POST", new MRGSMap("k", "v"))
                .addObject("SENDING_PARAMS", new MRGSMap("tag", action).addObject("persistent", persistent));
    }

    /**
     * Waits at most ten seconds, idling the main looper so callbacks posted there run. On timeout
     * it returns quietly and the assertions that follow fail instead.
     */
    private void awaitCalls(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void answersGoToTheDelegateOfTheirActionElseOfTheRequests() throws Exception {
        // This answer names another action, so its delegate "remote" gets it rather than "local",
        // the request's own; "plain" names no action and goes to the request's delegate.
        answer("deleteProfile", "{\"action\":\"support_deleteProfile\",\"response\":{}}");
        answer("plain", "{\"response\":{}}");
        MRGServiceImpl core = MRGServiceImpl.getInstance();
        core.registerTransferManagerDelegate("support_deleteProfile", recorder("remote"));
        core.registerTransferManagerDelegate("deleteProfile", recorder("local"));
        core.registerTransferManagerDelegate("plain", recorder("plain"));
        // queued before the start: sent once it starts
        MRGSTransferManager.addToSendingBuffer(request("deleteProfile", false));
        start(0);
        MRGSTransferManager.addToSendingBuffer(request("plain", false));
        awaitCalls(2);
        assertEquals("remote finished deleteProfile deleteProfile {\"action\":\"support_deleteProfile\",\"response\":{}}", calls.get(0));
        assertEquals("plain finished plain plain {\"response\":{}}", calls.get(1));
        // The server must have received the deleteProfile request at the app's path with its POST
        // fields form-encoded.
        MrgsServer.Request sent = server.requests("deleteProfile").get(0);
        assertEquals("/api/7/", sent.path);
        assertEquals("v", MrgsServer.form(sent.body).get("k"));
    }

    @Test
    public void failuresGoToTheDelegateAndPersistentRequestsAreSentAgain() throws Exception {
        start(0);
        // The port is kept so a later server can take the same address and receive the persistent
        // request.
        int port = server.port();
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("missing", recorder("m"));
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("kept", recorder("k"));
        MRGSTransferManager.addToSendingBuffer(request("missing", false));
        awaitCalls(1);
        assertTrue(calls.get(0), calls.get(0).startsWith("m failed missing missing HTTP 404"));

        // With the server gone, the persistent request fails with a network error but stays
        // queued.
        server.close();
        MRGSTransferManager.addToSendingBuffer(request("kept", true));
        awaitCalls(2);
        assertTrue(calls.get(1), calls.get(1).startsWith("k failed kept kept network error"));

        answer("kept", "{\"action\":\"kept\"}");
        answer("missing", "{\"action\":\"missing\"}");
        // Queuing another request makes the queue send again. Four calls means "missing" now
        // succeeded and "kept" was resent, and the new server saw "kept" exactly once.
        server = new MrgsServer(folder.getRoot(), port).quiet();
        MRGSTransferManager.addToSendingBuffer(request("missing", false));
        awaitCalls(4);
        assertEquals(1, server.requests("kept").size());
        assertTrue(calls.contains("k finished kept kept {\"action\":\"kept\"}"));
    }

    @Test
    public void modulesStartWithoutConfigWhenTheServerHasNone() throws Exception {
        start(0);
        // No config file is written, so the config request fails; the loop waits up to ten seconds
        // for the modules to start anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!MRGServiceImpl.getInstance().areModulesStarted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, server.requests("config").size());
        assertTrue(MRGServiceImpl.getInstance().getStartedModules().stream().anyMatch(m -> m.getName().equals("MRGSUmp")));
    }
}
