/*
 * Stores the constructor arguments for one shared base FilterChain and for one FilterChain per
 * mode name, then builds new chains from them each time create is called. Call configureBase and
 * addMode before create; create only reads what is stored, so later changes reach only sets built
 * afterwards.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a fresh compounder (a BeaconSet of FilterChains, so no frames of another mode are kept)
 * each time the imaging mode changes. The arguments are those of the FilterChain constructor.
 */
public class CompoundFactory {

    public static class ChainParams {
        public int width;
        public int height;
        public float temporalWeight;
        public float contrastWeight;
        public float sharpenWeight;
        public float[] kernels;
        public float blendThreshold;

        /**
         * Each call builds a new FilterChain, so sets from separate create calls never share a
         * chain.
         */
        public FilterChain create() {
            return new FilterChain(width, height, temporalWeight, contrastWeight, sharpenWeight, kernels, blendThreshold);
        }
    }

    public ChainParams base;
    public Map<String, ChainParams> modes = new HashMap<>();

    public static ChainParams params(int width, int height, float temporalWeight, float contrastWeight,
                                     float sharpenWeight, float[] kernels, float blendThreshold) {
        ChainParams p = new ChainParams();
        p.width = width;
        p.height = height;
        p.temporalWeight = temporalWeight;
        p.contrastWeight = contrastWeight;
        p.sharpenWeight = sharpenWeight;
        // The kernels array is kept by reference, not copied, so later edits to the caller's array
        // reach chains built afterwards.
        p.kernels = kernels;
        p.blendThreshold = blendThreshold;
        return p;
    }

    public void configureBase(int width, int height, float temporalWeight, float contrastWeight,
                              float sharpenWeight, float[] kernels, float blendThreshold) {
        base = params(width, height, temporalWeight, contrastWeight, sharpenWeight, kernels, blendThreshold);
    }

    public void addMode(String mode, int width, int height, float temporalWeight, float contrastWeight,
                        float sharpenWeight, float[] kernels, float blendThreshold) {
        // Registering the same mode again replaces its earlier parameters.
        modes.put(mode, params(width, height, temporalWeight, contrastWeight, sharpenWeight, kernels, blendThreshold));
    }

    public BeaconSet create(String mode) {
        BeaconSet set = new BeaconSet();
        // Without configureBase there is no base chain; an unregistered mode adds nothing, so the
        // set may be empty.
        if (base != null) {
            set.add(base.create());
        }
        ChainParams p = modes.get(mode);
        if (p != null) {
            set.put(p.create(), mode);
        }
        return set;
    }
}
