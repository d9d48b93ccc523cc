package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import usb.UsbDeviceRegistry;

/**
 * Watches how the probe is reached and tells the activity when that changes: state 1 while a
 * known USB probe is attached (the USB/UDP stack), else state 2 (a wireless probe, the Wi-Fi
 * stack). It checks every second while monitoring and not paused, on the main thread; a dirty
 * flag makes the next check report the state even when it is unchanged.
 */
public class PatientProvider {
    public static PatientProvider instance;

    public interface Callback {
        void onStateChanged(int state);
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public List<String> networkNames = new ArrayList<>();
    public List<String> probeNames = new ArrayList<>();
    public Callback callback;
    public boolean monitoring;
    public boolean paused;
    public boolean dirty = true;
    public int state;

    public PatientProvider(Context context) {
        this.context = context;
    }

    /** The provider; a null context gives the existing one. */
    public static synchronized PatientProvider getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new PatientProvider(context.getApplicationContext());
        }
        return instance;
    }

    public void setNetworkNames(List<String> names) {
        networkNames = names;
    }

    public void setProbeNames(List<String> names) {
        probeNames = names;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setMonitoring(boolean on) {
        boolean start = on && !monitoring;
        monitoring = on;
        if (start) {
            handler.post(this::check);
        }
    }

    public void check() {
        if (!monitoring) {
            return;
        }
        if (!paused) {
            UsbDeviceRegistry usb = UsbDeviceRegistry.getInstance(null);
            int now = usb != null && usb.findAttached() != null ? 1 : 2;
            if (now != state || dirty) {
                state = now;
                dirty = false;
                if (callback != null) {
                    callback.onStateChanged(now);
                }
            }
        }
        handler.postDelayed(this::check, 1000);
    }
}
