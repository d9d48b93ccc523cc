/*
 * Image mode whose line indexes run mirrored: row r maps to curveSize - 1 - r, so start and end
 * swap and line lists reverse both when read and when set. Frames are cleaned by a spatial median
 * over every other column in the first 16 rows, then by a temporal gate over the last 5 frames.
 * Signed and magnitude frames keep separate histories. Steering and flip are forced to 0, and
 * persistence is capped at 2 in display modes 2 and 3.
 */
package app.ultrasound;

/**
 *  行序镜像的中值滤波处理
 */
public class MedianFilter extends ImageMode {
    @Override
    public void selectMode(int i) {
        // Capping after super.selectMode catches a persistence set before switching into mode 2 or
        // 3, which setPersistence alone would miss.
        super.selectMode(i);
        switch (this.displayMode) {
            case 2:
            case 3: {
                if (this.getPersistence() > 2) this.setPersistence(2);
                break;
            }
        }
    }

    public final int historyLength = 5;
    /**
     * Five frames of 0/1 flags, oldest first, one per byte of the first 512 * 32 bytes; A serves
     * signed frames and B serves magnitude frames.
     */
    public byte[][] historyA = new byte[historyLength][512 * 32];
    public byte[][] historyB = new byte[historyLength][512 * 32];

    /**
     * 显示模式 2、3 下上限为 2。
     */
    @Override
    public void setPersistence(int i) {
        if((this.displayMode == 2 || this.displayMode == 3) && i > 2){
            super.setPersistence(2);
        }else{
            super.setPersistence(i);
        }
    }

    @Override
    public int getStartLine() {
        return mirrorRow(super.getEndLine());
    }

    @Override
    public int getEndLine() {
        return mirrorRow(super.getStartLine());
    }

    @Override
    public int[] getLines() {
        int[] raw = super.getLines();
        int[] r = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            r[raw.length - 1 - i] = mirrorRow(raw[i]);
        }

        return r;
    }

    @Override
    public int getCursorLine() {
        return mirrorRow(super.getCursorLine());
    }

    /**
     * 按负值个数选取中值，每隔一列处理一次。
     */
    @Override
    public byte[] filterSignedFrame(byte[] input, int start, int top, int bottom) {
        byte[] output = new byte[input.length];

        int dataSize = 512;
        System.arraycopy(input, 0, output, 0, output.length);
        byte[] filtered = new byte[input.length];
        int frameLen = this.profile.gainCurve.sampleCount;
        System.arraycopy(output, 0, filtered, 0, filtered.length);

        byte[] data = new byte[7 * 7];
        int heightMax = 128;
        // Only rows 0 to 15 are filtered, and the rest of output stays a copy of input. Up to five
        // samples are taken: the pixel, the one above when y is at least 2, the one below, and the
        // pixels two columns left and right, which are read from the row below.
        for (int y = 0; y < heightMax / 8; y++) {
            for (int x = top; x <= bottom; x += 2) {
                int n = 0;
                int neg = 0;
                data[n] = filtered[y * dataSize + x];
                if (data[n] < 0) neg++;
                n++;
                if (y - 1 > 0) {
                    data[n] = filtered[(y - 1) * dataSize + x];
                    if (data[n] < 0) neg++;
                    n++;
                }
                if (y + 1 <= heightMax - 1) {
                    data[n] = filtered[(y + 1) * dataSize + x];
                    if (data[n] < 0) neg++;
                    n++;
                }
                if (x - 2 >= top) {
                    data[n] = filtered[(y + 1) * dataSize + x - 2];
                    if (data[n] < 0) neg++;
                    n++;
                }
                if (x + 2 <= bottom) {
                    data[n] = filtered[(y + 1) * dataSize + x + 2];
                    if (data[n] < 0) neg++;
                    n++;
                }

                byte tmp;
                for (int a = 0; a < n - 1; a++) {
                    for (int b = 0; b < n - 1 - a; b++) {
                        if (data[b] > data[b + 1]) {
                            tmp = data[b];
                            data[b] = data[b + 1];
                            data[b + 1] = tmp;
                        }
                    }
                }
                // Sorted ascending, the negatives come first. When at least half the samples are
                // negative, the middle negative is chosen; otherwise the middle non-negative is.
                // For -3, 4, 5, 6, 7, neg is 1, below 5 / 2 = 2, so data[3] = 6 is used. Reads
                // step rows by 512 while this write steps by sampleCount, so both address the same
                // pixel only when sampleCount is 512.
                output[y * frameLen + x] = (neg >= n / 2) ? data[neg / 2] : data[neg + (n - neg) / 2];
            }
        }

        byte[] temporal = this.temporalSmooth(output);
        return temporal;
    }

    @Override
    public byte[] filterMagnitudeFrame(byte[] input, int start, int top, int bottom) {
        byte[] output = new byte[input.length];
        System.arraycopy(input, 0, output, 0, output.length);
        byte[] filtered = new byte[input.length];
        int frameLen = 512;
        int lineLen = this.profile.gainCurve.sampleCount;
        System.arraycopy(output, 0, filtered, 0, filtered.length);

        byte[] buffer = new byte[7 * 7];
        int rows = 128;
        for (int y = 0; y < rows / 8; y++) {
            for (int x = top; x <= bottom; x += 2) {
                int n = 0;
                buffer[n++] = filtered[y * frameLen + x];
                if (y - 1 > 0) {
                    buffer[n++] = filtered[(y - 1) * frameLen + x];
                }
                if (y + 1 <= rows - 1) {
                    buffer[n] = filtered[(y + 1) * frameLen + x];
                    n++;
                }
                if (x - 2 >= top) {
                    buffer[n] = filtered[(y + 1) * frameLen + x - 2];
                    n++;
                }
                if (x + 2 <= bottom) {
                    buffer[n] = filtered[(y + 1) * frameLen + x + 2];
                    n++;
                }
                for (int a = 0; a < n - 1; a++) {
                    for (int b = 0; b < n - 1 - a; b++) {
                        int tmp;
                        if (buffer[b] > buffer[b + 1]) {
                            tmp = buffer[b];
                            buffer[b] = buffer[b + 1];
                            buffer[b + 1] = (byte) tmp;
                        }
                    }
                }
                // A plain median in signed byte order; with four samples it takes index 2, the
                // upper of the middle two.
                output[y * lineLen + x] = (byte) (buffer[n / 2] & 0xFF);
            }
        }

        // Clear pixels that were significant in fewer than 3 of the last 5 frames.
        return this.temporalSmoothB(output);
    }

    /**
     * @param r1 初始行索引
     * @param r2 结束行索引
     */
    @Override
    public void setLineRange(int r1, int r2) {
        int r1m = mirrorRow(r2);
        int r2m = mirrorRow(r1);
        // Both ends are rounded down to even after mirroring, and a span outside 32 to 64 lines is
        // ignored. With curveSize 128, 10 and 60 mirror to 117 and 67, which round to 116 and 66,
        // giving 51 lines, so the range is accepted.
        r1m = r1m / 2 * 2;
        r2m = r2m / 2 * 2;

        int cnt = r2m - r1m + 1;
        if (cnt < 32) return;
        if (cnt > 64) return;
        super.setLineRange(r1m, r2m);
    }

    @Override
    public void setSteering(int speed) {
        super.setSteering(0);
    }

    /**
     * @param pos 光标行
     */
    @Override
    public void setCursorLine(int pos) {
        super.setCursorLine(mirrorRow(pos));
    }

    @Override
    public void setFlip(int i) {
        super.setFlip(0);
    }

    /**
     * History starts all zero, so the first two frames after construction come out fully cleared
     * within the first 512 * 32 bytes; a pixel can reach 3 flags only from the third frame on.
     */
    public byte[] temporalSmooth(byte[] out) {
        // drop the oldest frame
        for (int i = 0; i < historyLength - 1; i++) {
            System.arraycopy(historyA[i + 1], 0, historyA[i], 0, 512 * 32);
        }

        int pdata = 0;
        for (int i = 0; i < 512 * 32; i++) {
            pdata = out[i];
            // Values from -1 to 1 count as insignificant.
            if (pdata < 2 && pdata > -2) {
                historyA[historyLength - 1][i] = 0;
            } else {
                historyA[historyLength - 1][i] = 1;
            }
        }

        for (int i = 0; i < 512 * 32; i++) {
            byte r = 0;
            for (int j = 0; j < historyLength; j++) {
                r += historyA[j][i];
            }
            if (r < 3) out[i] = 0;
        }

        return out;
    }

    public int mirrorRow(int row) {
        int h = profile.gainCurve.curveSize;
        return h - 1 - row;
    }

    public byte[] temporalSmoothB(byte[] out) {
        // drop the oldest frame
        for (int i = 0; i < historyLength - 1; i++) {
            System.arraycopy(historyB[i + 1], 0, historyB[i], 0, 512 * 32);
        }

        int pdata = 0;
        for (int i = 0; i < 512 * 32; i++) {
            pdata = out[i];
            if (pdata < 2 && pdata > -2) {
                historyB[historyLength - 1][i] = 0;
            } else {
                historyB[historyLength - 1][i] = 1;
            }
        }

        for (int i = 0; i < 512 * 32; i++) {
            byte r = 0;
            for (int j = 0; j < historyLength; j++) {
                r += historyB[j][i];
            }
            if (r < 3) out[i] = 0;
        }

        return out;
    }

}
