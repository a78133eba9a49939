/*
 * Job "fb-glu SUB ARGS": the engine's part for the Facebook plugin (FacebookGlu), against the
 * Graph API stand-in (server.FacebookGraphServer) holding three people: Ann (signed in on this
 * device), her friends Ben (uses the app) and Cid (does not). Every sub-job first constructs the
 * plugin and runs init; all but init and login log in first.
 *   init [APP_ID] | login | logout | post MESSAGE LINK [dialog] | permission NAME | userinfo |
 *   friends | request MESSAGE [RECIPIENT...] | invite APP_LINK PREVIEW_URL |
 *   purchase PRICE CURRENCY | photo [PATH]
 */
package device.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;

import device.Device;
import device.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import server.FacebookGraphServer;

public class FbGluJob implements Job {
    public static final String APP_ID = "1234567890";

    /** The people of the job's Graph API stand-in. */
    public static FacebookGraphServer world() throws Exception {
        return FacebookGraphServer.start().addUser("100001", "Ann Example").addUser("100002", "Ben Example")
                .addUser("100003", "Cid Example").befriend("100001", "100002").befriend("100001", "100003")
                .addAppUser(APP_ID, "100002").setDeviceUser("100001");
    }

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String sub = args.length > 0 ? args[0] : "login";
        FacebookGraphServer server = world();
        try {
            new FacebookGlu(SocialEngine.environment(game), SocialEngine.callbacks(FacebookCallbacks.class));
            FacebookGlu.init(sub.equals("init") && args.length > 1 ? args[1] : APP_ID);
            Device.settle(3000);
            SocialEngine.returned("FacebookGlu.isLoggedIn()", FacebookGlu.isLoggedIn());
            if (sub.equals("init")) {
                return;
            }
            FacebookGlu.login();
            Device.settle(3000);
            SocialEngine.returned("FacebookGlu.isLoggedIn()", FacebookGlu.isLoggedIn());
            SocialEngine.returned("FacebookGlu.getAppID()", FacebookGlu.getAppID());
            switch (sub) {
                case "login":
                    break;
                case "logout":
                    FacebookGlu.logout();
                    Device.settle(2000);
                    SocialEngine.returned("FacebookGlu.isLoggedIn()", FacebookGlu.isLoggedIn());
                    break;
                case "post": {
                    Map<String, String> feed = new HashMap<>();
                    feed.put("caption", arg(args, 1, "Playing ZBS"));
                    feed.put("link", arg(args, 2, "https://play.example/zbs"));
                    FacebookGlu.post(feed, args.length > 3 && args[3].equals("dialog"));
                    Device.settle(3000);
                    SocialEngine.returned("FacebookGlu.hasPermission(publish_actions)", FacebookGlu.hasPermission("publish_actions"));
                    break;
                }
                case "permission":
                    FacebookGlu.requestPermission(arg(args, 1, "user_birthday"));
                    Device.settle(3000);
                    SocialEngine.returned("FacebookGlu.hasPermission(" + arg(args, 1, "user_birthday") + ")", FacebookGlu.hasPermission(arg(args, 1, "user_birthday")));
                    break;
                case "userinfo":
                    for (String key : new String[] {"id", "name", "token_for_business"}) {
                        SocialEngine.returned("FacebookGlu.getUserInfo(" + key + ")", FacebookGlu.getUserInfo(key));
                    }
                    break;
                case "friends":
                    FacebookGlu.getFriends();
                    Device.settle(3000);
                    break;
                case "request": {
                    Map<String, String> info = new HashMap<>();
                    info.put("message", arg(args, 1, "Send me a life"));
                    info.put("action_type", "askfor");
                    info.put("object_id", "life");
                    for (int i = 2; i < args.length; i++) {
                        // the first recipient under "to", which makes the plugin read every "to*" key
                        info.put(i == 2 ? "to" : "to" + (i - 2), args[i]);
                    }
                    if (args.length <= 2) {
                        info.put("filters", "app_users");
                    }
                    FacebookGlu.request(false, info);
                    Device.settle(3000);
                    break;
                }
                case "invite":
                    FacebookGlu.sendInvite(arg(args, 1, "https://play.example/zbs/applink"), arg(args, 2, "https://play.example/zbs/preview.png"));
                    Device.settle(3000);
                    break;
                case "purchase":
                    FacebookGlu.logPurchase(Double.parseDouble(arg(args, 1, "4.99")), arg(args, 2, "USD"));
                    Device.settle(3000);
                    break;
                case "photo": {
                    String path = args.length > 1 ? args[1] : picture(game).getPath();
                    FacebookGlu.postPhoto(path);
                    Device.settle(3000);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown sub-job " + sub);
            }
            for (String stored : server.stored) {
                System.out.println("[graph] stored: " + stored);
            }
        } finally {
            server.stop();
        }
    }

    static String arg(String[] args, int index, String otherwise) {
        return args.length > index ? args[index] : otherwise;
    }

    /** A small picture the game made (a screenshot stand-in): one solid square. */
    static File picture(Activity game) throws Exception {
        File file = new File(game.getCacheDir(), "screenshot.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
