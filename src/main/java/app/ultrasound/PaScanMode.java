package app.ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * profile must be a SwitchableProbe. The methods here cast it and throw ClassCastException
 * otherwise.
 */
public class PaScanMode extends ImageMode {

    public boolean paEnabled;

    public boolean paModeFlag;
    public boolean paSyncLockFlag;

    /** Read live from the active probe. */
    private boolean isPaActive() {
        return ((SwitchableProbe) profile).activeProbe.isCalibrated();
    }

    @Override
    public byte[] buildCommand(int flag) {
        Profile profile = ((SwitchableProbe) this.profile).activeProbe;
        byte[] buf = super.buildCommand(flag);

        // Non-dual probes and a null packet pass through unchanged.
        if (!profile.isDualMode() || buf == null) {
            return buf;
        }

        if (hasExtendedPacket()) {
            buf[20] = 1;
            if (paEnabled) {
                buf[21] = 1;
            } else {
                buf[21] = 0;
            }
            // re-checksum: checksum byte = 0 - sum of bytes 0..23
            buf[5] = 0;
            // byte 5 is zeroed first so the old checksum isn't summed. Afterwards bytes 0..23 add
            // up to 0 mod 256, so a sum of 0x37 gives 0xC9. This must follow every edit of bytes
            // 0..23.
            byte sum = 0;
            for (int i = 0; i < 24; i++) {
                sum = (byte) (sum + buf[i]);
            }
            buf[5] = (byte) (0 - sum);
        } else {
            if (paEnabled) {
                // Short packets carry the PA state in bit 6 of byte 2, the bit PacketFlagReceiver
                // reads.
                buf[2] = (byte) (buf[2] | 0x40);
            } else {
                buf[2] = (byte) (buf[2] & ~0x40);
            }
        }
        return buf;
    }

    /**
     * Ignored for non-dual probes, leaving paEnabled unchanged. The active child must be an
     * IndexedProfile. The current mode is applied again so the new state takes effect.
     */
    public void setPaEnabled(boolean enabled) {
        Profile profile = ((SwitchableProbe) this.profile).activeProbe;
        if (!profile.isDualMode()) {
            return;
        }
        paEnabled = enabled;
        ((IndexedProfile) profile).setPaMode(enabled); // mirror PA state onto the probe
        applyMode(mode);
    }

    public boolean isPaEnabled() {
        return ((SwitchableProbe) profile).activeProbe.isDualMode() && paEnabled;
    }

    @Override
    public byte[] buildStatusPacket(int currentMode) {
        // PA settings follow the child's isCalibrated() rather than paEnabled. When it is off,
        // length 0 is sent.
        if (!isPaActive()) {
            imagingSettings.configurePa(false, 0);
        } else {
            int len = ((SwitchableProbe) profile).activeProbe.getPaParameter();
            imagingSettings.configurePa(true, len);
        }
        return super.buildStatusPacket(currentMode);
    }

    @Override
    public byte[] buildStatusPacketB(int currentMode) {
        if (!isPaActive()) {
            probeState.configurePa(false, 0);
        } else {
            int len = ((SwitchableProbe) profile).activeProbe.getPaParameter();
            probeState.configurePa(true, len);
        }
        return super.buildStatusPacketB(currentMode);
    }

    @Override
    public void loadJson(JSONObject config) {
        // A null config skips super.loadJson as well.
        if (config == null) {
            return;
        }
        try {
            if (!config.isNull("enablePA")) {
                // 0 disables PA and any other integer enables it. A non-integer value is logged,
                // and the config still goes to super.
                if (config.getInt("enablePA") == 0) {
                    setPaEnabled(false);
                } else {
                    setPaEnabled(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.loadJson(config);
    }
}
