/*
 * Job "support [widget|error|tickets|deletion...]" (all four by default): the engine's part of the
 * MyGames support. Starts the SDK (game user "game-user-7") on a copy of the SDK server's answers
 * whose config turns the support's notification channel on, with the support server stand-in,
 * and logs the player in to MyGames. Then:
 * - widget: the widget opened in each of the four show forms (the default page; the page of a
 *   ticket with an auth code, full screen; each with and without the callback), the page that
 *   the widget's web view shows with the user's credentials, the callback, and back;
 * - error: a page the server does not have: the error dialog over the game, the callback's error,
 *   and the metric -18 that the server gets when the game goes to the back;
 * - tickets: a support agent answers; the unread-ticket check sees it; the support's message (the
 *   ticket's page "url") comes through the push service stand-in and is shown; the device clicks it
 *   (as in the push job) before a listener is set; the notifications module hands the click to the
 *   support, whose listener, once set, opens the widget on its page; the check after;
 * - deletion: account deletion requested twice at once (one request, both hear the ticket), then
 *   cancelled; then the server answers the request with an error and the cancel without the
 *   ticket.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import device.Device;
import device.WebEngine;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import push.PushService;
import server.MrgsServer;
import server.SupportServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SupportJob implements device.Job {
    static final String USER = "game-user-7";

    private Activity game;
    private File answers;
    private MyGamesSession session;
    private SupportServer support;

    @Override
    public void run(Activity game, String[] args) throws Exception {
        this.game = game;
        answers = Files.createTempDirectory("support-answers").toFile();
        for (File f : MrgsServer.dir().listFiles()) {
            Files.copy(f.toPath(), new File(answers, f.getName()).toPath());
        }
        write("config.json", read("config.json").replace("\"supportCentrifuge\":false", "\"supportCentrifuge\":true"));
        try (SupportServer support = new SupportServer()) {
            this.support = support;
            System.setProperty("zbs.support.url", support.url());
            MRGSUsers.getInstance().setUserId(USER);
            try (MyGamesSession session = new MyGamesSession(game, answers)) {
                this.session = session;
                logIn();
                for (String sub : args.length > 0 ? Arrays.asList(args) : Arrays.asList("widget", "error", "tickets", "deletion")) {
                    System.out.println("[support] --- " + sub);
                    switch (sub) {
                        case "widget": widget(); break;
                        case "error": error(); break;
                        case "tickets": tickets(); break;
                        case "deletion": deletion(); break;
                        default: throw new IllegalArgumentException("no sub-job " + sub);
                    }
                }
            } finally {
                MRGSUsers.getInstance().setUserId(null);
            }
        }
    }

    private void logIn() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSMyGames.getInstance().login(game, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        Activity login = Device.follow(game);
        MyGamesSession.onLoginPage(login, "player@example.com");
        MyGamesSession.await(() -> result.get() != null);
        end(login);
        System.out.println("[support] MyGames login: " + result.get());
    }

    private void widget() throws Exception {
        long ticket = support.answer(USER, "Lost sword", "We returned the sword to your inventory.");
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(MRGSMyGamesSupportWidgetPage.makeCustomPath("/tickets/" + ticket));
        config.setAuthCode("code-42");
        config.setFullscreen(true);
        List<String> heard = new ArrayList<>();

        System.out.println("[support] show(activity)");
        MRGSMyGamesSupport.getInstance().show(game);
        openWidget();
        System.out.println("[support] show(activity, config) " + config);
        MRGSMyGamesSupport.getInstance().show(game, config);
        openWidget();
        System.out.println("[support] show(activity, callback)");
        MRGSMyGamesSupport.getInstance().show(game, error -> heard.add("callback: " + error));
        openWidget();
        System.out.println("[support] " + heard);
        System.out.println("[support] show(activity, config, callback) " + config);
        MRGSMyGamesSupport.getInstance().show(game, config, error -> heard.add("callback: " + error));
        openWidget();
        System.out.println("[support] " + heard);
    }

    private void error() throws Exception {
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(MRGSMyGamesSupportWidgetPage.makeCustomPath("/no-such-page"));
        AtomicReference<MRGSError> heard = new AtomicReference<>();
        System.out.println("[support] show(activity, config, callback) " + config);
        MRGSMyGamesSupport.getInstance().show(game, config, heard::set);
        openWidget();
        System.out.println("[support] callback: " + heard.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("[support] the user taps " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(300);
        System.out.println("[support] dialog showing: " + dialog.isShowing() + "; the game goes to the back");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
        MyGamesSession.await(() -> session.mrgs.requests("metrics").stream().anyMatch(r -> r.body.contains("-18")));
        System.out.println("[support] metric -18 sent: " + session.mrgs.requests("metrics").stream().anyMatch(r -> r.body.contains("\"metricId\":-18")));
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
    }

    private void tickets() throws Exception {
        System.out.println("[support] unread tickets: " + unreadTickets(0));
        long ticket = support.answer(USER, "Missing gems", "The 500 gems are in your account now.");
        System.out.println("[support] a support agent answers in ticket " + ticket + "; unread tickets: " + unreadTickets(1));
        List<MRGSMyGamesSupportWidgetPage> pages = new ArrayList<>();
        Map<String, String> push = new LinkedHashMap<>();
        push.put("id", String.valueOf(ticket));
        push.put("title", "Support");
        push.put("message", "You have an answer in ticket " + ticket);
        push.put("url", "/#/tickets/" + ticket);
        System.out.println("[device] the user allows notifications");
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        PushService.send(PushService.GOOGLE, push);
        Device.settle(300);
        Notification shown = NotifyJob.printShown(game, (int) ticket);
        System.out.println("[support] the notification is clicked before a listener is set");
        NotifyJob.click(game, shown);
        System.out.println("[support] the game sets the notification listener");
        MRGSMyGamesSupport.getInstance().setSupportNotificationListener(page -> {
            System.out.println("[support] listener: show the page " + page.getPath());
            pages.add(page);
        });
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(pages.get(0));
        MRGSMyGamesSupport.getInstance().show(game, config);
        openWidget();
        System.out.println("[support] unread tickets: " + unreadTickets(0));
    }

    private void deletion() throws Exception {
        List<String> heard = new ArrayList<>();
        AtomicReference<MRGSMyGamesSupportTicket> ticket = new AtomicReference<>();
        System.out.println("[support] requestAccountDeletion, twice");
        for (int i = 1; i <= 2; i++) {
            int caller = i;
            MRGSMyGamesSupport.getInstance().requestAccountDeletion((t, error) -> {
                heard.add("caller " + caller + ": " + t + ", " + error);
                ticket.set(t);
            });
        }
        MyGamesSession.await(() -> heard.size() == 2);
        System.out.println("[support] " + heard + "; requests sent: " + session.mrgs.requests("support_deleteProfile").size());
        heard.clear();
        System.out.println("[support] cancelAccountDeletionRequest(" + ticket.get().getId() + ")");
        MRGSMyGamesSupport.getInstance().cancelAccountDeletionRequest(ticket.get().getId(), error -> heard.add("cancel: " + error));
        MyGamesSession.await(() -> heard.size() == 1);
        System.out.println("[support] " + heard);
        heard.clear();

        write("support_deleteProfile.json", "{\"action\":\"support_deleteProfile\",\"response\":{\"error\":\"A deletion request is being processed already.\"}}");
        write("support_cancelProfileDeletion.json", "{\"action\":\"support_cancelProfileDeletion\",\"response\":{\"status\":\"not_found\"}}");
        System.out.println("[support] the server now answers with errors; requestAccountDeletion, cancelAccountDeletionRequest(77)");
        MRGSMyGamesSupport.getInstance().requestAccountDeletion((t, error) -> heard.add("request: " + t + ", " + error));
        MRGSMyGamesSupport.getInstance().cancelAccountDeletionRequest(77, error -> heard.add("cancel: " + error));
        MyGamesSession.await(() -> heard.size() == 2);
        System.out.println("[support] " + heard);
    }

    /** The screen started (the widget), its page loaded by the web view, then the user goes back. */
    private void openWidget() throws Exception {
        Activity widget = Device.follow(game);
        if (widget == game) {
            return;
        }
        WebView webView = (WebView) ((ViewGroup) widget.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("[support] widget " + shadowOf(webView).getLastLoadedUrl().replaceAll("credentials=[^&]*", "credentials=..."));
        String page = WebEngine.load(webView);
        Device.settle(300);
        if (page != null) {
            System.out.println("[support] page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            System.out.println("[support] back");
            widget.onBackPressed();
        }
        end(widget);
        Device.print(game);
    }

    /** The system ends a closed screen. */
    private static void end(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    /** The unread-ticket check, asked again (for up to 5 s) until it gives the count awaited. */
    private static int unreadTickets(int awaited) throws Exception {
        AtomicReference<Integer> count = new AtomicReference<>();
        long end = System.currentTimeMillis() + 5000;
        do {
            count.set(null);
            MRGSMyGamesSupport.getInstance().checkTickets((n, error) -> count.set(n));
            MyGamesSession.await(() -> count.get() != null, 1000);
            Device.settle(200);
        } while (count.get() != awaited && System.currentTimeMillis() < end);
        return count.get();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(answers, name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(answers, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
