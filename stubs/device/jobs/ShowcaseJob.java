/*
 * Job "showcase [CAMPAIGNS_FILE]": the engine's part of the showcase. Starts the SDK (app id 1234)
 * on the server stand-in, which answers the showcase's content request from the campaigns file
 * (default stubs/server/mrgs/iuas_check_campaign.json) and serves the images and videos of the
 * folder's files/. The game runs in landscape. Prints the new-content count and the cached files;
 * then opens the showcase over the game: its banners in list and grid modes, the header, the
 * dialog (an empty slider or a failed request); scrolls (show events), clicks a banner (store
 * link, click event), closes it, opens it again and goes back; then puts the game to the back,
 * which sends the metrics. Prints what the server got.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import device.Device;
import device.Job;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import server.MrgsServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShowcaseJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        File campaigns = args.length > 0 ? new File(args[0]) : new File(MrgsServer.dir(), "iuas_check_campaign.json");
        RuntimeEnvironment.setQualifiers("+land");
        MrgsServer server = MrgsServer.start().answer("iuas_check_campaign", campaigns);
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            MRGService.service(game, MRGServiceParams.init("1234", "app-secret"));
            MRGSShowcase showcase = MRGSShowcase.getInstance();
            showcase.setNewContentListener(count -> System.out.println("[showcase] new content: " + count));
            showcase.setShowListener(() -> System.out.println("[showcase] show finished"));
            MrgsJob.await(() -> !server.requests("iuas_check_campaign").isEmpty());
            if (campaigns.isFile()) {
                MrgsJob.await(showcase::canShowContent);
            } else {
                Device.settle(1000);
            }
            System.out.println("[showcase] can show content: " + showcase.canShowContent());
            System.out.println("[showcase] cached files: " + files(AdsUtils.getCacheDir(game)));
            // what the module does on each first start of the app: the content is younger than 6 h
            ((MRGSShowcaseImpl) showcase).loadContent(false);
            Device.settle(500);
            System.out.println("[showcase] content requests after loading again: " + server.requests("iuas_check_campaign").size());

            System.out.println("[showcase] showContent");
            showcase.showContent();
            Activity screen = Device.follow(game);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                }
                System.out.println("[showcase] dialog button: " + button.getText());
                button.performClick();
                end(game, screen);
            } else if (screen instanceof AppCompatActivity) {
                interact(game, screen);
                System.out.println("[showcase] showContent again, then back");
                showcase.showContent();
                Activity again = Device.follow(game);
                System.out.println("[showcase] back");
                ((AppCompatActivity) again).getOnBackPressedDispatcher().onBackPressed();
                end(game, again);
            }
            System.out.println("[showcase] the game goes to the back");
            int sent = server.requests("metrics").size();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
            MrgsJob.await(() -> server.requests("metrics").size() > sent);
            for (String action : new String[]{"iuas_show_roller", "iuas_complete_campaign", "iuas_click_campaign"}) {
                for (MrgsServer.Request r : server.requests(action)) {
                    System.out.println("[showcase] server got: " + action + " " + MrgsServer.form(r.body));
                }
            }
            List<String> metrics = new ArrayList<>();
            for (MrgsServer.Request r : server.requests("metrics")) {
                Matcher m = Pattern.compile("\"metricId\":(-?\\d+).*?\"objectId\":(-?\\d+)").matcher(r.body);
                while (m.find()) {
                    metrics.add(m.group(1) + " (" + m.group(2) + ")");
                }
            }
            System.out.println("[showcase] server got: metrics " + metrics);
        } finally {
            server.close();
        }
    }

    private static void interact(Activity game, Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        settle(list);
        printBanners(screen, list);
        System.out.println("[showcase] scroll to the last banner");
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(list);
        printBanners(screen, list);
        System.out.println("[showcase] toggle mode");
        screen.findViewById(R.id.toggle_mode_button).performClick();
        settle(list);
        printBanners(screen, list);
        System.out.println("[showcase] toggle mode");
        screen.findViewById(R.id.toggle_mode_button).performClick();
        list.scrollToPosition(0);
        settle(list);
        printBanners(screen, list);
        System.out.println("[showcase] click banner 0");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.settle(500);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("[showcase] store link opened: " + (link != null ? link.getAction() + " " + link.getData() : null));
        System.out.println("[showcase] close");
        screen.findViewById(R.id.close_button).performClick();
        end(game, screen);
    }

    /**
     * The screen finished: it goes through pause, stop and destroy, and the game comes back, as
     * Android would take them.
     */
    private static void end(Activity game, Activity screen) throws InterruptedException {
        Device.settle(300);
        System.out.println("[showcase] screen finishing: " + screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        Device.settle(300);
    }

    /** Lets animations, downloads and decoding run for a while. */
    private static void settle(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        Device.settle(1000);
    }

    private static void printBanners(Activity screen, RecyclerView list) {
        Device.print(screen);
        View custom = screen.findViewById(R.id.logo_image_custom);
        System.out.println("[showcase] header: " + (custom.getVisibility() == View.VISIBLE ? "custom logo" : "default logo and title")
                + "; mode: " + list.getLayoutManager().getClass().getSimpleName());
        List<String> banners = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
            Drawable d = ((ImageView) child.findViewById(R.id.banner)).getDrawable();
            String image = d == null || d.getIntrinsicWidth() < 0 ? "placeholder" : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
            banners.add("#" + holder.getBindingAdapterPosition() + " " + holder.getClass().getSimpleName() + " " + image
                    + " at " + child.getLeft() + "," + child.getTop() + " " + child.getWidth() + "x" + child.getHeight());
        }
        System.out.println("[showcase] banners (" + list.getAdapter().getItemCount() + "): " + banners);
    }

    private static TreeSet<String> files(File dir) {
        TreeSet<String> out = new TreeSet<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    for (String s : files(f)) {
                        out.add(f.getName() + "/" + s);
                    }
                } else {
                    out.add(f.getName());
                }
            }
        }
        return out;
    }
}
