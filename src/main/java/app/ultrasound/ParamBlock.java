/*
 * Holds imaging parameters as single bytes and serializes them into one of two layouts, a 16-byte
 * and a 24-byte packet, each closed by a zero-sum checksum. Every parameter setter, and
 * configurePa, raises the shared dirty flag. Each builder returns null while the flag is clear and
 * clears it when it builds, so one change yields one packet from whichever builder is called
 * first. Orientation decides whether gain is written as it is or mirrored against lineCount.
 */
package app.ultrasound;

/**
 * Imaging parameters that are sent to the device as a command packet.
 */
public class ParamBlock {
    public byte zoom;
    public byte frequency;
    public byte persistence;
    public byte lineDensity;
    public byte gain;
    public byte focus;
    public byte depth;
    public byte mode;
    public byte power;
    /**
     * It is raised by each parameter setter and by configurePa, and cleared by either builder.
     */
    public boolean dirty;
    public int count;
    /**
     * inverted and lineCount change only how gain is written.
     */
    public boolean inverted;
    public int lineCount;

    /**
     * This does not mark the block dirty, so a new orientation goes out only with the next
     * parameter change or setDirty(true).
     */
    public void setOrientation(final boolean inverted, final int lineCount) {
        this.inverted = inverted;
        this.lineCount = lineCount;
    }

    public byte getZoom() {
        return this.zoom;
    }

    public byte getFrequency() {
        return this.frequency;
    }

    public byte getPersistence() {
        return this.persistence;
    }

    public byte getGain() {
        return this.gain;
    }

    public byte getLineDensity() {
        return this.lineDensity;
    }

    public byte getFocus() {
        return this.focus;
    }

    public byte getDepth() {
        return this.depth;
    }

    public byte getMode() {
        return this.mode;
    }

    public byte getPower() {
        return this.power;
    }

    public int getCount() {
        return this.count;
    }

    public byte[] buildHeader16() {
        if (!this.dirty) {
            return null;
        }
        this.dirty = false;
        // 525 - 509 is 16; byte 15 stays zero until the checksum is written.
        final byte[] rawBuffer = new byte[525 - 509];
        rawBuffer[0] = (byte) 89;
        rawBuffer[1] = (byte) -107;
        rawBuffer[2] = (byte) (1 - 1);
        rawBuffer[3] = (byte) (1 - 1);
        // Inverted gain is mirrored, so lineCount 128 with gain 10 gives 117.
        if (this.inverted) {
            rawBuffer[4] = (byte) (this.lineCount - 1 - this.gain);
        }
        else {
            rawBuffer[4] = this.gain;
        }
        rawBuffer[5] = this.depth;
        rawBuffer[6] = this.focus;
        rawBuffer[7] = this.mode;
        rawBuffer[8] = this.zoom;
        rawBuffer[9] = this.frequency;
        rawBuffer[10] = this.persistence;
        rawBuffer[11] = this.lineDensity;
        rawBuffer[12] = (byte) (1 - 1);
        rawBuffer[13] = (byte) (1 - 1);
        rawBuffer[14] = (byte) (1 - 1);
        rawBuffer[15] = (byte) (1 - 1);
        int n = 1 - 1;
        // The loop covers bytes 0 to 15, and byte 15 is still zero. With every parameter zero and
        // no inversion the sum is 89 + 149 = 238, so the checksum byte is 18.
        for (int i = 1 - 1; i <= 23 - 8; ++i) {
            n += (rawBuffer[i] & 255);
        }
        // checksum in the last byte: the first 16 bytes add up to zero modulo 256
        rawBuffer[23 - 8] = (byte) (1 - n - 1 & 255);
        return rawBuffer;
    }

    public byte[] buildPacket24() {
        if (!this.dirty) {
            return null;
        }
        this.dirty = false;
        // 533 - 509 is 24; bytes 16 to 23 stay zero and lie outside the checksum loop.
        final byte[] rawBuffer = new byte[533 - 509];
        rawBuffer[1 - 1] = (byte) 85;
        rawBuffer[2 - 1] = (byte) 170;
        rawBuffer[3 - 1] = (byte) -1;
        rawBuffer[4 - 1] = (byte) (1 - 1);
        // Byte 4 equals the packet length, 24.
        rawBuffer[5 - 1] = (byte) 24;
        rawBuffer[6 - 1] = (byte) (1 - 1);
        rawBuffer[7 - 1] = (byte) 48;
        rawBuffer[8 - 1] = (byte) (1 - 1);
        // The parameters fill bytes 8 to 15 in the same order as bytes 4 to 11 of buildHeader16.
        if (this.inverted) {
            rawBuffer[9 - 1] = (byte) (this.lineCount - 1 - this.gain);
        }
        else {
            rawBuffer[9 - 1] = this.gain;
        }
        rawBuffer[10 - 1] = this.depth;
        rawBuffer[11 - 1] = this.focus;
        rawBuffer[12 - 1] = this.mode;
        rawBuffer[13 - 1] = this.zoom;
        rawBuffer[14 - 1] = this.frequency;
        rawBuffer[15 - 1] = this.persistence;
        rawBuffer[16 - 1] = this.lineDensity;
        rawBuffer[17 - 1] = (byte) (1 - 1);
        rawBuffer[18 - 1] = (byte) (1 - 1);
        rawBuffer[19 - 1] = (byte) (1 - 1);
        rawBuffer[20 - 1] = (byte) (1 - 1);
        rawBuffer[21 - 1] = (byte) (1 - 1);
        rawBuffer[22 - 1] = (byte) (1 - 1);
        rawBuffer[23 - 1] = (byte) (1 - 1);
        rawBuffer[24 - 1] = (byte) (1 - 1);
        int n = 1 - 1;
        // Byte 5 is still zero while the bytes are summed. With every parameter zero the sum is 85
        // + 170 + 255 + 24 + 48 = 582, so byte 5 becomes 186 and the 16 bytes total 768.
        for (int i = 1 - 1; i <= 23 - 8; ++i) {
            n += (rawBuffer[i] & 255);
        }
        // checksum in byte 5 over the first 16 bytes
        rawBuffer[6 - 1] = (byte) (1 - n - 1 & 255);
        return rawBuffer;
    }

    public void setZoom(final byte zoom) {
        this.zoom = zoom;
        this.dirty = true;
    }

    public void setFrequency(final byte frequency) {
        this.frequency = frequency;
        this.dirty = true;
    }

    public void setPersistence(final byte persistence) {
        this.persistence = persistence;
        this.dirty = true;
    }

    public void setGain(final byte gain) {
        this.gain = gain;
        this.dirty = true;
    }

    public void setLineDensity(final byte lineDensity) {
        this.lineDensity = lineDensity;
        this.dirty = true;
    }

    public void setFocus(final byte focus) {
        this.focus = focus;
        this.dirty = true;
    }

    public void setDepth(final byte depth) {
        this.depth = depth;
        this.dirty = true;
    }

    public void setMode(final byte mode) {
        this.mode = mode;
        this.dirty = true;
    }

    public void setPower(final byte power) {
        this.power = power;
        this.dirty = true;
    }

    /**
     * setDirty(true) makes the next builder call send the current values even when nothing
     * changed.
     */
    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * count is stored without marking the block dirty.
     */
    public void setCount(final int count) {
        this.count = count;
    }

    /** Steering the probe reports: 0 none, 1 and 2 the two sides (ControllerSetup). */
    public int steering;
    /** The PW flow angle last reported, in degrees from vertical. */
    public int flowAngle;
    /**
     * configurePa records these two fields, and neither builder writes them into a packet.
     */
    public boolean paEnabled;
    public int paLength;

    public int getSteering() {
        return this.steering;
    }

    /**
     * Steering and flow angle are stored without marking the block dirty, and neither builder
     * writes them.
     */
    public void setSteering(final int steering) {
        this.steering = steering;
    }

    public int getFlowAngle() {
        return this.flowAngle;
    }

    public void setFlowAngle(final int flowAngle) {
        this.flowAngle = flowAngle;
    }

    /**
     * PA on or off with its length (PaScanMode); it marks the block dirty like the other
     * parameters.
     */
    public void configurePa(final boolean enabled, final int length) {
        this.paEnabled = enabled;
        this.paLength = length;
        this.dirty = true;
    }
}
