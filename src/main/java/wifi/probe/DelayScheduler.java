package wifi.probe;

/**
 * The IMAGE_ENHANCE filter: an unsharp mask along each line of 8-bit samples. The mode picks the
 * smoothing window (0: 3 samples, 1: 5 samples); the level scales the sharpening, in quarters of
 * the difference between a sample and its local mean.
 */
public class DelayScheduler {
    public int mode;

    public DelayScheduler(int mode) {
        this.mode = mode;
    }

    /**
     * image holds lines of samples each; a new array is returned and image is left as it is.
     */
    public byte[] enhance(byte[] image, int lines, int samples, int level) {
        if (image == null) {
            return null;
        }
        byte[] out = new byte[image.length];
        int radius = mode == 0 ? 1 : 2;
        int rows = samples > 0 ? Math.min(lines, image.length / samples) : 0;
        System.arraycopy(image, 0, out, 0, image.length);
        for (int l = 0; l < rows; l++) {
            int base = l * samples;
            for (int s = 0; s < samples; s++) {
                int sum = 0;
                int count = 0;
                for (int k = Math.max(0, s - radius); k <= Math.min(samples - 1, s + radius); k++) {
                    sum += image[base + k] & 0xFF;
                    count++;
                }
                int v = image[base + s] & 0xFF;
                int sharp = v + (v - sum / count) * level / 4;
                out[base + s] = (byte) Math.max(0, Math.min(255, sharp));
            }
        }
        return out;
    }
}
