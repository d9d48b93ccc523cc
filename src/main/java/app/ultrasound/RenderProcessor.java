package app.ultrasound;

import android.renderscript.RenderScript;

/**
 * Frame rendering on a RenderScript context (DeviceLinkManager.startServices creates it and hands
 * it to DeviceManager). release destroys the context.
 */
public class RenderProcessor {
    public RenderScript renderScript;

    public RenderProcessor(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public void release() {
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }
}
