/*
 * Holds probe settings and serialises them into one of two checksummed frames: a 16-byte one with
 * header 5F F5 and a 24-byte one with header 55 AA FF. Each setter marks the packet dirty. Either
 * builder returns null unless the packet is dirty, then clears the flag, so the two builders share
 * one pending change: after buildPacketA succeeds, buildPacketB returns null until another setter
 * or setDirty(true).
 */
package app.ultrasound;

/**
 * 负责生成下发的配置包
 */
public class ConfigPacket {
    // 与探头协议一致的字段
    public byte depthCode;
    public byte focusCode;
    public int frequency;
    public byte tgcCode;
    public byte powerCode;
    public byte mode;
    public byte gainCode;
    public byte rateCode;
    public byte zoomCode;
    public boolean dirty = false;

    public byte[] buildPacketA() {
        if (!dirty) return null;
        dirty = false;

        byte[] result = new byte[16];
        result[0] = (byte) 0x5F;
        result[1] = (byte) 0xF5;
        result[2] = 0x00;
        result[3] = 0x00;

        result[4] = this.depthCode;
        result[5] = this.focusCode;
        // Only the low byte of frequency is sent; for example, 300 (0x12C) goes out as 0x2C.
        result[6] = (byte) (frequency & 0xFF);
        result[7] = this.tgcCode;
        result[8] = this.powerCode;
        result[9] = this.mode;
        result[10] = this.gainCode;
        result[11] = this.rateCode;
        result[12] = this.zoomCode;
        result[13] = 0x00;
        result[14] = 0x00;
        result[15] = 0x00;

        int checksum = 0;
        for (int i = 0; i <= 15; i++) {
            checksum = checksum + (result[i] & 0xFF);
        }

        // Makes all 16 bytes sum to 0 mod 256, and byte 15 is still 0 while summed. With every
        // field 0 the header sums to 340, whose low byte is 84, so byte 15 becomes 0xAC.
        checksum = 0x00 - (checksum & 0xFF);
        result[15] = (byte) (0xFF & checksum);
        return result;
    }

    public byte[] buildPacketB() {
        if (!dirty) return null;
        dirty = false;

        byte[] result = new byte[24];
        result[0] = (byte) 0x55;
        result[1] = (byte) 0xAA;
        result[2] = (byte) 0xFF;
        result[3] = 0x00;

        // Byte 4 carries the total frame length.
        result[4] = (byte) 24;

        result[5] = 0x00;
        result[6] = 16;
        result[7] = 0x00;

        result[8] = (byte) (frequency & 0xFF);
        result[9] = this.powerCode;

        result[10] = this.rateCode;
        result[11] = this.gainCode;
        result[12] = 0x00;
        result[13] = 0x00;
        result[14] = 0x00;

        for (int i = 15; i < 24; i++) {
            result[i] = 0x00;
        }

        // 校验和写在第 5 字节
        int value = 0;
        // Bytes are summed as signed values, which gives the same low byte as an unsigned sum;
        // byte 5 is still 0 at this point.
        for (int i = 0; i < 24; i++) {
            value = value + result[i];
        }

        // Subtraction binds before the mask, so this is (-value) & 0xFF. With all fields 0 the sum
        // is 38 and byte 5 becomes 0xDA.
        result[5] = (byte) (0x00 - value & 0xFF);
        return result;
    }

    public void setMode(byte mode) {
        this.mode = mode;
        dirty = true;
    }

    public void setFocusCode(byte focusCode) {
        this.focusCode = focusCode;
        dirty = true;
    }

    public void setPowerCode(byte powerCode) {
        this.powerCode = powerCode;
        dirty = true;
    }

    public void setZoomCode(byte zoomCode) {
        this.zoomCode = zoomCode;
        dirty = true;
    }

    public void setRateCode(byte rateCode) {
        this.rateCode = rateCode;
        dirty = true;
    }

    public void setTgcCode(byte tgcCode) {
        this.tgcCode = tgcCode;
        dirty = true;
    }

    public void setDepthCode(byte depthCode) {
        this.depthCode = depthCode;
        dirty = true;
    }

    public void setGainCode(byte gainCode) {
        this.gainCode = gainCode;
        dirty = true;
    }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public int getFrequency() { return frequency; }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
        dirty = true;
    }

    public byte getMode() { return mode; }
    public byte getFocusCode() { return focusCode; }
    public byte getPowerCode() { return powerCode; }
    public byte getZoomCode() { return zoomCode; }
    public byte getRateCode() { return rateCode; }
    public byte getTgcCode() { return tgcCode; }
    public byte getDepthCode() { return depthCode; }
    public byte getGainCode() { return gainCode; }
}
