package app.ultrasound;

/**
 * The session's status word, 5A A5 b2 b3 and four more bytes: live in bit 7 of b2, the mode code in
 * bits 2-3 and the zoom in bits 0-1, the gain in b3 (the word PaScanMode and FlaggedCamera add
 * their bits to, and AutoModeController its auto mode in byte 5). lineCount is the line count the
 * mode code goes with.
 */
public class StatusPacket {
    public byte modeCode;
    public int lineCount;

    public void setModeCode(byte modeCode) {
        this.modeCode = modeCode;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public byte[] build(boolean live, int zoom, int gain) {
        int b2 = (live ? 0x80 : 0) | ((modeCode & 3) << 2) | (zoom & 3);
        return new byte[]{0x5A, (byte) 0xA5, (byte) b2, (byte) (gain & 0x7F), 0, 0, 0, 0};
    }
}
