/*
 * Keeps ANRError reports as JSON files in a folder under the app's files dir and reads them back.
 * saveAnr writes the message, duration, main stack and the cause chain as a "threads" array.
 * loadAnrs reads the files in name order, rebuilds each error with its SerializedStackTrace chain,
 * and deletes each file once it has tried to read it. The two frames helpers share the frame
 * layout [class, method, file or null, line] in both directions.
 */
package games.my.qualevo.vitals.anr;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps ANRs across a kill of the process: each is saved as a JSON file under the app's files, and
 * loading reads them back and deletes the files, so each is reported once.
 */
public final class Dumper
{
    private static final String DIR = "vitals_anr";

    public static void saveAnr(ANRError error, Context context)
    {
        try
        {
            JSONArray threads = new JSONArray();
            // Each cause in the chain becomes one "threads" entry in chain order; loadAnrs
            // rebuilds the chain back to front to restore that order.
            for (Throwable t = error.getCause(); t != null; t = t.getCause())
            {
                threads.put(new JSONObject().put("name", t.getMessage()).put("stack", frames(t.getStackTrace())));
            }
            JSONObject json = new JSONObject()
                    .put("message", error.getMessage())
                    .put("duration", error.duration)
                    .put("stack", frames(error.getStackTrace()))
                    .put("threads", threads);
            File dir = new File(context.getFilesDir(), DIR);
            // The result of mkdirs is not checked. If the folder is missing, the FileOutputStream
            // below throws, and the catch logs it.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "anr-" + System.currentTimeMillis() + ".json")))
            {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.d("Vitals", "ANR saved in " + dir);
        }
        catch (Exception e)
        {
            Log.w("Vitals", "Failed to save the ANR", e);
        }
    }

    public static ArrayList<ANRError> loadAnrs(Context context)
    {
        ArrayList<ANRError> errors = new ArrayList<>();
        // A null context, or a folder that listFiles cannot read, gives an empty list.
        File[] files = context != null ? new File(context.getFilesDir(), DIR).listFiles() : null;
        if (files == null)
        {
            return errors;
        }
        // Names are "anr-" plus a millisecond time, so while the digit counts match, name order is
        // save order.
        Arrays.sort(files);
        for (File file : files)
        {
            try (InputStream in = new FileInputStream(file))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray threads = json.getJSONArray("threads");
                SerializedStackTrace chain = null;
                // The list is walked from the last entry, so the first saved entry ends up as the
                // direct cause, just as saveAnr walked it.
                for (int i = threads.length() - 1; i >= 0; --i)
                {
                    JSONObject thread = threads.getJSONObject(i);
                    chain = new SerializedStackTrace(thread.getString("name"), frames(thread.getJSONArray("stack")), chain);
                }
                errors.add(new ANRError(json.getString("message"), json.getLong("duration"),
                        frames(json.getJSONArray("stack")), chain));
            }
            catch (IOException | JSONException e)
            {
                Log.w("Vitals", "Failed to load the ANR in " + file, e);
            }
            // The file is deleted after the try whether or not it parsed, so a file that fails is
            // not read again on the next load.
            file.delete();
        }
        return errors;
    }

    private static JSONArray frames(StackTraceElement[] stack)
    {
        JSONArray frames = new JSONArray();
        for (StackTraceElement e : stack)
        {
            frames.put(new JSONArray().put(e.getClassName()).put(e.getMethodName())
                    .put(e.getFileName() != null ? e.getFileName() : JSONObject.NULL).put(e.getLineNumber()));
        }
        return frames;
    }

    private static StackTraceElement[] frames(JSONArray frames) throws JSONException
    {
        StackTraceElement[] stack = new StackTraceElement[frames.length()];
        for (int i = 0; i < stack.length; ++i)
        {
            JSONArray f = frames.getJSONArray(i);
            // isNull(2) turns the stored JSON null back into a null file name. Negative line
            // numbers, such as -2 for native frames, round-trip as ints.
            stack[i] = new StackTraceElement(f.getString(0), f.getString(1), f.isNull(2) ? null : f.getString(2), f.getInt(3));
        }
        return stack;
    }
}
