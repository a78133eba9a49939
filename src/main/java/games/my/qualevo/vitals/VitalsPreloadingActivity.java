package games.my.qualevo.vitals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Preloads native libraries and runs VkQuality on a background thread, then starts the next
 * activity with the rewritten "unity" command line and finishes itself.
 */
public class VitalsPreloadingActivity extends Activity
{

    static final String PRELOADING_TAG = "PreloadingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /**
         * A Runnable that does the actual work of:
         *  - reading VKQuality info
         *  - loading native libraries
         *  - passing correct override params to Unity
         *  - finishing {@link VitalsPreloadingActivity} after the Unity activity is started
         */
        Runnable preloadingRunnable = () ->
        {
            // The "unity" extra carries the command line and may be null; RunAsync and Apply both
            // accept null.
            String prevCmdLine = getIntent().getStringExtra("unity");
            // Activity started after preloading and VkQuality; may be replaced by the "proxyActivity" meta-data.
            Class<?> proceedActivityClass = VitalsActivity.class;

            // A merge of 3 streams:
            // 1. preloadingThread
            // 2. vkQualityThread started by VkQualityImpl.RunAsync
            // 3. unity loading
            VkQualityImpl impl = new VkQualityImpl(getApplicationContext());

            try
            {
                // Trying to parse parameters passed using AndroidManifest <meta-data> tag.
                // The parameters are:
                //  runVkQuality: boolean. Whether to run VkQuality analysis at all. Defaults to false.
                //  customVkQualityFilePath: String.
                //                          Alternative VkQuality database. If empty, default one is
                //                          used. Otherwise it must contain ".vkq";
                //                          customVkQualityFilePath=myfile.vkq means
                //                          the app will first try to find it at filesDir/myfile.vkq.
                //                          If the file doesn't exist or is empty, the APK assets
                //                          are checked for it. I.e. Assets/myfile.vkq will be used
                //                          as a last resort. If neither location is correct,
                //                          built-in database file is used.
                //  preloadUnityLib: boolean. Whether to preload libunity.so. Defaults to true.
                //  preloadIl2cppLib: boolean. Whether to preload libil2cpp.so. Defaults to true.
                //  proxyActivity: string. Class name of the next activity in the line after
                //                         vkQuality and unity preloading.
                PackageManager packageManager = getPackageManager();
                // If the activity has no meta-data, metaData is null and the calls below throw
                // NullPointerException. That is caught, so nothing is preloaded but the next
                // activity still starts.
                ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                Bundle metaData = activityInfo.metaData;
                boolean preloadLibs = metaData.getBoolean("preloadUnityLib", true);
                boolean preloadIl2cppLib = metaData.getBoolean("preloadIl2cppLib", true);
                // Spawn a thread running VKQuality if it's not disabled.
                impl.RunAsync(metaData, prevCmdLine);

                // Times only the library loading, not VkQuality.
                long timeNanos = System.nanoTime();
                Log.d(PRELOADING_TAG, "LOADING NATIVE LIBRARIES IN A SEPARATE THREAD");
                if(preloadLibs)
                {
                    Log.d(PRELOADING_TAG, "Loading libunity.so");
                    System.loadLibrary("unity");
                }
                if(preloadIl2cppLib)
                {
                    Log.d(PRELOADING_TAG, "Loading libil2cpp.so");
                    System.loadLibrary("il2cpp");
                }
                timeNanos = System.nanoTime() - timeNanos;
                Log.d(PRELOADING_TAG, "NATIVE LIBRARIES LOADED IN " + TimeUnit.NANOSECONDS.toMillis(timeNanos) + "ms, STARTING UNITY");

                // An unknown class name throws ClassNotFoundException, which is caught below; the
                // VitalsActivity default is then kept.
                String proceedActivityClassName = metaData.getString("proxyActivity", null);
                Log.d(PRELOADING_TAG, "Proxy activity name = " + proceedActivityClassName);
                if(proceedActivityClassName != null)
                {
                    proceedActivityClass = Class.forName(proceedActivityClassName);
                    Log.d(PRELOADING_TAG, "Proxy activity class found. Proceeding");
                }
            }
            catch (UnsatisfiedLinkError | NullPointerException | PackageManager.NameNotFoundException | SecurityException | ClassNotFoundException e)
            {
                // These failures are logged only; the finally block still launches the next
                // activity.
                Log.e(PRELOADING_TAG, "For some reason we've failed to load native libraries in the preloading thread.");
                Log.wtf(PRELOADING_TAG, e);
            }
            finally
            {
                // Runs on every path, so the app proceeds even when preloading or meta-data
                // parsing fails.
                // Joins the VkQuality thread so apiOverride is final before Apply reads it.
                impl.Wait();
                String newCmdLine = impl.Apply(prevCmdLine);

                Intent appIntent = new Intent(this, proceedActivityClass);
                appIntent.putExtra("unity", newCmdLine);
                startActivity(appIntent);
                // This runs on the preloading thread, so finish is posted to the main looper
                // instead of being called directly.
                new Handler(getMainLooper()).post(this::finish);
            }
        };
        // Keeps library loading and the VkQuality wait off the main thread during onCreate.
        Thread preloadingThread = new Thread(preloadingRunnable, "NativePreloading");
        preloadingThread.start();
    }
}
