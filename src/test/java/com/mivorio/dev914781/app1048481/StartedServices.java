package com.mivorio.dev914781.app1048481;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the services that the code under test starts, which Robolectric only records: each service
 * is created once, each start goes through its onStartCommand, and an IntentService does the work
 * on its own worker thread, as on a device.
 */
final class StartedServices {
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private int startId;

    /** Hands each recorded start to its service, without waiting for the work. */
    void deliver() throws Exception {
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Delivers the starts and waits for the workers and the main looper until nothing more is started. */
    void settle() throws Exception {
        do {
            deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }

    void destroy() {
        for (Service service : services.values()) service.onDestroy();
    }
}
