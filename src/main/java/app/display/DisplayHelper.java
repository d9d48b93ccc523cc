/*
 * Wraps the platform DisplayManager so callers can look up a display by id, list all displays, or
 * list the displays in one category, through a per-context cached instance. Every query fetches
 * the display service from the stored context at call time, so nothing about the displays
 * themselves is cached.
 */
package app.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

/**
 * Helper to get system display
 */
public final class DisplayHelper {
    public static final WeakHashMap<Context, DisplayHelper> INSTANCES = new WeakHashMap<>();

    public static final String CATEGORY_PRESENTATION = DisplayManager.DISPLAY_CATEGORY_PRESENTATION;

    public final Context context;

    public DisplayHelper(Context context) {
        this.context = context;
    }

    /** one cached helper per context */
    @NonNull
    public static DisplayHelper getInstance(@NonNull Context context) {
        // The map is locked so concurrent callers for one context get the same helper; the key is
        // the caller's context, held weakly, while the helper keeps the application context.
        synchronized (INSTANCES) {
            DisplayHelper helper = INSTANCES.get(context);
            if (helper == null) {
                helper = new DisplayHelper(context.getApplicationContext());
                INSTANCES.put(context, helper);
            }
            return helper;
        }
    }

    @Nullable
    public Display getDisplay(int displayId) {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
    }

    @NonNull
    public Display[] getDisplays() {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
    }

    @NonNull
    public Display[] getDisplaysByCategory(@Nullable String category) {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays(category);
    }
}
