/*
 * Entry point for loading an ad placement. load refuses when the app is disabled and then, if
 * settings-based placement filtering is on, refuses ids not in the configured set; each refusal is
 * logged and returned at once as an error value. Otherwise it runs a LoadPlacementTask on the
 * background coroutine context and suspends until the task finishes. The constructor combines the
 * caller's dependencies with shared defaults for the repository, clock and settings, plus a load
 * cache of its own.
 */
package com.weldedor.android.xmediator.core.internal;

import android.app.Application;

import com.etermax.xmediator.core.api.entities.CustomProperties;
import com.etermax.xmediator.core.domain.core.EitherKt;
import com.etermax.xmediator.core.utils.XMediatorToggles;

import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.BuildersKt;

public final class PlacementLoader {
    public final Application application;
    public final AdapterRegistry adapterRegistry;
    public final Clock clock;
    public final ConfigProvider configProvider;
    public final EventData eventData;
    public final CoroutineContexts coroutineContexts;
    public final LoadCache loadCache;
    public final PlacementRepository placementRepository;
    public final PlacementSettings placementSettings;

    /**
     * Every argument except application is null-checked. The cast requires CoreDependencies to
     * hold a DefaultPlacementSettings, otherwise ClassCastException is thrown.
     */
    public PlacementLoader(Application application, AdapterRegistry adapterRegistry, EventData eventData, ConfigProvider configProvider, CoroutineContexts coroutineContexts) {
        PlacementRepository repository = PlacementRepository.INSTANCE;
        Clock defaultClock = Clock.INSTANCE;
        // Each loader creates its own cache, so loads cached by one loader are not visible to
        // another.
        DefaultLoadCache defaultLoadCache = new DefaultLoadCache();
        DefaultPlacementSettings defaultPlacementSettings = (DefaultPlacementSettings) CoreDependencies.placementSettings.getValue();
        adapterRegistry.getClass();
        eventData.getClass();
        configProvider.getClass();
        coroutineContexts.getClass();
        defaultPlacementSettings.getClass();
        this.application = application;
        this.placementRepository = repository;
        this.adapterRegistry = adapterRegistry;
        this.clock = defaultClock;
        this.eventData = eventData;
        this.configProvider = configProvider;
        this.loadCache = defaultLoadCache;
        this.coroutineContexts = coroutineContexts;
        this.placementSettings = defaultPlacementSettings;
    }

    public final Object load(LoadRequest loadRequest, Continuation continuation) {
        String str = loadRequest.placementId;
        CustomProperties customProperties = loadRequest.customProperties;
        XMediatorToggles xMediatorToggles = XMediatorToggles.INSTANCE;
        // The app-disabled check runs first, so it takes priority over the placement check.
        if (xMediatorToggles.isAppDisabled$com_weldedor_android_xmediator_core()) {
            PlacementLog.log(String.valueOf(this.eventData), () -> appDisabledMessage(str));
            return EitherKt.error(AppDisabledError.INSTANCE);
        }
        if (xMediatorToggles.isUseSettingsPlacementsEnabled$com_weldedor_android_xmediator_core()) {
            PlacementSettings settings = this.placementSettings;
            settings.getClass();
            str.getClass();
            Set set = (Set) ((DefaultPlacementSettings) settings).placementIds;
            // A null id set allows every placement, while a non-null set allows only the ids it
            // holds, so an empty set rejects all. With {"p1"}, "p1" loads and "p2" is refused.
            if (!(set != null ? set.contains(str) : true)) {
                PlacementLog.log(String.valueOf(this.eventData), () -> placementDisabledMessage(str));
                return EitherKt.error(PlacementDisabledError.INSTANCE);
            }
        }
        // The task runs on the background context, and load returns whatever the task produces
        // once withContext resumes.
        return BuildersKt.withContext((CoroutineContext) this.coroutineContexts.backgroundContext.getValue(), new LoadPlacementTask(this, str, customProperties, loadRequest, null), continuation);
    }

    /**
     * Builds the log text for a placement rejected by the settings filter.
     */
    public static final String placementDisabledMessage(String placementId) {
        return "Placement disabled, placement_id = " + placementId + " is not valid skipping load";
    }

    /**
     * Builds the log text for a load skipped because the app is disabled.
     */
    public static final String appDisabledMessage(String placementId) {
        return "App disabled, placement_id = " + placementId + " skipping load";
    }
}
