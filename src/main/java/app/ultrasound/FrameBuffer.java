/*
 * Accumulates raw probe bytes in buffer, realigns on the 8-byte sync marker, and copies each
 * packet's 512 data bytes into frameData at the slot given by its line number. feed and
 * feedAndCount parse the same buffer and share bufferedBytes, currentFrameId and currentLine,
 * returning a status code when a frame starts or a sweep ends. The caller then reads the primary
 * lines through buildFullFrame and the secondary lines through getSecondaryFrame or
 * getSecondaryFrameRaw. The flip and smoothing flags only affect these read-out methods.
 */
package app.ultrasound;

import java.util.Date;

/**
 * Reassembles frames from the probe's byte stream. Each packet is 525 bytes long and starts with an
 * 8-byte sync marker, followed by a frame id byte, a line number byte and 512 bytes of line data.
 */
public class FrameBuffer {

    /**
     * Returned when a call starts no frame and ends no sweep, including a refused chunk or too few
     * bytes for a packet.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_FRAME_READY = 1;
    /**
     * A frame with all primary lines has been completed.
     */
    public static final int STATUS_SWEEP_END = 2;
    /**
     * A frame with all primary and secondary lines has been completed.
     */
    public static final int STATUS_FULL_SWEEP = 3;

    /**
     * Bytes removed from buffer per parsed packet; only the 512 bytes from PACKET_HEADER_SIZE are
     * copied out, so bytes 522 to 524 are consumed but not stored.
     */
    private static final int PACKET_SIZE = 525;
    /**
     * 8 sync bytes, then the frame id byte at offset 8 and the line byte at offset 9.
     */
    private static final int PACKET_HEADER_SIZE = 10;
    private static final int PACKET_DATA_SIZE = 512;

    public boolean flipLines;
    public boolean smoothLines;
    public Date lastTimestamp;
    public byte lastHeaderByte;

    /**
     * Frame id of the packets being collected.
     */
    public int currentFrameId = 0;

    /**
     * Line number within the current frame.
     */
    public int currentLine = 0;

    /**
     * Number of primary lines in a frame.
     */
    public int sectionCount;

    /**
     * Number of secondary lines in a frame.
     */
    public int secondaryCount;

    /**
     * Count of valid bytes at the front of buffer; consumed or skipped bytes are removed by
     * shifting the rest down to index 0.
     */
    public int bufferedBytes;
    /**
     * Five frames' worth of bytes. Example: 128 primary and 0 secondary lines give 128 * 512 * 5 =
     * 327680.
     */
    public int bufferLimit;

    /**
     * Holds incoming bytes until whole packets can be parsed.
     */
    public byte[] buffer;

    /**
     * Enough room for one full frame.
     */
    public int frameSize;

    /**
     * Line n occupies bytes n*512 to n*512+511, primary lines first, then secondary; slots keep
     * old data until overwritten.
     */
    public byte[] frameData;

    public byte[] scratch;

    /**
     * Header layout; 1 packs the high bits of the line number into the low nibble of the frame id byte.
     */
    public int variant;

    /**
     * Allocates no arrays, so buffer, frameData and scratch stay null.
     */
    public FrameBuffer() {
    }

    /**
     * frameSize holds one 512-byte slot per primary and secondary line; variant stays 0, so the
     * line number comes from byte 9 alone.
     */
    public FrameBuffer(int sectionCount, int secondaryCount) {
        this.sectionCount = sectionCount;
        this.secondaryCount = secondaryCount;
        this.bufferedBytes = 0;
        this.bufferLimit = (sectionCount + secondaryCount) * 512 * 5;
        this.buffer = new byte[this.bufferLimit];
        this.frameSize = (sectionCount + secondaryCount) * 512;
        this.frameData = new byte[this.frameSize];
        this.scratch = new byte[this.frameSize];
    }

    public FrameBuffer(int sectionCount, int secondaryCount, int variant) {
        this.sectionCount = sectionCount;
        this.secondaryCount = secondaryCount;
        this.bufferedBytes = 0;
        this.bufferLimit = (sectionCount + secondaryCount) * 512 * 5;
        this.buffer = new byte[this.bufferLimit];
        this.frameSize = (sectionCount + secondaryCount) * 512;
        this.frameData = new byte[this.frameSize];
        this.scratch = new byte[this.frameSize];
        this.variant = variant;
    }

    /**
     * Parses packets only until one status is worth reporting, so later complete packets can stay
     * in buffer until a later call.
     */
    public int feed(byte[] bytes) {
        // A chunk that would bring the total to bufferLimit or beyond is dropped whole, and
        // nothing buffered is parsed in that call.
        if (bytes.length + this.bufferedBytes >= this.bufferLimit) {
            return STATUS_IDLE;
        }
        // Append incoming data to the buffer
        System.arraycopy(bytes, 0, this.buffer, this.bufferedBytes, bytes.length);
        this.bufferedBytes += bytes.length;

        while (this.bufferedBytes >= PACKET_SIZE) {
            int offset = 0;
            boolean found;
            while (true) {
                // Stops once fewer than 8 bytes remain from offset, so the marker test never reads
                // past bufferedBytes.
                if (offset > this.bufferedBytes - 8) {
                    found = false;
                    break;
                }
                if (this.buffer[offset + 0] == 90 && this.buffer[offset + 1] == -91 && this.buffer[offset + 2] == -1
                        && this.buffer[offset + 3] == 0 && this.buffer[offset + 4] == 90 && this.buffer[offset + 5] == -91
                        && this.buffer[offset + 6] == -1 && this.buffer[offset + 7] == 0) {
                    // Moves the marker to index 0 so the header can be read at fixed offsets 8 and
                    // 9.
                    if (offset > 0) {
                        this.bufferedBytes = this.bufferedBytes - offset;
                        System.arraycopy(this.buffer, offset, this.buffer, 0, this.bufferedBytes);
                    }
                    found = true;
                    break;
                }
                offset++;
            }
            if (!found) {
                // keep only the tail that may hold the start of a sync marker
                this.bufferedBytes = this.bufferedBytes - offset;
                System.arraycopy(this.buffer, offset, this.buffer, 0, this.bufferedBytes);
            }
            // A partial packet stays buffered and is completed by a later call.
            if (this.bufferedBytes < PACKET_SIZE) {
                return STATUS_IDLE;
            }
            // Parse header
            int frameId = this.buffer[8] & 0xFF;
            int line = this.buffer[9] & 0xFF;
            if (this.variant == 1) {
                line |= (frameId & 0x0F) << 8;
                frameId &= 0xF0;
            }
            // currentLine is both the next expected line and the number of lines stored for the
            // current frame.
            int prevLine = this.currentLine;
            // A packet that does not continue the frame ends a sweep if enough lines were stored.
            // Example with 128 primary and 64 secondary lines: 192 give STATUS_FULL_SWEEP, 150
            // give STATUS_SWEEP_END, 100 fall through. The packet stays in buffer and, with
            // currentLine reset to 0, is stored on the next call if its line is 0.
            if (prevLine != line || this.currentFrameId != frameId) {
                if (this.secondaryCount > 0) {
                    if (prevLine >= this.secondaryCount + this.sectionCount) {
                        this.currentLine = 0;
                        this.currentFrameId = frameId;
                        return STATUS_FULL_SWEEP;
                    }
                    if (prevLine >= this.sectionCount) {
                        this.currentLine = 0;
                        this.currentFrameId = frameId;
                        return STATUS_SWEEP_END;
                    }
                } else if (prevLine >= this.sectionCount) {
                    this.currentLine = 0;
                    this.currentFrameId = frameId;
                    return STATUS_SWEEP_END;
                }
            }
            if (line == 0) {
                this.currentLine = 0;
                this.currentFrameId = frameId;
            }
            if (this.currentFrameId == frameId && this.currentLine == line) {
                // Lines beyond the frame's capacity are consumed without being stored, but
                // currentLine still advances.
                if (this.currentLine < this.frameData.length / PACKET_DATA_SIZE) {
                    System.arraycopy(this.buffer, PACKET_HEADER_SIZE, this.frameData, this.currentLine * PACKET_DATA_SIZE, PACKET_DATA_SIZE);
                }
                this.bufferedBytes = this.bufferedBytes - PACKET_SIZE;
                System.arraycopy(this.buffer, PACKET_SIZE, this.buffer, 0, this.bufferedBytes);
                // Only the first stored line of a frame returns here; later lines keep parsing.
                if (++this.currentLine == 1) {
                    this.lastHeaderByte = (byte) (frameId & 0xFF);
                    this.lastTimestamp = new Date();
                    if (this.variant == 1) {
                        this.lastHeaderByte = (byte) (frameId & 0xF0);
                    }
                    return STATUS_FRAME_READY;
                }
            } else {
                // drop a packet that doesn't continue the current frame
                this.bufferedBytes = this.bufferedBytes - PACKET_SIZE;
                System.arraycopy(this.buffer, PACKET_SIZE, this.buffer, 0, this.bufferedBytes);
            }
        }
        return STATUS_IDLE;
    }

    /**
     * For bulk feeding.
     */
    public int feedAndCount(byte[] bytes) {
        if (bytes.length + this.bufferedBytes >= this.bufferLimit) {
            return STATUS_IDLE;
        }

        System.arraycopy(bytes, 0, this.buffer, this.bufferedBytes, bytes.length);
        this.bufferedBytes += bytes.length;

        int result = STATUS_IDLE;

        while (this.bufferedBytes >= PACKET_SIZE) {

            int offset = 0;

            // On a match offset is reset to 0 so the check below passes.
            while (offset <= this.bufferedBytes - 8) {
                if (this.buffer[offset + 0] == 90 && this.buffer[offset + 1] == -91 && this.buffer[offset + 2] == -1
                        && this.buffer[offset + 3] == 0 && this.buffer[offset + 4] == 90 && this.buffer[offset + 5] == -91
                        && this.buffer[offset + 6] == -1 && this.buffer[offset + 7] == 0) {
                    if (offset > 0) {
                        this.bufferedBytes = this.bufferedBytes - offset;
                        System.arraycopy(this.buffer, offset, this.buffer, 0, this.bufferedBytes);
                    }
                    offset = 0;
                    break;
                }
                offset++;
            }

            // True when no marker was found (offset is then bufferedBytes - 7, so 7 bytes are
            // kept) or when only the 8 marker bytes remain.
            if (offset >= this.bufferedBytes - 8) {
                this.bufferedBytes = this.bufferedBytes - offset;
                System.arraycopy(this.buffer, offset, this.buffer, 0, this.bufferedBytes);
                return result;
            }

            // A marker found late can leave less than a packet; the outer loop then ends and the
            // bytes wait for a later call.
            if (this.bufferedBytes >= PACKET_SIZE) {
                int frameId = this.buffer[8] & 0xFF;
                int line = this.buffer[9] & 0xFF;
                if (this.variant == 1) {
                    line |= (frameId & 0x0F) << 8;
                    frameId &= 0xF0;
                }

                // the packet continues the current frame: store its line
                if (this.currentFrameId == frameId && this.currentLine == line
                        && this.currentLine * PACKET_DATA_SIZE + PACKET_DATA_SIZE <= this.frameData.length) {
                    // The capacity test is part of the match condition, so an overflowing line
                    // takes the mismatch path below instead.
                    System.arraycopy(this.buffer, PACKET_HEADER_SIZE, this.frameData, this.currentLine * PACKET_DATA_SIZE, PACKET_DATA_SIZE);
                    this.bufferedBytes = this.bufferedBytes - PACKET_SIZE;
                    System.arraycopy(this.buffer, PACKET_SIZE, this.buffer, 0, this.bufferedBytes);
                    if (++this.currentLine == 1) {
                        this.lastHeaderByte = (byte) (frameId & 0xFF);
                        this.lastTimestamp = new Date();
                        if (this.variant == 1) {
                            this.lastHeaderByte = (byte) (frameId & 0xF0);
                        }
                        return STATUS_FRAME_READY;
                    }
                    continue;
                }

                // Judged from the lines stored before the mismatching packet, by the same counts
                // as feed.
                if (this.secondaryCount > 0 && this.currentLine >= this.sectionCount + this.secondaryCount) {
                    result = STATUS_FULL_SWEEP;
                } else if (this.currentLine >= this.sectionCount) {
                    result = STATUS_SWEEP_END;
                } else {
                    result = STATUS_IDLE;
                }
                this.currentFrameId = frameId;
                this.currentLine = 0;
                if (line != 0) {
                    this.bufferedBytes = this.bufferedBytes - PACKET_SIZE;
                    System.arraycopy(this.buffer, PACKET_SIZE, this.buffer, 0, this.bufferedBytes);
                }
                // Only sweep ends return; an idle result keeps the loop going.
                if (result >= STATUS_SWEEP_END) {
                    return result;
                }
            }
        }

        return result;
    }

    public Date getTimestamp() {
        return this.lastTimestamp;
    }

    /**
     * The frame id byte of the last frame started, masked to its high nibble in variant 1.
     */
    public byte getFlags() {
        return this.lastHeaderByte;
    }

    public void setFlipLines(boolean flipped) {
        this.flipLines = flipped;
    }

    public void setSmoothLines(boolean smooth) {
        this.smoothLines = smooth;
    }

    /**
     * Returns a new array with line i at position lineCount - 1 - i; with 3 lines, 0, 1, 2 come
     * out as 2, 1, 0.
     */
    public byte[] reverseLines(byte[] src, int lineCount, int bytesPerLine) {
        byte[] flipped = new byte[lineCount * bytesPerLine];
        for (int i = 0; i < lineCount; i++) {
            int srcOfs = i * bytesPerLine;
            int dstOfs = (lineCount - 1 - i) * bytesPerLine;
            System.arraycopy(src, srcOfs, flipped, dstOfs, bytesPerLine);
        }
        return flipped;
    }

    /**
     * Primary lines only; when both flags are set the lines are flipped before smoothing.
     */
    public byte[] buildFullFrame() {
        byte[] raw = new byte[this.sectionCount * 512];
        System.arraycopy(this.frameData, 0, raw, 0, this.sectionCount * 512);

        if (this.flipLines) {
            raw = reverseLines(raw, this.sectionCount, 512);
        }

        if (this.smoothLines) {
            // simple vertical smoothing: average adjacent lines
            byte[] copy = new byte[this.sectionCount * 512];
            System.arraycopy(raw, 0, copy, 0, this.sectionCount * 512);
            // Each line becomes the unsigned mean of itself and the next line of the unsmoothed
            // copy, rounded down (200 and 101 give 150); the last line is unchanged.
            for (int l = 0; l < this.sectionCount - 1; l++) {
                for (int x = 0; x < 512; x++) {
                    int idx = l * 512 + x;
                    int a = copy[idx] & 0xFF;
                    int b = copy[idx + 512] & 0xFF;
                    raw[idx] = (byte) ((a + b) / 2);
                }
            }
        }

        return raw;
    }

    /**
     * Null when there are no secondary lines; otherwise the lines following the primary ones,
     * flipped when flipLines is set.
     */
    public byte[] getSecondaryFrame() {
        if (this.secondaryCount <= 0) {
            return null;
        }

        byte[] secondary = new byte[this.secondaryCount * 512];
        System.arraycopy(this.frameData, this.sectionCount * 512, secondary, 0, this.secondaryCount * 512);

        if (this.flipLines) {
            secondary = reverseLines(secondary, this.secondaryCount, 512);
        }

        return secondary;
    }

    /**
     * Same slice as getSecondaryFrame but never flipped.
     */
    public byte[] getSecondaryFrameRaw() {
        if (this.secondaryCount <= 0) {
            return null;
        }

        byte[] secondary = new byte[this.secondaryCount * 512];
        System.arraycopy(this.frameData, this.sectionCount * 512, secondary, 0, this.secondaryCount * 512);
        return secondary;
    }
}
