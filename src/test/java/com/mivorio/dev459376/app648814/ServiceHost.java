package com.mivorio.dev459376.app648814;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves out: it creates the app's services named in the
 * manifest, hands their binders to bindService, delivers startService intents to them and runs
 * the main looper while their worker threads finish. Used by the start and by the tests.
 */
public final class ServiceHost {

    private final Application app;
    private final ShadowApplication shadowApp;
    private final Map<String, Service> services = new HashMap<>();
    /** Last start id given to each unbound service: Android ends it once it stops itself. */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) throws Exception {
        this.app = app;
        this.shadowApp = shadowOf(app);
        // A new process: the playlist managers hold no playlist yet.
        Podcast24479_PlaylistManager.setCurrentPlaylist(null);
        Podcast24480_PlaylistManager.setCurrentPlaylist(null);
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // The cache first: the player binds it as it is created.
        java.util.Arrays.sort(infos, (a, b) -> Boolean.compare(
                !a.name.equals(AudioCacheService.class.getName()),
                !b.name.equals(AudioCacheService.class.getName())));
        for (ServiceInfo info : infos) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            services.put(info.name, service);
            ComponentName name = new ComponentName(app, type);
            IBinder binder = service.onBind(new Intent(app, type));
            if (binder == null) {
                lastStartIds.put(info.name, 0);
                continue;
            }
            if (type == AudioCacheService.class) {
                // The screens and the player bind the cache with its START action.
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app, type), name, binder);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(P + "AudioCache.action.START").setComponent(name), name, binder);
            } else if (type == AudioService.class) {
                shadowApp.setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    static final String P = "com.mivorio.dev459376.app648814.";

    @SuppressWarnings("unchecked")
    public <S extends Service> S get(Class<S> type) {
        return (S) services.get(type.getName());
    }

    /** Delivers the started intents and runs the main looper for about the given time. */
    public void settle(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs services and the main looper until the condition holds; false on time-out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStarted();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs until the playlist managers have answered every request of this test (false on time-out):
     * they count them in static fields, which outlive a test as they would not outlive a process.
     */
    public boolean finishPlaylistRequests() {
        return runUntil(() -> !Podcast24479_PlaylistManager.isStarted(app)
                && !Podcast24480_PlaylistManager.isStarted(app), 10000);
    }

    private void deliverStarted() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                continue;
            }
            Integer lastStartId = lastStartIds.get(name);
            if (lastStartId != null && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartId) {
                service.onDestroy();
                service = Robolectric.buildService(service.getClass()).create().get();
                services.put(name, service);
            }
            if (lastStartId != null) {
                lastStartIds.put(name, startId + 1);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
