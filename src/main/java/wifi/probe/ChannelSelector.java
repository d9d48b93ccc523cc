package wifi.probe;

/**
 * Holds one setting group per probe channel and picks the one the TRANSDUCER node it hangs under
 * has selected (under an IMAGEUNITCHECKER, the first allowed image unit). Keys are the channel
 * index as text, so TRANS_DEFAULT (one-channel probes) and TRANS_A name the same first stream
 * (or the channel's TransportKind: getChannel).
 */
public class ChannelSelector extends SessionStore
{
    public enum ChannelType
    {
        TRANS_DEFAULT("0"),
        TRANS_A("0"),
        TRANS_B("1"),
        TRANS_C("2"),
        TRANS_D("3"),
        TRANS_E("4"),
        TRANS_F("5"),
        TRANS_G("6"),
        TRANS_H("7"),
        TRANS_I("8"),
        TRANS_J("9"),
        TRANS_M("10");

        public final String label;

        ChannelType(String value) {
            this.label = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static String streamKey(int index) {
        return String.valueOf(index);
    }

    /**
     * The stream of the channel at this index: put under the index as text, or under its
     * ProbeChannel.TransportKind, as WifiProbeSession.buildTree puts them ("trans_a" is 0).
     */
    public SettingGroup getChannel(int index) {
        SettingGroup stream = getStream(streamKey(index));
        ProbeChannel.TransportKind[] kinds = ProbeChannel.TransportKind.values();
        if (stream == null && index >= 0 && index + 1 < kinds.length) {
            stream = getStream(kinds[index + 1].toString());
        }
        return stream;
    }

    @Override
    public synchronized SettingGroup defaultStream() {
        Accessors.SupportQuery transducer = (Accessors.SupportQuery) getBlock(
                ConfigNode.ParamKey.TRANSDUCER.toString());
        if (transducer == null) {
            // Hung under the IMAGEUNITCHECKER of a probe with image units: the first allowed unit.
            ImageUnitSet units = (ImageUnitSet) getBlock(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
            return getStream(streamKey(units.getAllowedIndexes().get(0)));
        }
        return getChannel(transducer.getLevelValue());
    }
}
