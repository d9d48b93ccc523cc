package startup;

import android.content.Context;

import app.AppContextHolder;
import app.ultrasound.DeviceLinkManager;

/**
 * Sets up the app-wide context holder the probe stacks read and the USB/UDP link manager, which
 * the login screen's probe poll and the main screen reach without a context, when the app starts.
 * (The preference store is made before, when MyApplication's base context reads the saved
 * language.)
 */
public class AppInitializer {

    public AppInitializer(Context context) {
        AppContextHolder.getInstance(context);
        DeviceLinkManager.getInstance(context);
    }
}
