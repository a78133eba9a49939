/*
 * Decides whether to add -force-vulkan or -force-gles to a launch command line, using the
 * VKQuality library. RunAsync reads the command line and manifest meta-data and may start a worker
 * thread that runs RunSync. RunSync checks marker files in the cache dir, resolves an optional
 * custom data file and stores the verdict in apiOverride. Callers must call RunAsync, then Wait,
 * then Apply. Apply reads apiOverride, which the worker writes, and only the join in Wait makes
 * sure that write has finished and is visible.
 */
package games.my.qualevo.vitals;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VkQualityImpl
{

    private final static String KILLSWITCH_FILENAME = "vkqkill";
    private final static String FORCE_GLES_FILENAME = "force_gles";

    private final static String VKQUALITY_TAG = "VKQuality";

    private final static int OVERRIDE_NONE = 0;
    private final static int OVERRIDE_GLES = 1;
    private final static int OVERRIDE_VULKAN = 2;

    /**
     * Written only by the worker in RunSync. It stays OVERRIDE_NONE when VKQuality is skipped or
     * fails to start, so Apply then returns the command line unchanged.
     */
    private int apiOverride = OVERRIDE_NONE;

    private Thread vkQualityThread = null;

    private final Context _context;

    /**
     * Static, so every instance in the process shares these. A later RunAsync with an empty name
     * does not reset them, and the worker reads whatever they hold when it runs.
     */
    private static String _customConfigPath = "";
    private static String _customConfigName = "";

    public static String getCustomConfigFilePath()
    {
        return _customConfigPath;
    }

    public VkQualityImpl(Context context)
    {
        _context = context;
    }

    /**
     * Parses command line and decides whether we should run VkQuality at all and
     * how to provide our configuration file to VkQuality.
     * Starts the VkQuality initialization thread; use {@link #Wait()} to join it.
     * @param metaData Meta information from AndroidManifest.xml.
     * @param cmdLine Command line arguments.
     */
    public void RunAsync(Bundle metaData, String cmdLine)
    {
        // Parse command line
        if(cmdLine != null)
        {
            // These are plain substring checks. An override already in the Intent wins: no worker
            // starts, so Wait does nothing and Apply adds nothing.
            boolean hasForcedGles = cmdLine.contains("-force-gles");
            boolean hasForcedVulkan = cmdLine.contains("-force-vulkan");

            if (hasForcedGles || hasForcedVulkan)
            {
                // Skipping graphics configuration change because there is an extra override passed from outside.
                Log.w(VKQUALITY_TAG, "Skipping VKQuality because there is an extra override supplied with the Intent. Full cmdLine: " + cmdLine);
                return;
            }
        }

        // Skip unless it's explicitly enabled
        boolean runVkQuality = metaData.getBoolean("runVkQuality", false);
        // VKQuality is off unless the meta-data sets runVkQuality to true. metaData is
        // dereferenced here, so it must not be null.
        if(!runVkQuality)
        {
            return;
        }
        Log.d(VKQUALITY_TAG, "Running VKQuality");

        String customFileName = metaData.getString("customVkQualityFilePath", "");
        // A non-empty name without ".vkq" is dropped, and the built-in data is used instead; for
        // example, "custom.dat" becomes "".
        if(!customFileName.isEmpty() && !customFileName.contains(".vkq"))
        {
            Log.e(VKQUALITY_TAG, "customVkQualityFilePath must contain \".vkq\", otherwise VKQuality skips prediction and returns NOT_INITIALIZED. Got: " + customFileName);
            customFileName = "";
        }
        if(!customFileName.isEmpty())
        {
            // Only the path is recorded here. RunSync checks on the worker whether the file
            // exists, and can still fall back to assets or the built-in data.
            File customFile = new File(_context.getFilesDir(), customFileName);

            _customConfigPath = customFile.getAbsolutePath();
            Log.d(VKQUALITY_TAG, "Expecting custom config file at path: " + customFile);

            _customConfigName = customFileName;
        }

        // This is the only place the worker is created; every early return above leaves
        // vkQualityThread null.
        vkQualityThread = new Thread(() -> RunSync(_customConfigPath, _customConfigName), "VkQualityInit");
        vkQualityThread.start();
    }

    public void Wait()
    {
        // A null thread means RunAsync returned early, and a finished thread needs no join. An
        // interrupt is only logged, and the method then returns normally.
        if(vkQualityThread != null && vkQualityThread.isAlive())
        {
            try
            {
                vkQualityThread.join();
            }
            catch (InterruptedException e)
            {
                Log.e(VKQUALITY_TAG, "VKQuality initialization thread got interrupted.");
                Log.wtf(VKQUALITY_TAG, e);
            }
            Log.d(VKQUALITY_TAG, "VKQuality thread joined");
        }
    }

    public String Apply(String cmdLine)
    {
        // Example: with OVERRIDE_VULKAN and cmdLine "-foo", the result is "-foo -force-vulkan";
        // with a null cmdLine it is just "-force-vulkan".
        if(apiOverride == OVERRIDE_VULKAN)
        {
            Log.i(VKQUALITY_TAG, "Passing -force-vulkan");
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        }
        else if(apiOverride == OVERRIDE_GLES)
        {
            Log.i(VKQUALITY_TAG, "Passing -force-gles");
            return appendCommandLineArgument(cmdLine, "-force-gles");
        }
        else
        {
            Log.i(VKQUALITY_TAG, "No override passed");
            return cmdLine;
        }
    }

    /**
     * Existence is tested by opening the asset and closing it at once. Any IOException, including
     * a missing file, yields false.
     */
    private static boolean assetExists(Context context, String filename)
    {
        if(filename == null || filename.isEmpty())
        {
            return false;
        }
        else
        {
            try
            {
                InputStream assetStream = context.getResources().getAssets().open(filename);
                if(assetStream != null)
                {
                    assetStream.close();
                }
                return true;
            }
            catch(IOException e)
            {
                return false;
            }
        }
    }


    /**
     * Runs VkQuality on the calling thread and stores the resulting API override.
     * Creates the kill switch file afterwards so later launches skip this logic.
     */
    private void RunSync(String customFilePath, String customFileName)
    {
        // The kill switch is created at the end of this method. So once any launch gets past the
        // checks below, later launches return here, and apiOverride stays OVERRIDE_NONE.
        File killswitchFile = getKillSwitchFile(_context);
        if(killswitchFile.exists())
        {
            Log.d(VKQUALITY_TAG, "Killswitch file present. Skipping VKQuality logic.");
            return;
        }

        File forceGlesFile = getForceGlesFile(_context);
        // The force_gles marker wins over VKQuality and returns before the kill switch is written.
        // It therefore applies on every launch while the file exists.
        if(forceGlesFile.exists())
        {
            apiOverride = OVERRIDE_GLES;
            Log.d(VKQUALITY_TAG, "Forcing GLES using file " + forceGlesFile.getAbsolutePath());
            return;
        }
        else
        {
            // Lookup order for a custom data file: first a non-empty file in the app files dir,
            // then the APK assets under the same name. Failing both, the name becomes empty, which
            // selects the built-in data.
            if(!customFileName.isEmpty())
            {
                // Check if file is present inside the application folder
                // Note: application folder is not the assets folder.
                File customConfigFile = new File(customFilePath);

                if(customConfigFile.isFile() && customConfigFile.length() > 0)
                {
                    Log.i(VKQUALITY_TAG, "VKQuality custom configuration file found in file system at: " + customFilePath);
                }
                else if(assetExists(_context, customFileName))
                {
                    Log.i(VKQUALITY_TAG, "VKQuality custom configuration file found in APK assets: " + customFileName);
                }
                else
                {
                    Log.i(VKQUALITY_TAG,
                        "VKQuality custom configuration file is absent both at path " + customFilePath +
                        " and in APK assets as " + customFileName + ". Falling back to the built-in data file.");
                    customFileName = "";
                }
            }

            VKQuality vkQuality = new VKQuality(_context);

            // Only the file name is passed, not the resolved path. 0 means started; any other
            // value is logged through FormatVkQualityError and leaves apiOverride unchanged.
            int res = vkQuality.StartVkQualityWithFlags(customFileName, 0);
            if(res == 0)
            {
                int rec = vkQuality.GetVkQuality();
                Log.i(VKQUALITY_TAG, FormatVkQualityResult(rec));
                // 0..2 are the Vulkan recommendations
                if(rec == 0
                    || rec == 1
                    || rec == 2 )
                {
                    this.apiOverride = OVERRIDE_VULKAN;
                }
                else
                {
                    // Every code outside 0..2 selects GLES, including the negative not-ready and
                    // not-initialized codes.
                    this.apiOverride = OVERRIDE_GLES;
                }
                // StopVkQuality is called only after a successful start.
                vkQuality.StopVkQuality();
            }
            else
            {
                Log.e(VKQUALITY_TAG, FormatVkQualityError(res));
            }
        }

        try
        {
            // Reached after any VKQuality attempt, whether it succeeded or not. createNewFile
            // returns false when the file already exists. An IOException is rethrown unchecked on
            // the worker thread.
            boolean result = killswitchFile.createNewFile();
            Log.d(VKQUALITY_TAG, "KillSwitch file creation: " + (result?"Success":"Failure"));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both markers live in the cache dir, so clearing the app cache removes them, and VKQuality
     * runs again on the next launch.
     */
    public static File getKillSwitchFile(Context context)
    {
        return new File(context.getCacheDir(), KILLSWITCH_FILENAME);
    }

    public static File getForceGlesFile(Context context)
    {
        return new File(context.getCacheDir(), FORCE_GLES_FILENAME);
    }

    /**
     * Used only for log text. Codes 0..2 match the Vulkan branch in RunSync, and 3..6 the GLES
     * ones.
     */
    private String FormatVkQualityResult(int rec)
    {
        switch(rec)
        {
            case 0:
                return "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
            case 1:
                return "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
            case 2:
                return "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
            case 3:
                return "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
            case 4:
                return "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
            case 5:
                return "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
            case 6:
                return "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
            case -2:
                return "RECOMMENDATION_NOT_READY";
            case -1:
                return "RECOMMENDATION_ERROR_NOT_INITIALIZED";
            default:
                return "Unknown getVkQuality result: " + rec;
        }
    }

    private String FormatVkQualityError(int error)
    {
        switch(error)
        {
            case -1:
                return "ERROR_INITIALIZATION_FAILURE";
            case -2:
                return "ERROR_NO_VULKAN";
            case -3:
                return "ERROR_INVALID_DATA_VERSION";
            case -4:
                return "ERROR_INVALID_DATA_FILE";
            case -5:
                return "ERROR_MISSING_DATA_FILE";
            default:
                return "Unknown startVkQuality result: " + error;
        }
    }

    /**
     * A null or empty argument returns commandLine as is, even when that is null. Otherwise a
     * single space joins the two strings.
     */
    private String appendCommandLineArgument(String commandLine, String argument)
    {
        if(argument == null || argument.isEmpty())
        {
            return commandLine;
        }
        if(commandLine == null || commandLine.isEmpty())
        {
            return argument;
        }
        else
        {
            return commandLine + " " + argument;
        }
    }
}
