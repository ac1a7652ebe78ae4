// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK): a component that Fabric.with starts with
// the application context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    void injectParameters(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getIdentifier();

    public abstract String getVersion();
}
