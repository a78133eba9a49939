package games.my.qualevo.vitals.anr;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;

/**
 * An application-not-responding report: the main thread's stack as its own stack, and the stacks
 * of the threads whose names start with the report prefix as its chain of causes.
 */
public class ANRError extends Error
{
    public final long duration;

    ANRError(String message, long duration, StackTraceElement[] mainStack, SerializedStackTrace threads)
    {
        super(message, threads);
        this.duration = duration;
        setStackTrace(mainStack);
    }

    /**
     * Takes the stacks of the main thread and of the threads named with the prefix, as they are now.
     */
    static ANRError New(long duration, String threadNamePrefix)
    {
        Thread main = Looper.getMainLooper().getThread();
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        ArrayList<Thread> threads = new ArrayList<>();
        for (Thread thread : stacks.keySet())
        {
            if (thread != main && threadNamePrefix != null && thread.getName().startsWith(threadNamePrefix))
            {
                threads.add(thread);
            }
        }
        threads.sort((a, b) -> a.getName().compareTo(b.getName()));
        SerializedStackTrace chain = null;
        for (int i = threads.size() - 1; i >= 0; --i)
        {
            Thread thread = threads.get(i);
            chain = new SerializedStackTrace(thread.getName() + " (state = " + thread.getState() + ")",
                    stacks.get(thread), chain);
        }
        return new ANRError("Application Not Responding for at least " + duration + " ms",
                duration, main.getStackTrace(), chain);
    }
}
