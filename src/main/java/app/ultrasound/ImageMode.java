package app.ultrasound;

import java.io.Serializable;

import org.json.JSONObject;

import app.scan.ScanController;

public class ImageMode implements Serializable {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    /**
     * depth holds the STATE_IDLE or STATE_ACTIVE state set by switchMode and returned by getDepth.
     * setDepth writes maxDepth instead.
     */
    public int depth = 0;
    public int maxDepth = 64;
    public DeviceLinkManager deviceLink;
    public FrameBuffer frameBuffer;
    public Profile profile;

    public void writeBuffer(byte[] data) {
    }
    public void readBuffer(byte[] data) {
    }
    public void setFlag(boolean flag) {}


    public byte[] getBuffer(int flags) {
        return null;
    }
    /**
     * Leaving STATE_ACTIVE stops the ScanController before the state changes. Switching to the
     * current state does nothing.
     */
    public void switchMode(int targetMode) {
        if (depth != targetMode) {
            if (depth == STATE_ACTIVE) {
                ScanController.instance().stop();
            }
            depth = targetMode;
        }
    }
    public boolean isReady() {
        return false;
    }
    public boolean isBusy() {
        return false;
    }
    public boolean isEnabled() {
        return false;
    }
    public void setActive(boolean active) {
        // Without a device link the call is silently dropped.
        if (deviceLink != null) {
            deviceLink.notifyState(active);
        }
    }
    public void setValueC(int flags) {

    }
    public void setValueD(int flags) {

    }

    public void setValueZ(int flags) {

    }
    public void resetState() {}

    public void onEnter() {}
    public void onExit() {}
    public void onPause() {}
    public void onResume() {}
    public void onReset() {}
    public void loadJson(JSONObject data) {

    }

    public int getMaxDepth() {
        return maxDepth;
    }
    public int getMinDepth() {
        return 0;
    }
    public int getDefaultDepth() {
        return 30;
    }
    public int getDepth() {
        return depth;
    }
    /**
     * Null counts as empty. Two null or empty inputs return null, not an empty array. For example,
     * 3 bytes + 2 bytes gives a new 5-byte array, a then b.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        int al = 0;
        if (a != null) {
            al += a.length;
        }
        if (b != null) {
            al += b.length;
        }
        if (al > 0)
        {
            byte[] dst = new byte[al];
            int p = 0;
            if (a != null) {
                System.arraycopy(a, 0, dst, p , a.length);
                p += a.length;
            }
            if (b != null) {
                System.arraycopy(b, 0, dst, p, b.length);
            }

            return dst;
        } else {
            return null;
        }
    }

    public void onFrameStart() {
    }
    public void onFrameEnd() {
    }

    // Clamps to [0, curveSize - 1]
    public void setDepth(int depth) {
        if (depth < 0) {
            depth = 0;
        } else {
            // profile must be set first or this throws NullPointerException. With curveSize 128,
            // 200 becomes 127 and 64 stays 64.
            int curveSize = this.profile.gainCurve.curveSize;
            if (depth >= curveSize) {
                this.maxDepth = curveSize - 1;
                return;
            }
        }
        this.maxDepth = depth;
    }
}
