/*
 * Adds an optional flag to each packet built by ImageMode: while forceFlag is set, buildCommand
 * ORs 16 (bit 4) into byte 2.
 */
package app.ultrasound;

public class FlaggedCamera extends app.ultrasound.ImageMode {
    public boolean forceFlag;

    @Override
    public byte[] buildCommand(int type) {
        byte[] packet = super.buildCommand(type);
        if(this.forceFlag) {
            packet[2] = ((byte) (packet[2] | 16));
        }

        return packet;
    }

    public void setForceFlag(boolean enabled) {
        this.forceFlag = enabled;
    }

    public boolean getForceFlag() {
        return this.forceFlag;
    }
}
