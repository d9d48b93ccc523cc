package device;

import android.content.Context;
import android.renderscript.RenderScript;

import app.ultrasound.RenderProcessor;

/**
 * Application-wide state of the USB/UDP probe path: the application context (MyApplication), the
 * RenderScript context and processor DeviceLinkManager creates for frame rendering, and whether
 * the path is enabled and scanning. It is ready once the renderer is in place and it is enabled.
 */
public class DeviceManager {
    public static final DeviceManager INSTANCE = new DeviceManager();

    public Context context;
    public RenderScript renderScript;
    public RenderProcessor processor;
    public volatile boolean enabled;
    public volatile boolean scanning;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void init(RenderScript renderScript, RenderProcessor processor) {
        this.renderScript = renderScript;
        this.processor = processor;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public boolean isReady() {
        return enabled && processor != null;
    }
}
