/*
 * Robolectric tests of the upgrade notice: each test serves a notice with one frequency attribute
 * through UpgradeJob.serve, starts the launcher with Device.start, then checks which buttons the
 * latest dialog offers and what tapping them does. The helpers buttons and tap both read the
 * buttons of ShadowDialog.getLatestDialog() through UpgradeJob.buttons, so they act on the most
 * recently shown dialog.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import device.Device;
import device.jobs.UpgradeJob;

import games.my.qualevo.vitals.VitalsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job "upgrade" and the rules of the upgrade notices. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Runs after every test and points the server back at stubs/server/files, because
     * enforcedNoticeStaysWhenTheServerIsGone switches it to a missing folder.
     */
    @After
    public void defaultFolder() {
        server.ServicesServer.serve(new File("stubs/server/files"));
    }

    /**
     * Collects the button labels in the order UpgradeJob.buttons returns them; the tests compare
     * them as an ordered list, for example ["Upgrade", "Exit"].
     */
    private static List<String> buttons() {
        List<String> out = new ArrayList<>();
        for (Button b : UpgradeJob.buttons(ShadowDialog.getLatestDialog())) {
            out.add(b.getText().toString());
        }
        return out;
    }

    /**
     * Clicks every button whose label equals text: all of them if several match, none if none do.
     */
    private static void tap(String text) {
        for (Button b : UpgradeJob.buttons(ShadowDialog.getLatestDialog())) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
            }
        }
        // Drains the main looper so work the click posted has run before the test asserts on
        // started activities or finishing state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forceNoticeUpgradeOpensTheUpgradeUrlAndExits() throws Exception {
        // With "force" the notice offers Upgrade and Exit but no Play; Upgrade is expected to
        // start a view of the upgrade URL and finish the launcher.
        UpgradeJob.serve("frequency=\"force\"");
        Activity launcher = Device.start();
        assertEquals(List.of("Upgrade", "Exit"), buttons());
        tap("Upgrade");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://mobile.example/zbs", view.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void onceNoticeIsNotShownAgainForTheSameFile() throws Exception {
        UpgradeJob.serve("frequency=\"once\"");
        Activity launcher = Device.start();
        assertEquals(List.of("Upgrade", "Play"), buttons());
        tap("Play");
        // Play leads to VitalsActivity, and the second start is expected to reach VitalsActivity
        // directly for the same served file.
        assertTrue(Device.follow(launcher) instanceof VitalsActivity);
        assertTrue(Device.start() instanceof VitalsActivity);
    }

    @Test
    public void enforcedNoticeStaysWhenTheServerIsGone() throws Exception {
        UpgradeJob.serve("frequency=\"enforce\"");
        Device.start();
        // The first start saw the notice while the server was up; the second start runs against a
        // missing folder and must still show Upgrade and Exit.
        server.ServicesServer.serve(new File("no-such-folder"));
        Activity launcher = Device.start();
        assertEquals(List.of("Upgrade", "Exit"), buttons());
        tap("Exit");
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void wififorceNoticeOnADeviceWithoutWifiLetsThePlayerPlay() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the wifi network info makes the device report no wifi, so "wififorce" is
        // expected to offer Play instead of Exit.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        UpgradeJob.serve("frequency=\"wififorce\"");
        Device.start();
        assertEquals(List.of("Upgrade", "Play"), buttons());
    }

    @Test
    public void nagIsTheFrequencyWhenFrequencyIsMissing() throws Exception {
        // With no frequency attribute the notice shows only Exit and lacks the "Update available"
        // text.
        UpgradeJob.serve("nag=\"maintenance\"");
        Device.start();
        assertEquals(List.of("Exit"), buttons());
        assertFalse(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Update available"));
    }
}
