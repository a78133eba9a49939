/*
 * Part of the device stand-in. Job "upgrade FREQUENCY" (once, info, maintenance, force, enforce,
 * wififorce, always): the properties/upgrade server stand-in serves an upgrade XML that marks this
 * version (versionCode 1) with the frequency; the launcher is started once per button of its dialog
 * and the button is tapped, then once more with the XML unchanged.
 */
package device.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import device.Device;
import device.Job;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

public class UpgradeJob implements Job {
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE};

    @Override
    public void run(Activity game, String[] args) throws Exception {
        File xml = serve("frequency=\"" + args[0] + "\"");
        long changed = System.currentTimeMillis();
        int count = 1;
        for (int i = 0; i < count; i++) {
            xml.setLastModified(changed += 10000);
            System.out.println("[device] upgrade XML with frequency " + args[0] + " is served; launching");
            Activity launcher = Device.start();
            List<Button> buttons = buttons(ShadowDialog.getLatestDialog());
            count = buttons.size();
            if (i < count) {
                System.out.println("[device] tap \"" + buttons.get(i).getText() + "\"");
                buttons.get(i).performClick();
                Device.follow(launcher);
            }
        }
        System.out.println("[device] launching again, upgrade XML unchanged");
        Device.start();
    }

    /** Serves an upgrade XML whose one obsolete entry marks this version, with the given attributes. */
    public static File serve(String attributes) throws Exception {
        File dir = Files.createTempDirectory("services").toFile();
        File xml = new File(dir, "ForcedUpgrade/com.nordanix.zbs-google/upgrade.xml");
        xml.getParentFile().mkdirs();
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<upgrade>\n"
                + "    <obsolete versionCode=\"1\" " + attributes + " upgradeURL=\"http://mobile.example/zbs\" />\n"
                + "</upgrade>\n");
        server.ServicesServer.serve(dir);
        return xml;
    }

    /** The visible buttons of the dialog when it shows. */
    public static List<Button> buttons(Dialog dialog) {
        List<Button> out = new ArrayList<>();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : BUTTONS) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == android.view.View.VISIBLE) {
                    out.add(b);
                }
            }
        }
        return out;
    }
}
