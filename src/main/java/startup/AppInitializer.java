package startup;

import android.content.Context;

import app.AppContextHolder;
import app.ultrasound.PrefsStore;

/**
 * Sets up the app-wide stores when the app starts: the preference store (AppHelper and the probe
 * stacks reach it with getInstance(null)) and the context holder, both on the application context.
 */
public class AppInitializer {

    public AppInitializer(Context context) {
        PrefsStore.getInstance(context.getApplicationContext());
        AppContextHolder.getInstance(context);
    }
}
