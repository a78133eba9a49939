/*
 * Tests the ANR watchdog. ANRs saved by Dumper are replayed to the Crashlytics log once when the
 * watchdog starts. causeAnr blocks the main thread and is reported. Saved ANRs keep their thread
 * stacks. With a custom handler, warnings and reports come only while the app is active. The main
 * looper does not run on its own in these tests, so runMain idles it repeatedly. The watchdog runs
 * on its own thread and sees the main thread as blocked during plain sleeps. The watchdog is
 * disabled after each test.
 */
package games.my.qualevo.vitals.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnrTest {

    /** Lets the main thread run its queue for a while. */
    private static void runMain(long ms) throws InterruptedException {
        // Idles the main looper every 5 ms until the time is up, so tasks posted by the watchdog
        // get run in between.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<Throwable> crashlytics() {
        // The throwables logged under the FirebaseCrashlytics tag are what the watchdog reported.
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(l -> l.throwable).collect(Collectors.toList());
    }

    @After
    public void stop() {
        Controller.disableWatchDog();
    }

    @Test
    public void causedAnrGoesToCrashlyticsAndSavedOnesAreReplayedOnce() throws Exception {
        Controller.setContext(RuntimeEnvironment.getApplication());
        // An ANR saved before the watchdog starts is reported as soon as it is enabled, so it is
        // the first entry.
        Dumper.saveAnr(ANRError.New(5000, "UnityMain"), RuntimeEnvironment.getApplication());
        Controller.startActivityLifecycleListener();
        Controller.enableWatchDog();
        assertEquals("Application Not Responding for at least 5000 ms", crashlytics().get(0).getMessage());
        runMain(200);
        // The blocking task runs during the next runMain, and the watchdog reports it as the
        // second entry.
        assertEquals(9500L, Controller.causeAnr());
        runMain(200);
        List<Throwable> recorded = crashlytics();
        assertEquals(2, recorded.size());
        ANRError anr = (ANRError) recorded.get(1);
        assertTrue(anr.duration >= 4500 && anr.duration < 9500);
        // the main thread's stack, blocked in the task that causeAnr posted
        assertTrue(anr.getStackTrace()[1].getMethodName().contains("causeAnr"));
        // Replayed ANRs are deleted, so a later start does not report them again.
        assertTrue(Dumper.loadAnrs(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void savedAnrKeepsTheStacksOfItsThreads() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Saved with the current stack as the stack of thread "UnityMain". Loading rebuilds that
        // thread as the cause, with a stack of the same length.
        Dumper.saveAnr(new ANRError("ANR", 5000, stack, new SerializedStackTrace("UnityMain", stack, null)),
                RuntimeEnvironment.getApplication());
        Throwable thread = Dumper.loadAnrs(RuntimeEnvironment.getApplication()).get(0).getCause();
        assertEquals(stack.length, thread.getStackTrace().length);
    }

    @Test
    public void warnsAtWarnDeltaReportsAtTimeoutOnlyWhileActive() throws Exception {
        List<Long> anrs = new CopyOnWriteArrayList<>();
        AtomicInteger warnings = new AtomicInteger();
        // The handler records each ANR duration and counts warnings. Returning true means the ANR
        // was handled.
        Controller.enableWatchDog(false, 1500, 400, 20, new IANRHandler() {
            @Override
            public boolean OnANR(long duration) {
                anrs.add(duration);
                return true;
            }

            @Override
            public void OnWarnANR() {
                warnings.incrementAndGet();
            }
        });
        // While the app is inactive, a main thread blocked for 1300 ms draws no warning.
        AppLifecycleListener.instance().setApplicationActive(false);
        runMain(100);
        Thread.sleep(1300);
        assertEquals(0, warnings.get());
        AppLifecycleListener.instance().setApplicationActive(true);
        runMain(100);
        // Once the app is active, 800 ms blocked gives one warning but no ANR yet. A further 2100
        // ms gives a second warning and one ANR lasting between 1500 and 2100 ms.
        Thread.sleep(800);
        assertEquals(1, warnings.get());
        assertTrue(anrs.isEmpty());
        runMain(100);
        Thread.sleep(2100);
        assertEquals(2, warnings.get());
        assertEquals(1, anrs.size());
        assertTrue(anrs.get(0) >= 1500 && anrs.get(0) < 2100);
        // the handler took care of it
        assertTrue(crashlytics().isEmpty());
    }
}
