package app.ultrasound;

import android.content.Context;

/**
 * The context the probe modules (profiles, sessions) are registered under. DeviceLinkManager sets
 * it when it starts its services and clears it (null) on release.
 */
public class ModuleRegistry {
    public static Context context;

    public static synchronized void init(Context context) {
        ModuleRegistry.context = context;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
