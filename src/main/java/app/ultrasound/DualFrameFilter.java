/*
 * Splits each incoming frame into two consecutive regions, runs each through its own
 * FrameProcessor and joins the results, top first. configure must run before pushDelta, because it
 * sets the region sizes and creates both processors with the same alpha, beta and coefficients.
 */
package app.ultrasound;

public class DualFrameFilter extends FrameProcessor {
    public int height2;
    public int width2;
    public int lineCount;
    public FrameProcessor topFilter;
    public FrameProcessor bottomFilter;

    @Override
    public byte[] pushDelta(byte[] data, int offset, int length) {
        // data must hold at least (width2 + height2) * lineCount bytes; with width2 64 and
        // lineCount 512, for example, the bottom region starts at byte 32768.
        int topSize = this.width2 * this.lineCount;
        int bottomSize = this.height2 * this.lineCount;
        byte[] topHalf = new byte[topSize];
        byte[] bottomHalf = new byte[bottomSize];
        byte[] dataTop = new byte[this.width2 * this.lineCount];
        byte[] dataBottom = new byte[this.height2 * this.lineCount];
        System.arraycopy(data, 0, dataTop, 0, this.width2 * this.lineCount);
        System.arraycopy(data, this.width2 * this.lineCount, dataBottom, 0, this.height2 * this.lineCount);
        // offset and length are passed unchanged to both processors.
        byte[] resultTop = this.topFilter.pushDelta(dataTop, offset, length);
        byte[] resultBottom = this.bottomFilter.pushDelta(dataBottom, offset, length);
        // If either processor returns null the whole call returns null, so a result needs output
        // from both.
        if (resultTop != null && resultBottom != null) {
            byte[] combined = new byte[resultTop.length + resultBottom.length];
            System.arraycopy(resultTop, 0, combined, 0, resultTop.length);
            System.arraycopy(resultBottom, 0, combined, resultTop.length, resultBottom.length);
            // blank two consecutive 512-byte runs of the combined frame
            for (int i = 0; i < 512; i++) {
                // The combined output must be at least 25088 bytes long, or these writes go past
                // its end.
                combined[i + 24064] = 0;
                combined[i + 24576] = 0;
            }
            return combined;
        }
        return null;
    }

    public void configure(int width, int height, int lineCount, float alpha, float beta, float[] coefficients) {
        this.lineCount = lineCount;
        this.width2 = width;
        this.height2 = height;
        this.topFilter = new FrameProcessor();
        this.topFilter.setupFilters(this.width2, lineCount, alpha, beta, coefficients);
        this.bottomFilter = new FrameProcessor();
        this.bottomFilter.setupFilters(this.height2, lineCount, alpha, beta, coefficients);
    }
}
