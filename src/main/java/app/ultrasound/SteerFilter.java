package app.ultrasound;

/**
 * One slot of FrameProcessor's filter bank for a linear probe: merges the frames steered +angle, 0
 * and -angle onto the unsteered grid, and scales by the gain. Frames are line by line: sample j of
 * line i is at i * samples + j. pitch is the line spacing and step the sample spacing along a line,
 * both in mm, and angle is in radians.
 */
public class SteerFilter {
    public int lines;
    public int samples;
    public float pitch;
    public float angle;
    public float step;
    /** 1 leaves samples as they are. */
    public float gain = 1f;
    public int zoom;

    public SteerFilter(int lines, int samples, float pitch, float angle, float step) {
        this.lines = lines;
        this.samples = samples;
        this.pitch = pitch;
        this.angle = angle;
        this.step = step;
    }

    /**
     * A point at line i and depth j * step lies on the +angle frame's line i - shift and the -angle
     * frame's line i + shift, shift = depth * tan(angle) / pitch, at sample j / cos(angle). Each
     * output sample is the mean of the centre sample and the steered samples that fall inside
     * their frames.
     */
    public byte[] merge(byte[] plus, byte[] centre, byte[] minus) {
        byte[] out = new byte[lines * samples];
        double tan = Math.tan(angle);
        double cos = Math.cos(angle);
        for (int i = 0; i < lines; i++) {
            for (int j = 0; j < samples; j++) {
                int sum = centre[i * samples + j] & 0xFF;
                int count = 1;
                double shift = pitch > 0 ? j * step * tan / pitch : 0;
                int js = (int) Math.round(j / cos);
                int ip = (int) Math.round(i - shift);
                int im = (int) Math.round(i + shift);
                if (js < samples) {
                    if (ip >= 0 && ip < lines) {
                        sum += plus[ip * samples + js] & 0xFF;
                        count++;
                    }
                    if (im >= 0 && im < lines) {
                        sum += minus[im * samples + js] & 0xFF;
                        count++;
                    }
                }
                out[i * samples + j] = (byte) (sum / count);
            }
        }
        return out;
    }

    /** A single frame has nothing to merge: it is only scaled by the gain. */
    public byte[] filter(byte[] frame, int depth) {
        return applyGain(frame.clone());
    }

    public void setGainZoom(float gain, int zoom) {
        this.gain = gain;
        this.zoom = zoom;
    }

    /** Scales each sample by gain, capped at 255, in place. */
    public byte[] applyGain(byte[] frame) {
        if (frame == null || gain == 1f) {
            return frame;
        }
        for (int i = 0; i < frame.length; i++) {
            int v = Math.round((frame[i] & 0xFF) * gain);
            frame[i] = (byte) Math.min(255, Math.max(0, v));
        }
        return frame;
    }
}
