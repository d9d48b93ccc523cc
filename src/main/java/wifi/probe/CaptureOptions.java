package wifi.probe;

/**
 * The colour and power post-filter of a preset (FilterAdapter and LensProcessor hand it their
 * samples). Samples come in lines of `height` (512 when not given). While enabled, each sample
 * becomes the mean of a rows x cols window (lines x samples) around it; colour samples are signed
 * velocities, power samples unsigned. With the phased-array setting (configure) the first
 * gateCount lines are mirrored, as a phased array sends its sector the other way round.
 */
public class CaptureOptions {
    public int rows = 1;
    public int cols = 1;
    public int mode;
    public boolean enabled;
    public boolean phaseArrayEnabled;
    public int gateCount = -1;

    public void configure(boolean phaseArray, int gateCount) {
        this.phaseArrayEnabled = phaseArray;
        this.gateCount = gateCount;
    }

    /**
     * Colour: the velocity samples of the colour box.
     */
    public byte[] compute(byte[] source, byte[] frame, int width, int height, int gain, float range, int prfIndex) {
        return filter(source, height, true);
    }

    /**
     * Power: the power samples of the colour box.
     */
    public byte[] compute(byte[] sample, float scale, int depth, int width, int height, float angle, int gates) {
        return filter(sample, height, false);
    }

    public byte[] filter(byte[] src, int samples, boolean signed) {
        if (src == null) {
            return null;
        }
        int len = samples > 0 ? samples : 512;
        int lines = src.length / len;
        byte[] out = src.clone();
        if (enabled && (rows > 1 || cols > 1)) {
            for (int l = 0; l < lines; l++) {
                for (int s = 0; s < len; s++) {
                    int sum = 0;
                    int n = 0;
                    for (int dl = -(rows / 2); dl < rows - rows / 2; dl++) {
                        for (int ds = -(cols / 2); ds < cols - cols / 2; ds++) {
                            int ll = l + dl;
                            int ss = s + ds;
                            if (ll >= 0 && ll < lines && ss >= 0 && ss < len) {
                                byte v = src[ll * len + ss];
                                sum += signed ? v : v & 0xFF;
                                n++;
                            }
                        }
                    }
                    out[l * len + s] = (byte) (sum / n);
                }
            }
        }
        if (phaseArrayEnabled && gateCount > 0) {
            int mirrored = Math.min(gateCount, lines);
            byte[] flipped = out.clone();
            for (int l = 0; l < mirrored; l++) {
                System.arraycopy(out, l * len, flipped, (mirrored - 1 - l) * len, len);
            }
            out = flipped;
        }
        return out;
    }
}
