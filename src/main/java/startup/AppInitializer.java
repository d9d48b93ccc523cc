package startup;

import android.content.Context;

import app.AppContextHolder;

/**
 * Sets up the app-wide context holder the probe stacks read when the app starts. (The preference
 * store is made before, when MyApplication's base context reads the saved language.)
 */
public class AppInitializer {

    public AppInitializer(Context context) {
        AppContextHolder.getInstance(context);
    }
}
