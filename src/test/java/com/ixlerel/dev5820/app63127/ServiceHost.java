package com.ixlerel.dev5820.app63127;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part for the app's services, which Robolectric leaves to the test: it starts the
 * app's process afresh, creates the bound services and hands their binders to bindService(), and
 * delivers the intents the app starts (startService, PendingIntents) to the services, one at a
 * time, as Android would.
 */
final class ServiceHost {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Each class other than an IntentService has one instance, reused for
     * later starts as a running service would be.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Start ids grow across every delivered start, beginning at 1.
     */
    private int startId;

    ServiceHost() {
        // A new app process: no receiver of an earlier test's activity is left listening.
        try {
            // The support library keeps its singleton in this private static field. If the field
            // is renamed, construction fails with an AssertionError.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The player is bound with several actions, the cache with a plain intent.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), bindable(AudioService.class));
        // The cache is matched by this exact intent, since the app binds it with a plain intent.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(application, AudioCacheService.class),
                new ComponentName(application, AudioCacheService.class),
                bindable(AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) running.get(serviceClass.getName());
    }

    private IBinder bindable(Class<? extends Service> serviceClass) {
        final Service service = Robolectric.buildService(serviceClass).create().get();
        running.put(serviceClass.getName(), service);
        // The service is created once here and then shared by every bindService() call.
        return service.onBind(new Intent());
    }

    /** Lets the main looper settle and runs every started intent until none is left. */
    void settle() {
        final ShadowApplication shadow = shadowOf(application);
        // Idling first records the starts made by work still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A delivered intent may start others. Idling after each one queues those, and the loop
        // ends only when no start is left.
        while ((intent = shadow.getNextStartedService()) != null) {
            // Bind intents are skipped because the constructor already created those services.
            if (!isBindIntent(intent)) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric records bindService() like a start; these are the intents the app binds with. */
    private boolean isBindIntent(Intent intent) {
        // filterEquals compares action, data, type, component and categories but not extras, so
        // any start with the same action and component counts as a bind.
        return intent.filterEquals(new Intent("com.ixlerel.dev5820.app63127.audio.action.START",
                null, application, AudioService.class))
                || intent.filterEquals(new Intent(application, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        final Class<? extends Service> serviceClass;
        try {
            // Only explicit intents are handled. getComponent() must be set.
            serviceClass = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Every intent gets a fresh IntentService, handled on the test thread before the next
            // intent is taken.
            Robolectric.buildIntentService(
                    (Class<? extends IntentService>) serviceClass, intent).create().handleIntent();
        } else {
            Service service = running.get(serviceClass.getName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                running.put(serviceClass.getName(), service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
