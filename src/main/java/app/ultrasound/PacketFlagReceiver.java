/*
 * Tracks bit 6 of byte 2 in status packets that pass the header check and, when its state changes,
 * sets the profile's index to that 0 or 1 and passes it to any attached device link.
 */
package app.ultrasound;

public class PacketFlagReceiver extends ImageMode {

    /** Last seen state of bit 6 of header byte 2: 1 when set, 0 when clear. */
    public int lastFlag;

    @Override
    public void onStatus(byte[] data) {
        super.onStatus(data);
        if (data.length < 4 || data[0] != 90 || data[1] != -91) {
            return;
        }
        int prevFlag = this.lastFlag;
        if ((data[2] & 0x40) != 0) {
            this.lastFlag = 1;
        } else {
            this.lastFlag = 0;
        }
        if (prevFlag != this.lastFlag) {
            ((IndexedProfile) this.profile).setIndex(this.lastFlag);
            DeviceLinkManager icon = this.deviceLink;
            if (icon != null) {
                icon.notifyValue(this.lastFlag);
            }
        }
    }
}
