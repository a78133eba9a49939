/*
 * Runs the SDK's start-up and follows the app's activities. start() runs once: it stores the
 * context and params, fills MRGSApplicationImpl, registers for activity callbacks, creates the
 * modules by reflection, then starts MRGSTransferManager and asks it for the config. The config
 * answer, or its failure, calls startModules, which inits the modules once. After that, activity
 * starts and stops go to the started modules that follow the lifecycle. The started list holds the
 * activities between start and stop: its first entry marks the app coming to the front, and its
 * emptying marks the app going to the back.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.identifier.MRGSAdvertisingIdClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core. service() loads the modules that MRGSModules names and the build holds, asks
 * the server for the config (action "config"), then starts each module with the params, the
 * modules' params and the config's sections, and passes the activities' starts and stops on.
 */
public final class MRGServiceImpl extends MRGService
        implements MRGSTransferManager.MRGSTransferManagerDelegate, Application.ActivityLifecycleCallbacks {

    public static final String ACTION_CONFIG = "config";

    private static final MRGServiceImpl instance = new MRGServiceImpl();

    private volatile Context context;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile boolean initialized;
    private volatile boolean modulesStarted;
    private MRGServiceParams params;
    private MRGSHost host;
    private Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
    private final List<MRGSModule> modules = new ArrayList<>();
    private final List<MRGSModule> startedModules = new ArrayList<>();
    /**
     * Activities that have started and not yet stopped, in start order; the contains check keeps
     * each one in the list at most once.
     */
    private final List<Activity> started = new ArrayList<>();

    public static MRGServiceImpl getInstance() {
        return instance;
    }

    private MRGServiceImpl() {
    }

    /** Keeps the app's context; an activity also becomes the current one. */
    public static void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        // The application context is stored so this singleton holds no activity; the activity
        // itself is kept only through a weak reference.
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (context instanceof Activity) {
            instance.currentActivity = new WeakReference<>((Activity) context);
        }
    }

    public synchronized void start(Context context, MRGServiceParams params, MRGSModuleParams... moduleParams) {
        // A second call is ignored along with its params; only reset() clears this flag.
        if (initialized) {
            MRGSLog.d("MRGService already started");
            return;
        }
        MRGSLog.d("MRGService start: " + params);
        setAppContext(context);
        this.params = params;
        this.host = new MRGSHost();
        // Params are keyed by their runtime class, so a second object of the same class replaces
        // the first.
        for (MRGSModuleParams p : moduleParams) {
            this.moduleParams.put(p.getClass(), p);
        }
        MRGSApplicationImpl.getInstance().start(this.context, params);
        Bundle advertising = new Bundle();
        advertising.putString("billing", params.getPlatform().billingName);
        MRGSAdvertisingIdClient.init(advertising);
        DeviceUtils.fetchAdvertisingId(this.context);
        // Lifecycle callbacks can be registered only on an Application; if setAppContext kept a
        // plain context, no activity events arrive.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(this);
        }
        // The calling activity is counted as started, so it becomes the first activity when the
        // modules start; if its own onActivityStarted arrives later, the contains check skips it.
        if (context instanceof Activity) {
            started.add((Activity) context);
        }
        loadModules();
        initialized = true;
        // The "config" delegate is registered before the request is sent so that the answer finds
        // this object. The transfer manager starts first, so serviceApi() returns the real API and
        // not the deferred one.
        registerTransferManagerDelegate(ACTION_CONFIG, this);
        MRGSTransferManager.start(params.getAppId(), host);
        MRGSTransferManager.serviceApi().config();
    }

    private void loadModules() {
        for (MRGSModules m : MRGSModules.values()) {
            // A module whose class isn't in the build is skipped silently; one that exists but
            // can't be created is logged and skipped, and the other modules still load.
            if (!MRGSReflection.isClassExists(m.className)) {
                continue;
            }
            try {
                modules.add((MRGSModule) MRGSReflection.createDeclaredInstance(m.className).getOriginalInstance());
            } catch (ReflectiveOperationException | RuntimeException e) {
                MRGSLog.error("MRGService can't load " + m.moduleName, e);
            }
        }
    }

    /** The config came: the modules start with it (only the first time), then hear of it. */
    @Override
    public void uploadFinished(String answer, MRGSMap requestData) {
        JSONObject config;
        try {
            JSONObject json = new JSONObject(answer);
            // The config may come wrapped in a "response" object or as the top-level object. Text
            // that isn't JSON becomes an empty config, so the modules still start.
            config = json.optJSONObject("response") != null ? json.getJSONObject("response") : json;
        } catch (JSONException e) {
            MRGSLog.error("MRGService config is no JSON: " + e);
            config = new JSONObject();
        }
        MRGSRemoteConfig.getInstance().update(config);
        // Modules start with the first config only; a later answer just updates the remote config
        // and tells the listeners.
        startModules(sections(config));
        // Listeners are drawn from all loaded modules, so a module whose init failed still hears
        // of the config.
        for (MRGSModule module : modules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(MRGSRemoteConfig.getInstance().getLatestConfig());
            }
        }
    }

    /** No config: the modules start without one. */
    @Override
    public void uploadFailed(MRGSMap requestData, String error, MRGSMap sendingParams) {
        MRGSLog.error("MRGService config failed: " + error);
        // After a failure, the modules start with no sections, and a config that arrives later
        // won't start them again.
        startModules(Collections.emptyMap());
    }

    /** The config's object values, by key. */
    static Map<String, JSONObject> sections(JSONObject config) {
        Map<String, JSONObject> sections = new LinkedHashMap<>();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only object values become sections: {"billing": {...}, "ttl": 60} gives just
            // "billing".
            JSONObject section = config.optJSONObject(key);
            if (section != null) {
                sections.put(key, section);
            }
        }
        return sections;
    }

    private void startModules(Map<String, JSONObject> config) {
        // The flag is set before any init runs, so a second config answer or failure returns here
        // instead of starting the modules twice.
        if (modulesStarted) {
            return;
        }
        modulesStarted = true;
        List<OnIntegrationInterceptor> interceptors = new ArrayList<>();
        for (MRGSModule module : modules) {
            boolean ok;
            try {
                // A RuntimeException counts as a failure for that module alone, and the loop goes
                // on with the rest.
                ok = module.init(this, params, moduleParams, config);
            } catch (RuntimeException e) {
                MRGSLog.error("MRGService module " + module.getName() + " failed to start", e);
                ok = false;
            }
            MRGSLog.d("MRGService module " + module.getName() + " " + module.getVersionString() + (ok ? " started" : " failed"));
            if (ok) {
                startedModules.add(module);
            }
            // Interceptors are collected whether or not their module started.
            if (module instanceof OnIntegrationInterceptor) {
                interceptors.add((OnIntegrationInterceptor) module);
            }
        }
        // Activities that started before the modules were ready get their onStart now, in order,
        // and the first one also gets onAppStart; the loop runs over a copy of the list.
        for (Activity activity : new ArrayList<>(started)) {
            for (MRGSModule module : startedModules) {
                if (module instanceof MRGSLifecycleModule) {
                    if (activity == started.get(0)) {
                        ((MRGSLifecycleModule) module).onAppStart(activity);
                    }
                    ((MRGSLifecycleModule) module).onStart(activity);
                }
            }
        }
        // The integration check runs only when the params are debuggable.
        if (params.isDebuggable()) {
            MRGSIntegrationCheck.check(interceptors);
        }
    }

    /** The modules loaded, in the order of MRGSModules. */
    public List<MRGSModule> getModules() {
        return Collections.unmodifiableList(modules);
    }

    /** The modules whose init succeeded. */
    public List<MRGSModule> getStartedModules() {
        return Collections.unmodifiableList(startedModules);
    }

    public boolean areModulesStarted() {
        return modulesStarted;
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    public Context getContext() {
        return context;
    }

    public MRGSHost getHost() {
        // Before start(), or after reset(), each call builds a new host from the system property.
        return host != null ? host : new MRGSHost();
    }

    public MRGServiceParams getParams() {
        return params;
    }

    public String getAppsFlyerId() {
        return DeviceUtils.getAppsFlyerId();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean isAppActive() {
        return !started.isEmpty();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The current activity is updated even when the activity is already tracked.
        currentActivity = new WeakReference<>(activity);
        if (started.contains(activity)) {
            return;
        }
        started.add(activity);
        // Until the modules start, activities are only recorded, and startModules replays them
        // later.
        if (!modulesStarted) {
            return;
        }
        for (MRGSModule module : startedModules) {
            if (module instanceof MRGSLifecycleModule) {
                // A size of 1 after the add means this is the only started activity, so the app
                // has just come to the front.
                if (started.size() == 1) {
                    ((MRGSLifecycleModule) module).onAppStart(activity);
                }
                ((MRGSLifecycleModule) module).onStart(activity);
            }
        }
    }

    /** The app going to the back also sends the metrics and tracker events that wait. */
    @Override
    public void onActivityStopped(Activity activity) {
        // An activity that isn't tracked, such as one that started before the callbacks were
        // registered, is ignored.
        if (!started.remove(activity)) {
            return;
        }
        // Waiting metrics and tracker events are flushed when the last activity stops, even if the
        // modules haven't started yet.
        if (started.isEmpty()) {
            MetricsCenter.getInstance().flush();
            Tracker.getInstance().flush();
        }
        if (!modulesStarted) {
            return;
        }
        for (MRGSModule module : startedModules) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStop(activity);
                // For each module, onStop comes first, and onAppStop follows only when no activity
                // is left.
                if (started.isEmpty()) {
                    ((MRGSLifecycleModule) module).onAppStop(activity);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only a reference that points to the destroyed activity is cleared.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /** Forgets the start (for tests). */
    static void reset() {
        synchronized (instance) {
            // Undoes what start() set up: the lifecycle callbacks, the flags and lists, the
            // transfer manager and the app's id and secret. The params and the context stay as
            // they were.
            if (instance.context instanceof Application) {
                ((Application) instance.context).unregisterActivityLifecycleCallbacks(instance);
            }
            instance.initialized = false;
            instance.modulesStarted = false;
            instance.modules.clear();
            instance.startedModules.clear();
            instance.started.clear();
            instance.moduleParams = new HashMap<>();
            instance.currentActivity = new WeakReference<>(null);
            instance.host = null;
            MRGSTransferManager.reset();
            MRGSApplicationImpl.getInstance().reset();
        }
    }
}
