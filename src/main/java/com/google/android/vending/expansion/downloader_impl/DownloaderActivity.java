/*
 * Gates the app's launch. When it is the root of its task, it first fetches a per-version dynamic
 * properties file and then an upgrade XML, each only when the server's Last-Modified time differs
 * from the one cached in the "aui" SharedPreferences. The cached upgrade data can stop the launch
 * with an upgrade, maintenance or info dialog. Otherwise finishOnCreate either starts the
 * configured app activity directly or makes sure the main OBB expansion file is present. For the
 * OBB it requests storage permissions if needed, starts the downloader service and mirrors its
 * state and progress in the dashboard, then checks the file before launching. Control runs
 * onCreate → checkProperties → checkUpgrade → finishOnCreate → validateOrDownloadObb →
 * validateXAPKZipFiles → startApplication, with each network step on an AsyncTask.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Acts as the client for the downloader service's state and progress callbacks, and as the target
 * for the storage-permission result.
 */
public class DownloaderActivity extends Activity
        implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "DownloaderActivity";

    /**
     * Spinner shown while the properties request runs; it is created inside checkProperties'
     * background work and stopped and cleared by finishOnCreate.
     */
    private IndeterminateProgress indeterminateProgress;

    /**
     * True between onStart and onStop. validateOrDownloadObb reads it so that a stub created after
     * onStart still gets connected. It is created only on the task-root branch of onCreate.
     */
    private AtomicBoolean mActivityStarted;

    /**
     * Its max and progress are byte counts shifted right by 8 (see onDownloadProgress), not raw
     * bytes.
     */
    private ProgressBar mPB;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    /**
     * Shown or hidden by onDownloadStateChanged and by the validation task; it holds the progress
     * widgets.
     */
    private View mDashboard;
    /**
     * Panel asking to resume over cellular; it is visible only in the two "need cellular
     * permission" paused states.
     */
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Last download state received. It starts at 0 and is compared with each new state to detect
     * transitions and to skip redundant status-text updates.
     */
    private int mState;
    /**
     * Current meaning of the pause button: true means a click resumes, false means a click pauses.
     */
    private boolean mStatePaused;
    /**
     * Proxy to the download service. It is null until onServiceConnected, so button handlers must
     * not rely on it before then.
     */
    private IDownloaderService mRemoteService;

    /**
     * Connection stub to the download service. It is created in initializeDownloadUI only when
     * files were not yet delivered, connected in onStart and disconnected in onStop and onDestroy.
     * Null means there is no service link.
     */
    private IStub mDownloaderClientStub;
    /**
     * Result of the latest expansionFilesDelivered check in validateOrDownloadObb. Being static,
     * it outlives this activity instance for the life of the process.
     */
    private static boolean resourcesDownloaded = false;

    /**
     * Key prefix for the "this version is obsolete" flag. The upgrade prefixes here are completed
     * with a versionName or a versionCode, so one entry can be stored under both.
     */
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    /**
     * Key prefix for the nag frequency string ("once", "info", "maintenance", "force", "enforce",
     * "wififorce", "always" and others).
     */
    private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
    private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
    private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
    /**
     * Stores the Last-Modified time of the upgrade XML last parsed; -1 (absent) forces a download.
     */
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
    /**
     * Stores the Last-Modified time of the last properties file saved; -1 (absent) forces a
     * download.
     */
    private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
    /**
     * Completed with the versionCode only; it records that the "once" nag was already shown for
     * this build.
     */
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";
    private static final String SHAREDPREF_INFO_SHOWN_VC = "info-shown-";

    /**
     * Private preferences file that holds every key above.
     */
    private static final String SHAREDPREF_NAME = "aui";

    // Property keys
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";
    /**
     * Property names read through GluHelpers.getProperty; each has a fallback when the property is
     * absent.
     */
    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
    private static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";
    /**
     * Arbitrary request code that lets onRequestPermissionsResult recognise the OBB storage
     * permission request.
     */
    private static final int OBB_PERMISSION_REQUEST_CODE = 63817;
    /**
     * Expansion files to check. finishOnCreate fills it with one main entry, and it must be set
     * before expansionFilesDelivered runs or the loop there has nothing to iterate.
     */
    private static XAPKFile[] xAPKS;


    /**
     * Opened in onCreate before checkProperties, because both background tasks and their result
     * handlers read and write it.
     */
    private SharedPreferences prefs;
    /**
     * From the launch intent extra REQUIRE_STORAGE_PERMISSION_FOR_OBB. When true, the permission
     * check in finishOnCreate runs even if the OBB path is already accessible.
     */
    private boolean mRequireStoragePermissionForObb;

    /**
     * Immutable description of one expansion file: whether it is the main file, its name, and the
     * exact size that Helpers.doesFileExist compares against.
     */
    private static class XAPKFile {
        public final boolean isMain;
        public final String fileName;
        public final long fileSize;

        public XAPKFile(boolean isMain, String fileName, long fileSize) {
            this.isMain = isMain;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    /**
     * Go through each of the Expansion APK files defined in the project and determine if
     * they need to be downloaded. If they do not exist on the shared storage directory, they
     * need to be downloaded.
     *
     * @return true if all of them are already present
     */
    private boolean expansionFilesDelivered() {
        // Returns false at the first file that is missing or has the wrong size. An empty array
        // yields true. The last argument to doesFileExist is passed as false for every file.
        for (XAPKFile xf : xAPKS) {
            if (!Helpers.doesFileExist(this, xf.fileName, xf.fileSize, false))
                return false;
        }
        return true;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy must exist before the client's own messenger is registered with it.
        // Registering the messenger is what makes the service start sending state and progress
        // callbacks here.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Computed before setState, because setState overwrites mState and the comparison would
        // then always be equal.
        final boolean isNew = mState != newState;
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Each case sets three flags: pause-button meaning, progress bar style and panel
        // visibility. showDashboard stays true unless a case clears it, so paused-by-request,
        // roaming and SD-card states keep the dashboard visible.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            // All failure states show the resume label and hide the dashboard, which leaves only
            // the status text from setState visible.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // Returns before the visibility and button updates because the validation task takes
            // over the UI. isNew stops a repeated COMPLETED callback from starting a second
            // validation.
            case IDownloaderClient.STATE_COMPLETED:
                // Validate the files once when the download has just completed
                if (isNew) {
                    validateXAPKZipFiles();
                }
                return;
            // Network states and any unknown state code fall through to paused with an
            // indeterminate bar and a visible dashboard.
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        // Visibility is changed only when it differs, so repeated callbacks in the same state do
        // not touch the view.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        // Runs after the switch so the pause button always matches the state just received,
        // overriding any optimistic toggle made by the button handler.
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Resources are looked up by name at run time, so the layout and strings must exist in the
        // host package under these names.
        Resources res = getResources();
        String packageName = getPackageName();
        mAverageSpeed.setText(getString(res.getIdentifier(
                "string/kilobytes_per_second", null, packageName),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(
                res.getIdentifier("string/time_remaining", null, packageName),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Both values are shifted right by 8 (divided by 256) so that large byte counts fit
        // ProgressBar's int range. For example, a 300,000,000-byte total becomes a max of
        // 1,171,875, and the progress keeps the same ratio.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Uses whole-number division on the unscaled longs. For example, 75,000,000 of 300,000,000
        // gives "25%", and 1 of 3 gives "33%" because the remainder is dropped.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Other request codes are ignored. permissions and grantResults are parallel arrays, so
        // index i pairs a name with its result.
        if (requestCode == OBB_PERMISSION_REQUEST_CODE) {
            Collection<String> permissionsGranted = new ArrayList<>();
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted.add(permissions[i]);
                }
            }

            // Both read and write must be granted. If either is denied, or the request was
            // interrupted and returned empty arrays, the failure dialog is shown instead.
            if (permissionsGranted.contains(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    permissionsGranted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                validateOrDownloadObb();
            } else {
                showObbPermissionRequestFailedDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only proceed when this activity is the root of its task; otherwise it was started
        // from within the running game and simply finishes.
        if (!isTaskRoot()) {
            // A non-root instance finishes here without opening prefs or starting the property
            // checks.
            GluHelpers.Log.d(LOG_TAG, "Started while in the gameplay - finishing");
            finish();
        } else {
            mActivityStarted = new AtomicBoolean();

            Intent intent = getIntent();
            // Defaults to false when the extra is absent.
            mRequireStoragePermissionForObb = intent.getBooleanExtra(
                    "REQUIRE_STORAGE_PERMISSION_FOR_OBB", false);

            String devStr = GluHelpers.getProperty(this, KEY_DEV_BUILD);
            // TRUE_DEBUG follows only the DEVELOPMENT_BUILD property. It also selects the "-debug"
            // server files in checkProperties and checkUpgrade.
            GluHelpers.TRUE_DEBUG = devStr != null && Boolean.parseBoolean(devStr);
            File externalDir = Environment.getExternalStorageDirectory();
            // A null external storage directory simply disables the marker-file check.
            File gluDebugFile = externalDir == null
                    ? null
                    : new File(externalDir, ".gludebug");
            // Debug logging is on for a development build, or when a ".gludebug" file exists at
            // the root of external storage. It must be computed before initLoggers, which receives
            // it.
            GluHelpers.DEBUG = GluHelpers.TRUE_DEBUG ||
                    (gluDebugFile != null && gluDebugFile.exists());

            // Init base loggers
            LoggingUtils.initLoggers(GluHelpers.DEBUG);
            GluHelpers.Log.d(LOG_TAG, "AUnityInstaller Version: unspecified");

            // Must be opened before checkProperties, whose background task reads the stored
            // timestamp at once.
            prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);

            // Check for dynamic properties, and if so - check for upgrade
            checkProperties();
        }
    }

    @Override
    protected void onStart() {
        // The stub exists only after initializeDownloadUI created it. Before then nothing
        // connects, and validateOrDownloadObb connects later using mActivityStarted.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();

        // Set after connecting so validateOrDownloadObb never connects a second time for the same
        // start.
        mActivityStarted.set(true);
    }

    @Override
    protected void onStop() {
        // Disconnects while the activity is not visible, so service callbacks do not arrive in the
        // background.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }

        mActivityStarted.set(false);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
            // Cleared so a later onStart on this instance cannot reconnect a stub that was torn
            // down.
            mDownloaderClientStub = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a task that sends a HEAD request with 2-second connect and read timeouts and returns
     * the Last-Modified header in epoch milliseconds. HttpURLConnection reports 0 when the header
     * is absent, and both callers treat 0 as "file not found". Callers run it on an executor and
     * wait at most 5 seconds.
     */
    private static Callable<Long> getLastModifiedTimeTask(final URL url) {
        return new Callable<Long>() {
            @Override
            public Long call() throws IOException {
                HttpURLConnection huc = (HttpURLConnection)url.openConnection();
                huc.setRequestMethod("HEAD");
                huc.setConnectTimeout(2000);
                huc.setReadTimeout(2000);
                huc.connect();
                long serverFileTimeStamp = huc.getLastModified();
                huc.disconnect();
                return serverFileTimeStamp;
            }
        };
    }

    private static boolean canAccessFile(File f) {
        // && binds tighter than ||. A file that does not exist counts as accessible, and an
        // existing one must be both readable and writable. For example, an existing read-only file
        // gives false.
        return !f.exists() || f.canRead() && f.canWrite();
    }

    private void showObbPermissionRequestFailedDialog() {
        // The dialog has two exits: the positive button opens this app's settings page, and
        // cancelling finishes the activity. Neither retries the permission request.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getIdentifier(
                        "string/obb_permissions_request_failed_description", null, getPackageName()))
                .setPositiveButton(
                        getResources().getIdentifier("string/update_permissions", null,
                                                     getPackageName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showAppInfoAndFinish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    private void showAppInfoAndFinish() {
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task. The activity finishes
        // even if no settings screen could be started.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                   Uri.parse("package:" + getPackageName()))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GluHelpers.Log.e(LOG_TAG, "Failed to launch app settings.", e);
        }
        finish();
    }

    private void startApplication() {
        Class<?> cls;

        // AUI_APPLICATION_ACTIVITY may name the activity class to start; the first branch is empty
        // and keeps that name.
        String appActivity = GluHelpers.getProperty(this, "AUI_APPLICATION_ACTIVITY");
        if (!TextUtils.isEmpty(appActivity)) {
            // Use the activity defined in the AUI_APPLICATION_ACTIVITY property
        } else {
            // Default application launcher activity
            appActivity = "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity";
        }
        try {
            // The class is resolved by name at run time. A missing class is rethrown unchecked and
            // crashes the launch.
            cls = Class.forName(appActivity);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        startActivity(new Intent(getApplicationContext(), cls));

        GluHelpers.Log.d(LOG_TAG, "Start application");
        // Finishing removes this gate from the back stack, so Back from the app does not return
        // here.
        finish();
    }

    private void validateXAPKZipFiles() {
        // Despite its name, the background step only re-runs expansionFilesDelivered, a
        // name-and-size check. Nothing calls publishProgress, so onProgressUpdate only forwards
        // whatever might be published.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                Resources res = getResources();
                String packageName = getPackageName();
                // Uses views that initializeDownloadUI bound, so that method must run before this
                // task starts.
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(res.getIdentifier("string/text_verifying_download", null, packageName));
                mPauseButton.setText(res.getIdentifier("string/text_button_cancel_verify", null, packageName));

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                return expansionFilesDelivered();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Resources res = getResources();
                String packageName = getPackageName();

                // On success the status is updated and the app starts immediately. The OK label is
                // set just before this activity finishes.
                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_complete", null, packageName));
                    mPauseButton.setText(android.R.string.ok);

                    startApplication();
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_failed", null, packageName));
                    // On failure the pause button is rewired to finish the activity, replacing its
                    // pause and resume handler.
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }
        };
        validationTask.execute(new Object());
    }

    /**
     * Deletes every file ending in ".obb" in the expansion save folder. validateOrDownloadObb
     * calls it only when the expected file is missing or has the wrong size, before a new download
     * starts.
     */
    private void removeObsolete() {
        // Clean up obsolete files after upgrade
        File obbFolder = new File(Helpers.getSaveFilePath(this));
        if (obbFolder != null && obbFolder.exists()) {
            File[] existingObb = obbFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".obb");
                }
            });
            for (File each : existingObb) {
                each.delete();
            }
        }
    }

    private void setState(int newState) {
        // Status text is updated only on a real change; the text resource comes from Helpers for
        // the given state code.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }

    private void setButtonPausedState(boolean paused) {
        Resources res = getResources();
        String packageName = getPackageName();
        // Records what the next click will do, which the pause button handler reads.
        mStatePaused = paused;
        int stringResourceID =
                paused ? res.getIdentifier("string/text_button_resume", null, packageName) :
                        res.getIdentifier("string/text_button_pause", null,
                                          packageName);
        mPauseButton.setText(stringResourceID);
    }

    private void initializeDownloadUI() {
        Resources res = getResources();
        String packageName = getPackageName();

        // The service stub is created only when files were missing. When they are already
        // delivered, this method only builds the UI used for validation.
        if (!resourcesDownloaded) {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(DownloaderActivity.this,
                    GDownloaderService.class);
        }

        // The layout and every view id are found by name, so the host package must contain these
        // resources.
        setContentView(res.getIdentifier("layout/main", null, packageName));


        mPB = findViewById(res.getIdentifier("id/progressBar", null, packageName));

        mStatusText = findViewById(res.getIdentifier("id/statusText", null, packageName));
        mProgressFraction = findViewById(res.getIdentifier("id/progressAsFraction", null, packageName));
        mProgressPercent = findViewById(res.getIdentifier("id/progressAsPercentage", null, packageName));
        mAverageSpeed = findViewById(res.getIdentifier("id/progressAverageSpeed", null, packageName));
        mTimeRemaining = findViewById(res.getIdentifier("id/progressTimeRemaining", null, packageName));
        mDashboard = findViewById(res.getIdentifier("id/downloaderDashboard", null, packageName));
        mCellMessage = findViewById(res.getIdentifier("id/approveCellular", null, packageName));
        mPauseButton = findViewById(res.getIdentifier("id/pauseButton", null, packageName));
        mWiFiSettingsButton = findViewById(res.getIdentifier("id/wifiSettingsButton", null, packageName));

        mPauseButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clicks are ignored until onServiceConnected sets mRemoteService. The
                        // label flips at once, and the next state callback sets it to the
                        // service's actual state.
                        if (mRemoteService != null) {
                            if (mStatePaused) {
                                mRemoteService.requestContinueDownload();
                            } else {
                                mRemoteService.requestPauseDownload();
                            }
                            setButtonPausedState(!mStatePaused);
                        }
                    }
                }
        );

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings, for the "need cellular permission" states.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = findViewById(res.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Allows cellular downloading before asking the service to continue, so
                        // the resumed download may use mobile data.
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mRemoteService.requestContinueDownload();
                        mCellMessage.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void finishOnCreate() {
        // Stops the spinner that checkProperties started, on every path that reaches here.
        if (indeterminateProgress != null) {
            indeterminateProgress.stop();
            indeterminateProgress = null;
        }

        String obb_enabled = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        // OBB is treated as disabled when the property is absent; any value other than "true"
        // (case ignored) also disables it.
        boolean obbEnabled = obb_enabled != null ? Boolean.parseBoolean(obb_enabled) : false;
        String obbMainFN = GluHelpers.getProperty(this, KEY_OBB_MAIN_FN);
        obbMainFN = obbMainFN != null ? obbMainFN : "main.obb";
        String obbMainFS = GluHelpers.getProperty(this, KEY_OBB_MAIN_FS);
        // Falls back to "main.obb" with a size of 1 byte. Long.parseLong throws on a non-numeric
        // OBB_MAIN_FILESIZE, which ends this method.
        obbMainFS = obbMainFS != null ? obbMainFS : "1";

        if (!obbEnabled) {
            startApplication();
        } else {
            // Sets the static list that expansionFilesDelivered and the validation task check.
            xAPKS = new XAPKFile[1];
            xAPKS[0] = new XAPKFile(true, obbMainFN, Long.parseLong(obbMainFS));

            File obbMain = new File(Helpers.generateSaveFileName(this, xAPKS[0].fileName));
            // Permissions are needed when the caller required them, or when the OBB file or its
            // folder exists but is not both readable and writable. For example, a first run with
            // no folder yet and no extra goes straight to validateOrDownloadObb.
            if (mRequireStoragePermissionForObb ||
                    !canAccessFile(obbMain) || !canAccessFile(obbMain.getParentFile())) {
                boolean hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasReadPermission || !hasWritePermission) {
                    // The rationale is shown when the system says the user denied the request
                    // before. Both OK and cancel go on to request the permissions, so the dialog
                    // never blocks the flow.
                    boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                                                  ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (shouldShowPermissionRationale) {
                        new AlertDialog.Builder(this)
                                .setMessage(getResources().getIdentifier(
                                        "string/obb_permissions_request_rationale", null, getPackageName()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestStoragePermissions();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        requestStoragePermissions();
                                    }
                                })
                                .show();
                    } else {
                        requestStoragePermissions();
                    }
                } else {
                    validateOrDownloadObb();
                }
            } else {
                validateOrDownloadObb();
            }
        }
    }

    private void requestStoragePermissions() {
        // Both permissions are requested in one call under the shared request code. The answer
        // arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                OBB_PERMISSION_REQUEST_CODE);
    }

    private void validateOrDownloadObb() {
        // The static result also decides, inside initializeDownloadUI, whether a service stub is
        // created.
        resourcesDownloaded = expansionFilesDelivered();
        if (!resourcesDownloaded) {
            // Old OBB files are deleted before a new download, so only the freshly downloaded file
            // remains.
            removeObsolete();

            try {
                Intent launchIntent = getIntent();
                // Used by the download notification to reopen this activity. It copies the launch
                // intent's action and categories, so the reopened activity matches the launcher
                // entry.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, DownloaderActivity.class);
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for
                // this activity and replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(DownloaderActivity.this, 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // Returns NO_DOWNLOAD_REQUIRED when the service finds nothing to fetch; any other
                // result means a download was started or resumed.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, GDownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // Builds the UI, including the stub, before connecting, since connecting leads
                    // to callbacks that use the views.
                    initializeDownloadUI();

                    // mActivityStarted is needed because this method is called asynchronously so we
                    // may miss onStart(), and onStart() may be called after onStop().
                    if (mDownloaderClientStub != null && mActivityStarted.get()) {
                        mDownloaderClientStub.connect(this);
                    }
                    return;
                }

            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure for the app's own package falls through to the validation path
                // below.
                GluHelpers.Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        // Reached when files are delivered, when the service reports nothing to download, or after
        // the package lookup failure. The UI is built and validation decides whether the app
        // starts.
        initializeDownloadUI();
        validateXAPKZipFiles();
    }

    /**
     * The base address comes from the JVM system property "zbs.services.url", with a fixed
     * fallback. It is read once, when the class loads.
     */
    private static final String WEB_PROPERTIES_URL = System.getProperty("zbs.services.url", "https://services.example") + "/DynamicProperties/";
    private static final String DEFAULT_BUILD_TYPE = "google";

    private void checkProperties() {
        GluHelpers.Log.d(LOG_TAG, "checkProperties()");

        String packageName = getPackageName();
        String versionCode;
        try {
            // versionCode becomes part of the request path and of the saved file name.
            PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
            versionCode = String.valueOf(pi.versionCode);
        } catch (Exception e) {
            // Log the fact and skip to the upgrade check
            GluHelpers.Log.d(LOG_TAG, "Could not determine versions, skipping upgrade check");
            // Without a versionCode no properties path can be built, so the flow continues with
            // the upgrade check.
            checkUpgrade();
            return;
        }

        String buildType = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        buildType = buildType != null ? buildType : DEFAULT_BUILD_TYPE;

        String obb_enabled = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        obb_enabled = obb_enabled != null ? obb_enabled : "false";
        boolean obbEnabled = Boolean.parseBoolean(obb_enabled);
        // "split" marks builds that use an OBB expansion file and "full" marks builds that do not,
        // which selects a different server file set.
        String buildOptions = obbEnabled ? "split" : "full";

        // For example, package com.example.game with no BUILD_TYPE, OBB disabled, versionCode 12
        // and no debug gives the path com.example.game-google-full/12/properties.dat under the
        // base address.
        String url = WEB_PROPERTIES_URL + packageName + "-" + buildType + "-" + buildOptions + "/" + versionCode + "/properties" + (GluHelpers.TRUE_DEBUG ? "-debug" : "") + ".dat";
        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        new AsyncTask<String, Object, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // The spinner is started here and stopped in finishOnCreate, so it stays up
                // through the upgrade check and any dialog.
                indeterminateProgress = new IndeterminateProgress(DownloaderActivity.this);
                indeterminateProgress.start();

                ExecutorService executor = null;
                try {
                    URL sourceUrl = new URL(params[0]);

                    // Running the HEAD request on its own thread lets get() cap the wait at 5
                    // seconds. shutdownNow in the finally block interrupts it if it is still
                    // running.
                    executor = Executors.newSingleThreadExecutor();
                    Future<Long> requestFuture = executor.submit(getLastModifiedTimeTask(sourceUrl));
                    long serverFileTimeStamp = requestFuture.get(5, TimeUnit.SECONDS);

                    // Result 0 goes on to checkUpgrade the same way as a matching cached
                    // timestamp.
                    if (serverFileTimeStamp == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        return 0;
                    }

                    GluHelpers.Log.d(LOG_TAG, "Server File: " + serverFileTimeStamp + ": " + new Date(serverFileTimeStamp));
                    GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));

                    // The default -1 never equals a real timestamp, so the first run always
                    // downloads.
                    if (serverFileTimeStamp != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
                        GluHelpers.Log.d(LOG_TAG, "Downloading new properties file");
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                        return 0;
                    }

                    URLConnection conn = sourceUrl.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    InputStream is = null;
                    OutputStream os = null;
                    // The body goes to a temporary file in the app's private files folder first. A
                    // failed transfer throws before the rename, so an existing versioned file is
                    // kept.
                    File tmpFile = getFileStreamPath("tmp-properties.dat");
                    try {
                        is = conn.getInputStream();
                        os = new FileOutputStream(tmpFile);
                        byte[] buf = new byte[16 * 1024];
                        int read;
                        while ((read = is.read(buf)) >= 0)
                            os.write(buf, 0, read);
                    } finally {
                        if (is != null)
                            is.close();
                        if (os != null)
                            os.close();
                    }

                    // The file is named per versionCode. Deleting first lets renameTo succeed when
                    // the target already exists; the rename result is not checked.
                    File dstFile = getFileStreamPath("properties-" + versionCode + ".dat");
                    dstFile.delete();
                    tmpFile.renameTo(dstFile);

                    // Only positive timestamps are stored. The stamp is saved after the file is in
                    // place, so a failed download is retried on the next launch.
                    if (serverFileTimeStamp > 0) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(SHAREDPREF_LAST_PROP_UPDATE, serverFileTimeStamp);
                        editor.apply();
                    }

                    return 1;
                } catch (TimeoutException e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Request to load dynamic properties has timed out");
                    }
                    return -1;
                } catch (Exception e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Failed to get dynamic properties", e);
                    }
                    return -1;
                } finally {
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A negative result skips the upgrade check and goes straight to finishOnCreate; 0
                // and 1 both continue to checkUpgrade.
                if (result < 0) {
                    GluHelpers.Log.d(LOG_TAG, "Skipping checkUpgrade() because of error");
                    finishOnCreate();
                } else {
                    checkUpgrade();
                }
            }
        }.execute(url);
    }

    private void checkUpgrade() {
        GluHelpers.Log.d(LOG_TAG, "checkUpgrade()");

        // Throws unchecked if the app's own package cannot be found. The versionCode and
        // versionName select the cached upgrade keys.
        final PackageInfo pi = packageInfo();
        GluHelpers.Log.d(LOG_TAG, String.format("Current versionCode=%s, versionName=%s", pi.versionCode, pi.versionName));

        // Decided from data cached on an earlier run, before any network call. An "enforce" entry
        // for this version blocks the launch even offline.
        if (TextUtils.equals(versionedPrefString(SHAREDPREF_CACHED_FREQUENCY_VER, ""), "enforce") && versionedPrefBoolean(SHAREDPREF_CACHED_VER, false)) {
            showEnforcingObsoleteDialog();
            return;
        }

        String buildType = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        if (buildType == null)
            buildType = "google";

        // For example, package com.example.game with no BUILD_TYPE and no debug gives the path
        // ForcedUpgrade/com.example.game-google/upgrade.xml under the base address.
        String url = System.getProperty("zbs.services.url", "https://services.example") + "/ForcedUpgrade/" + getPackageName() + "-" + buildType + "/upgrade" + (GluHelpers.TRUE_DEBUG ? "-debug" : "") + ".xml";
        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        final DownloaderActivity activity = this;
        new AsyncTask<String, Object, Integer>() {
            /**
             * Results are
             *    1 : downloaded and parsed
             *    0 : using cached data
             *   -1 : exception or not found.
             */
            @Override
            protected Integer doInBackground(String... params) {
                ExecutorService executor = null;
                try {
                    URL sourceUrl = new URL(params[0]);

                    GluHelpers.Log.d(LOG_TAG, "Checking modified time");

                    executor = Executors.newSingleThreadExecutor();
                    Future<Long> requestFuture = executor.submit(getLastModifiedTimeTask(sourceUrl));
                    long serverFileTimeStamp = requestFuture.get(5, TimeUnit.SECONDS);

                    if (serverFileTimeStamp == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        // Unlike the properties check, a missing file returns -1 here, so
                        // onPostExecute launches without consulting cached upgrade data.
                        return -1;
                    }

                    GluHelpers.Log.d(LOG_TAG, "Server File: " + serverFileTimeStamp + ": " + new Date(serverFileTimeStamp));
                    GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));

                    // A matching timestamp returns 0, and onPostExecute then works only from the
                    // values cached earlier.
                    if (serverFileTimeStamp != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
                        GluHelpers.Log.d(LOG_TAG, "Downloading new upgrade file");
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                        return 0;
                    }

                    // It's important to remember that potential upgrade data will be set only when actual new
                    // upgrade file is properly downloaded and parsed.

                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    // Namespace-aware parsing; external entities are switched off where the parser
                    // supports those features, and otherwise the parser's defaults are kept.
                    saxParserFactory.setNamespaceAware(true);
                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                    try {
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        // Parser does not support these features; continue with its defaults
                    }
                    // The handler fills parallel lists (frequency, version name, version code,
                    // URL, message), and entry i of each list describes one obsolete version.
                    UpgradeXMLHandler uxmlh = new UpgradeXMLHandler();
                    xmlReader.setContentHandler(uxmlh);
                    URLConnection upgradeConn = sourceUrl.openConnection();
                    upgradeConn.setConnectTimeout(5000);
                    upgradeConn.setReadTimeout(5000);
                    // An exception while connecting or parsing escapes before the editor is
                    // created, so the old cached entries stay unchanged.
                    InputStream upgradeStream = upgradeConn.getInputStream();
                    try {
                        xmlReader.parse(new InputSource(upgradeStream));
                    } finally {
                        upgradeStream.close();
                    }

                    // The timestamp is staged in the same editor as the new data, so both are
                    // written together by the single apply below.
                    SharedPreferences.Editor editor = prefs.edit();
                    if (serverFileTimeStamp > 0)
                        editor.putLong(SHAREDPREF_LAST_UPGR_CHECK, serverFileTimeStamp);

                    // Clears every earlier cached upgrade entry for all versions. A version
                    // dropped from the server list therefore stops counting as obsolete.
                    String[] prefsKeysToRemove = {SHAREDPREF_CACHED_VER, SHAREDPREF_CACHED_FREQUENCY_VER, SHAREDPREF_CACHED_URL_VER, SHAREDPREF_CACHED_MSG_VER};
                    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                        String key = entry.getKey();
                        GluHelpers.Log.d(LOG_TAG, key + "/" + entry.getValue());
                        for (String prefixToRemove : prefsKeysToRemove) {
                            if (key.startsWith(prefixToRemove)) {
                                editor.remove(key);
                            }
                        }
                    }

                    // The loop is bounded by upgradeFrequency's size, so the other lists need at
                    // least that many entries.
                    for (int i = 0; i < uxmlh.upgradeFrequency.size(); ++i) {
                        String upgradeVersionName = uxmlh.upgradeVersionName.get(i);
                        String upgradeVersionCode = uxmlh.upgradeVersionCode.get(i);

                        GluHelpers.Log.d(LOG_TAG, "Obsolete -" +
                                      (upgradeVersionName != null ? " VN:" + upgradeVersionName : "") +
                                      (upgradeVersionCode != null ? " VC:" + upgradeVersionCode : ""));

                        // Each entry is stored under both its versionName and its versionCode when
                        // present. For example, name "1.2" with frequency "once" writes
                        // cached-ver-1.2=true and cached-nag-1.2=once, and code "12" writes the
                        // same under cached-ver-12 and cached-nag-12.
                        for (String version : new String[] {upgradeVersionName, upgradeVersionCode}) {
                            if (version != null) {
                                editor.putBoolean(SHAREDPREF_CACHED_VER + version, true)
                                        .putString(SHAREDPREF_CACHED_FREQUENCY_VER + version, uxmlh.upgradeFrequency.get(i))
                                        .putString(SHAREDPREF_CACHED_URL_VER + version, uxmlh.upgradeURL.get(i))
                                        .putString(SHAREDPREF_CACHED_MSG_VER + version, uxmlh.upgradeMessage.get(i));
                            }
                        }
                    }
                    // apply writes asynchronously, and the values are visible to prefs reads in
                    // onPostExecute right away.
                    editor.apply();

                    return 1;
                } catch (TimeoutException e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Request to load upgrade file has timed out");
                    }
                    return -1;
                } catch (Exception e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Failed to get upgrade file", e);
                    }
                    return -1;
                } finally {
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A null result counts as failure.
                int success = result != null ? result : -1;

                // True only when the current versionName or versionCode is listed as obsolete in
                // the cached data.
                boolean hasInfoForVersion = versionedPrefBoolean(SHAREDPREF_CACHED_VER, false);
                boolean shownNagOnceForThisVersionCode = prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + pi.versionCode, false);
                boolean showInfoOnceForThisVersionCode = prefs.getBoolean(SHAREDPREF_INFO_SHOWN_VC + pi.versionCode, false);
                final String cachedFrequency = versionedPrefString(SHAREDPREF_CACHED_FREQUENCY_VER, "");
                // The URL fallback is used when no URL is cached for this version; the message
                // fallback of "" means the string resource is used.
                final String cachedURL = versionedPrefString(SHAREDPREF_CACHED_URL_VER, "http://mobile.example");
                final String msg = versionedPrefString(SHAREDPREF_CACHED_MSG_VER, "");

                // Failure (-1) or an unlisted version launches normally. The "already shown"
                // checks apply only to cached data (0); a freshly parsed file (1) shows the "once"
                // nag or info dialog again.
                if (success != -1 && hasInfoForVersion) {
                    if (success == 0 && hasInfoForVersion && TextUtils.equals(cachedFrequency, "once") && shownNagOnceForThisVersionCode) {
                        GluHelpers.Log.d(LOG_TAG, "Already Displayed Nag For This Version");
                        finishOnCreate();
                    } else if (success == 0 && hasInfoForVersion && TextUtils.equals(cachedFrequency, "info") && showInfoOnceForThisVersionCode) {
                        GluHelpers.Log.d(LOG_TAG, "Already Displayed Info For This Version");
                        finishOnCreate();
                    } else if (TextUtils.equals(cachedFrequency, "maintenance")) {
                        GluHelpers.Log.d(LOG_TAG, "Version is in maintenance mode - Display popup");
                        showMaintenanceModeDialog();
                    } else if (TextUtils.equals(cachedFrequency, "info")) {
                        GluHelpers.Log.d(LOG_TAG, "Version is in info mode - Display popup");
                        // Marks the info as shown for this versionCode before the dialog appears.
                        prefs.edit().putBoolean(SHAREDPREF_INFO_SHOWN_VC + pi.versionCode, true).apply();
                        showInfoDialog(msg);
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Version Is Obsolete - Display Popup");
                        // Wi-Fi state is read only for "wififorce", which forces the upgrade only
                        // while on Wi-Fi.
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo niWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // getNetworkInfo(TYPE_WIFI) can return null on devices without Wi-Fi, and
                        // that counts as not being on Wi-Fi.
                        boolean onWiFi = niWIFI != null && niWIFI.isConnected();
                        // Cancel or negative closes the app for "force" and "enforce" always, and
                        // for "wififorce" on Wi-Fi. Every other frequency lets the user continue
                        // to the app.
                        final boolean killOnCancel = (TextUtils.equals(cachedFrequency, "force") ||
                                                      TextUtils.equals(cachedFrequency, "enforce") ||
                                                      (TextUtils.equals(cachedFrequency, "wififorce") && onWiFi));
                        // Marked when the dialog is shown, not when it is answered, so the nag
                        // appears once even if the app is killed mid-dialog.
                        if (TextUtils.equals(cachedFrequency, "once")) {
                            prefs.edit().putBoolean(SHAREDPREF_ONCE_SHOWN_VC + pi.versionCode, true).apply();
                        }

                        DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
                            // The same handler serves back-press cancel and the negative button:
                            // it finishes for forced frequencies and otherwise continues with
                            // finishOnCreate.
                            public void onCancel(DialogInterface dialog) {
                                if (killOnCancel) {
                                    GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                    finish();
                                } else {
                                    dialog.dismiss();
                                    GluHelpers.Log.d(LOG_TAG, "Launch Game");
                                    finishOnCreate();
                                }
                            }
                        };

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Upgrade opens the cached URL in a viewer and closes this
                                // activity without launching the app.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    GluHelpers.Log.d(LOG_TAG, "Launching URL: " + cachedURL);
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cachedURL)));
                                    GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                    finish();
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    oclistener.onCancel(dialog);
                                }
                            }
                        };

                        GluHelpers.Log.d(LOG_TAG, "Show Popup");
                        int iPositiveButton = stringResourceId("upgrade_button_upgrade");
                        int iMessage;
                        int iNegativeButton;
                        // "once" gets its own message and a launch button. "always", and
                        // "wififorce" off Wi-Fi, get the soft message. Other forced cases get the
                        // force text with an exit button. For example, "wififorce" on Wi-Fi gives
                        // force/exit and off Wi-Fi gives always/launch.
                        if (TextUtils.equals(cachedFrequency, "once")) {
                            iMessage = stringResourceId("upgrade_once");
                            iNegativeButton = stringResourceId("upgrade_button_launch");
                        } else if (!TextUtils.equals(cachedFrequency, "always") && !(TextUtils.equals(cachedFrequency, "wififorce") && !onWiFi)) {
                            if (killOnCancel) {
                                iMessage = stringResourceId("upgrade_force");
                                iNegativeButton = stringResourceId("upgrade_button_exit");
                            } else {
                                iMessage = stringResourceId("upgrade_always");
                                iNegativeButton = stringResourceId("upgrade_button_launch");
                            }
                        } else {
                            iMessage = stringResourceId("upgrade_always");
                            iNegativeButton = stringResourceId("upgrade_button_launch");
                        }
                        // A server-supplied message replaces the chosen string resource; only an
                        // empty or missing message falls back to it.
                        final String message = !TextUtils.isEmpty(msg)
                                ? msg
                                : getResources().getString(iMessage);

                        new AlertDialog.Builder(activity)
                                .setOnCancelListener(oclistener)
                                .setTitle(stringResourceId("upgrade_title"))
                                .setMessage(message)
                                .setPositiveButton(iPositiveButton, listener)
                                .setNegativeButton(iNegativeButton, listener)
                                .show();
                    }
                } else {
                    GluHelpers.Log.d(LOG_TAG, "Check Failed or Version Is Not Obsolete");
                    finishOnCreate();
                }
            }
        }.execute(url);
    }


    private int stringResourceId(String rname) {
        // getIdentifier returns 0 when no string of that name exists, which is turned into an
        // unchecked exception.
        int res = getResources().getIdentifier(rname, "string", getPackageName());
        if (res == 0)
            throw new RuntimeException("Resource string " + rname + " is not found");
        return res;
    }

    private PackageInfo packageInfo() {
        PackageInfo pi;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This app's own package should always be found; the checked exception is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        return pi;
    }

    private String versionedPrefString(String preferenceName, String defaultValue) {
        PackageInfo pi = packageInfo();
        // The versionName key wins and the versionCode key is the fallback. For example, with name
        // "1.2" and code 12, cached-nag-1.2 is read first and cached-nag-12 only if it is absent.
        return prefs.getString(preferenceName + pi.versionName, prefs.getString(preferenceName + pi.versionCode, defaultValue));
    }

    private boolean versionedPrefBoolean(String preferenceName, boolean defaultValue) {
        PackageInfo pi = packageInfo();
        // Same lookup order as versionedPrefString, applied to boolean values.
        return prefs.getBoolean(preferenceName + pi.versionName, prefs.getBoolean(preferenceName + pi.versionCode, defaultValue));
    }

    private void showEnforcingObsoleteDialog() {
        GluHelpers.Log.d(LOG_TAG, "Enforcing Obsolete");

        // Cancel and the exit button both finish; this dialog has no path into the app.
        DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Read when the button is clicked, not when the dialog is built, with a fixed
                    // fallback URL.
                    String homeUrl = versionedPrefString(SHAREDPREF_CACHED_URL_VER, "http://mobile.example");
                    GluHelpers.Log.d(LOG_TAG, "Launching URL: " + homeUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(homeUrl)));
                    GluHelpers.Log.d(LOG_TAG, "Killing Game");
                    finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    oclistener.onCancel(dialog);
                }
            }
        };

        // The cached server message is preferred; the "upgrade_force" string is the default when
        // no message is cached.
        final String message = versionedPrefString(SHAREDPREF_CACHED_MSG_VER, getResources().getString(stringResourceId("upgrade_force")));
        GluHelpers.Log.d(LOG_TAG, "Show Popup");
        new AlertDialog.Builder(this)
                .setTitle(stringResourceId("upgrade_title"))
                .setOnCancelListener(oclistener)
                .setMessage(message)
                .setPositiveButton(stringResourceId("upgrade_button_upgrade"), listener)
                .setNegativeButton(stringResourceId("upgrade_button_exit"), listener)
                .show();
    }

    private void showMaintenanceModeDialog() {
        DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            // The single button behaves like cancel and closes the activity.
            public void onClick(DialogInterface dialog, int which) {
                oclistener.onCancel(dialog);
            }
        };

        new AlertDialog.Builder(this)
                .setOnCancelListener(oclistener)
                .setMessage(stringResourceId("upgrade_maintenance"))
                .setPositiveButton(stringResourceId("upgrade_button_exit"), listener)
                .show();
    }

    private void showInfoDialog(String msg) {
        DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            // Despite the log text, cancelling the info dialog continues the launch through
            // finishOnCreate, just like the button.
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finishOnCreate();
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    GluHelpers.Log.d(LOG_TAG, "Launch Game");
                    finishOnCreate();
                }
            }
        };

        int iMessage = stringResourceId("upgrade_info");
        // A non-empty server message replaces the "upgrade_info" string.
        final String message = !TextUtils.isEmpty(msg) ? msg : getResources().getString(iMessage);

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setOnCancelListener(oclistener)
                .setPositiveButton(stringResourceId("upgrade_button_launch"), listener)
                .show();
    }
}
