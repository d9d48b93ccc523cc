package wifi.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * The compounder of a preset: one Codec (a FilterChain) per imaging mode, with a default for the
 * modes that have none. A mode with no codec at all passes its data through.
 */
public class BeaconSet implements Codec {
    public Codec defaultCodec;
    public Map<String, Codec> codecs = new HashMap<>();

    public void add(Codec codec) {
        defaultCodec = codec;
    }

    public void put(Codec codec, String mode) {
        codecs.put(mode, codec);
    }

    public Codec forMode(String mode) {
        Codec codec = codecs.get(mode);
        return codec != null ? codec : defaultCodec;
    }

    @Override
    public byte[] encode(byte[] data, float value, int length, String key) {
        Codec codec = forMode(key);
        return codec != null ? codec.encode(data, value, length, key) : data;
    }

    @Override
    public byte[] encodeFull(byte[] data, float value, int length, String key, boolean firstFlag, boolean secondFlag, float minValue, float maxValue) {
        Codec codec = forMode(key);
        return codec != null ? codec.encodeFull(data, value, length, key, firstFlag, secondFlag, minValue, maxValue) : data;
    }
}
