package games.my.mrgs.internal;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.MrgsJob;
import device.jobs.RecsysJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs "mrgs" and "recsys": the engine's calls through the SDK to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MrgsJobsTest {

    @After
    public void tearDown() {
        MRGServiceImpl.reset();
    }

    @Test
    public void mrgsStartsModulesWithConfigAndSendsMetricsAndTrackerEvents() throws Exception {
        String out = run(new MrgsJob(), "1234", "secret");
        assertTrue(out.contains("[mrgs-server] config POST /api/1234/"));
        assertTrue(out.contains("[mrgs] initialized: true, config: true"));
        assertTrue(out.contains("[mrgs] module started: MRGSUmp 6.37.0:11437"));
        // the UMP module's consent code (-20) and the game's metric, each with the device id
        assertTrue(out.matches("(?s).*\\[mrgs-server] metrics .*\"metricId\":-20.*"));
        assertTrue(out.matches("(?s).*\\[mrgs-server] metrics .*\"metricId\":101.*\"deviceId\".*|(?s).*\\[mrgs-server] metrics .*\"deviceId\".*\"metricId\":101.*"));
        // the tracker event, enriched
        assertTrue(out.matches("(?s).*\\[mrgs-server] level_up POST /tracker/1234/level_up/ \\{} body=\\[\\{[^\\n]*\"level\":2[^\\n]*\"mrgsSDKVersion\":\"6.37.0:11437\".*"));
        // with the device's advertising id
        assertTrue(out.matches("(?s).*\\[mrgs-server] level_up POST [^\\n]*\"idfa\":\"[0-9a-f-]{36}\".*"));
    }

    @Test
    public void recsysSendsTheEventWithItsParams() throws Exception {
        String out = run(new RecsysJob(), "item_bought", "item=sword");
        assertTrue(out.contains("[recsys] server got: {event=item_bought, params={\"item\":\"sword\"}}"));
    }
}
