// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): keeps the kits given to the first
// with() call for the rest of the process, as the real one does.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<Class<? extends Kit>, Kit>();

    /**
     * Each kit is only handed the application context and recorded by its class. Unlike the real
     * Fabric, no kit initialization task is run, so a kit is ready as soon as with() returns.
     */
    private Fabric(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            kit.injectParameters(context);
            this.kits.put(kit.getClass(), kit);
            names.append(' ').append(kit.getIdentifier()).append(" [Version: ").append(kit.getVersion()).append(']');
        }
        Log.d(TAG, "Initializing Fabric with the following kits:" + names);
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context.getApplicationContext(), kits);
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        return fabric == null ? null : type.cast(fabric.kits.get(type));
    }
}
