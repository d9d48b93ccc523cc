package app.ultrasound;

/**
 * The 58 85 imaging settings packet: ten setting bytes (4 to 13) as the probe echoes them, the PA
 * state, and the 16-byte packet built from them. Like ConfigPacket, a change raises dirty and the
 * next build returns the packet once.
 */
public class ImagingPacket {
    public byte[] settings = new byte[10];
    public boolean paEnabled;
    public int paLength;
    public boolean dirty;

    public void setByte4(byte b) { set(4, b); }
    public void setByte5(byte b) { set(5, b); }
    public void setByte6(byte b) { set(6, b); }
    public void setByte7(byte b) { set(7, b); }
    public void setByte8(byte b) { set(8, b); }
    public void setByte9(byte b) { set(9, b); }
    public void setByte10(byte b) { set(10, b); }
    public void setByte11(byte b) { set(11, b); }
    public void setByte12(byte b) { set(12, b); }
    public void setByte13(byte b) { set(13, b); }

    public void set(int index, byte b) {
        settings[index - 4] = b;
        dirty = true;
    }

    /** PA on or off with its length; sent with the next packet. */
    public void configurePa(boolean enabled, int length) {
        paEnabled = enabled;
        paLength = length;
        dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * 58 85 00 00, the ten setting bytes, the PA flag in byte 14 and the checksum in byte 15 (the 16
     * bytes add up to 0 mod 256). Null while nothing changed.
     */
    public byte[] build() {
        if (!dirty) {
            return null;
        }
        dirty = false;
        byte[] p = new byte[16];
        p[0] = 0x58;
        p[1] = (byte) 0x85;
        System.arraycopy(settings, 0, p, 4, 10);
        p[14] = (byte) (paEnabled ? 1 : 0);
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += p[i] & 0xFF;
        }
        p[15] = (byte) (0 - sum);
        return p;
    }
}
