package app;

import android.content.Context;

/**
 * Holds the application context for the probe stacks, which are created far from any activity.
 */
public class AppContextHolder {
    public static Context appContext;

    public static final AppContextHolder INSTANCE = new AppContextHolder();

    /** Told when the activity pauses and resumes (ProbeSession stops its link on pause). */
    public interface LifecycleListener {
        void onResume();

        void onPause();
    }

    /** Told when the probe's frame is done or failed (ProbeConnection ends its link on done). */
    public interface FrameCallback {
        void onFrameDone();

        void onFrameError();
    }

    public final java.util.List<LifecycleListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final java.util.List<FrameCallback> callbacks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Stores a non-null context as context() does and returns the one holder. */
    public static AppContextHolder getInstance(Context context) {
        context(context);
        return INSTANCE;
    }

    public void register(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void unregister(LifecycleListener listener) {
        listeners.remove(listener);
    }

    public void addCallback(FrameCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(FrameCallback callback) {
        callbacks.remove(callback);
    }

    /** The activity paused: tells every registered listener. */
    public void onPause() {
        for (LifecycleListener l : listeners) {
            l.onPause();
        }
    }

    public void onResume() {
        for (LifecycleListener l : listeners) {
            l.onResume();
        }
    }

    /** The probe's frame is done: tells every frame callback. */
    public void onFrameDone() {
        for (FrameCallback c : callbacks) {
            c.onFrameDone();
        }
    }

    public void onFrameError() {
        for (FrameCallback c : callbacks) {
            c.onFrameError();
        }
    }

    /**
     * Stores a non-null context and returns the one held.
     */
    public static synchronized Context context(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return appContext;
    }
}
