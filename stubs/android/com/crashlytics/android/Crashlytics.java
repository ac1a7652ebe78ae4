// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, a Fabric kit):
// the remote report service is replaced by android.util.Log; messages and non-fatal exceptions
// are written there once the kit has been started with Fabric.with(context, new Crashlytics()).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "2.x-stand-in";
    }

    private static boolean ensureFabricWithCalled(String msg) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            Log.e(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) " + msg);
            return false;
        }
        return true;
    }

    public static void log(String msg) {
        if (ensureFabricWithCalled("prior to logging messages.")) {
            Log.d(TAG, msg);
        }
    }

    public static void logException(Throwable throwable) {
        if (ensureFabricWithCalled("prior to logging exceptions.")) {
            Log.w(TAG, "Non-fatal exception logged", throwable);
        }
    }
}
