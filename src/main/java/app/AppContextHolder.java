package app;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Holds the application context for the probe stacks, which are created far from any activity, and
 * the probe attached over USB (DeviceLinkManager's watcher looks for it first).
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

    /** A probe attached over USB: its name, the device, and the serial number and tag it reports. */
    public static class AttachedDevice {
        public final String name;
        public final UsbDevice usbDevice;
        public final String serialNumber;
        public final String tag;

        public AttachedDevice(String name, UsbDevice usbDevice, String serialNumber, String tag) {
            this.name = name;
            this.usbDevice = usbDevice;
            this.serialNumber = serialNumber;
            this.tag = tag;
        }
    }

    public volatile AttachedDevice attachedDevice;

    public AttachedDevice getAttachedDevice() {
        return attachedDevice;
    }

    /** The USB layer reports a probe (non-null) or its removal (null). */
    public void setAttachedDevice(AttachedDevice device) {
        attachedDevice = device;
    }

    /** The attached probe's serial number, "" when none is attached. */
    public static String getSerialNumber() {
        AttachedDevice d = INSTANCE.attachedDevice;
        return d != null && d.serialNumber != null ? d.serialNumber : "";
    }

    /** The attached probe's tag, "" when none is attached. */
    public static String getTag() {
        AttachedDevice d = INSTANCE.attachedDevice;
        return d != null && d.tag != null ? d.tag : "";
    }

    /** The USB link stops: the attached probe is forgotten. */
    public void stop() {
        attachedDevice = null;
    }

    /** Drops the listeners, callbacks and attached probe; the context stays for the next user. */
    public void release() {
        stop();
        listeners.clear();
        callbacks.clear();
    }
}
