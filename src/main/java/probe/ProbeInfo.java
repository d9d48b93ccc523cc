package probe;

/**
 * The PW spectrum strip: the last span spectrum lines (128 samples each) of the live PW frames,
 * oldest first, that the PW viewers draw and trace. A new velocity scale starts the strip again,
 * since lines at the old scale no longer fit it.
 */
public class ProbeInfo {
    public static final int LINE = 128;
    public static final ProbeInfo instance = new ProbeInfo();

    /** Lines the strip holds. */
    public int span = 256;
    public float scale;
    public byte[] strip = new byte[span * LINE];
    public int count;

    public static ProbeInfo getInstance() {
        return instance;
    }

    /** scale x 32 lines in the strip; the callers' column density is not kept (nothing reads it). */
    public synchronized void configure(int scale, int density) {
        this.span = scale * 32;
        reset();
    }

    public synchronized void update(float newScale) {
        if (newScale != scale) {
            scale = newScale;
            reset();
        }
    }

    public synchronized void reset() {
        strip = new byte[span * LINE];
        count = 0;
    }

    /** Appends a frame's spectrum lines and returns a copy of the strip. */
    public synchronized byte[] process(byte[] spectrum) {
        int lines = spectrum == null ? 0 : Math.min(spectrum.length / LINE, span);
        if (lines > 0) {
            System.arraycopy(strip, lines * LINE, strip, 0, (span - lines) * LINE);
            System.arraycopy(spectrum, spectrum.length / LINE * LINE - lines * LINE, strip, (span - lines) * LINE, lines * LINE);
            count = Math.min(span, count + lines);
        }
        return strip.clone();
    }

    public int getSpan() {
        return span;
    }

    public int getSampleCount() {
        return span * LINE;
    }
}
