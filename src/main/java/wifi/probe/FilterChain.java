/*
 * Applies per-mode temporal filtering to image frames. The constructors build one
 * TemporalFrameMerger per kernel value, and the mode argument picks which one processes a frame. A
 * mode outside the channel range returns the input unchanged. encode pushes the frame through the
 * chosen merger; encodeFull takes that same path unless bypass is set, in which case it may first
 * pre-filter with the noise gate and then uses the adaptive push with the extra blend and
 * suppression arguments.
 */
package wifi.probe;

public class FilterChain implements Codec {

    /**
     * Indexed by mode, with one merger per kernel value.
     */
    public TemporalFrameMerger[] channels;
    public boolean active;

    public FilterChain(int width, int height,
                       float temporalWeight, float contrastWeight, float sharpenWeight,
                       float[] kernels, float blendThreshold) {
        channels = new TemporalFrameMerger[kernels.length];
        for (int i = 0; i < kernels.length; i++) {
            channels[i] = new TemporalFrameMerger(
                    width, height,
                    temporalWeight, contrastWeight, sharpenWeight,
                    kernels[i],
                    blendThreshold
            );
        }
        // The basic constructor leaves active false; only the extended one sets it from enabled.
        // Neither encode path reads it.
        active = false;
    }

    @Override
    public byte[] encode(byte[] input, float noiseGate, int mode, String meta) {
        if (mode >= 0 && mode < channels.length) {
            input = channels[mode].pushFrame(input, noiseGate);
        }
        return input;
    }

    @Override
    public byte[] encodeFull(byte[] input, float noiseGate, int mode, String meta,
                             boolean forceUniform, boolean bypass,
                             float blendFactor, float suppressThreshold) {
        if (!bypass) {
            return encode(input, noiseGate, mode, meta);
        }
        if (mode >= 0 && mode < channels.length) {
            TemporalFrameMerger channel = channels[mode];
            // A zero noise gate skips the filterFrame pass entirely.
            if (noiseGate != 0) {
                channel.filterFrame(input, noiseGate);
            }
            return channel.pushFrameAdaptive(input, noiseGate, forceUniform, bypass, blendFactor, suppressThreshold);
        }
        return input;
    }

    /**
     * Same layout as the first constructor, except that each merger also receives the suppression
     * threshold and the enabled flag.
     */
    public FilterChain(int width, int height,
                       float temporalWeight, float contrastWeight, float sharpenWeight,
                       float[] kernels, float blendThreshold,
                       float suppressThreshold, boolean enabled) {
        channels = new TemporalFrameMerger[kernels.length];
        for (int i = 0; i < kernels.length; i++) {
            channels[i] = new TemporalFrameMerger(
                    width, height,
                    temporalWeight, contrastWeight, sharpenWeight,
                    kernels[i],
                    blendThreshold,
                    suppressThreshold, enabled
            );
        }
        this.active = enabled;
    }

}
