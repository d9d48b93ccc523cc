package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe model found on a link. A device class parses the announced name "MODEL V-serial" into
 * its model, variant and id, builds its channels (one per transducer) with their presets, and
 * makes the probe's settings tree (buildTree), its transport (createTransport) and the session
 * that runs on that transport (createConnection).
 */
public abstract class ProbeBase extends Descriptor {

    public enum ProbeType {
        PROBE_WIFI("probe_wifi"),
        PROBE_USB("probe_usb");

        public final String value;

        ProbeType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * No probe: its transport is IDLE and its session the empty device.
     */
    public static class NoProbe extends ProbeBase {
        @Override
        public SettingGroup buildTree() {
            return new SettingGroup();
        }

        @Override
        public BaseDevice createConnection(Transport transport) {
            return BaseDevice.EMPTY;
        }

        @Override
        public Transport createTransport() {
            return Transport.IDLE;
        }
    }

    public static final ProbeBase ROOT = new NoProbe();
    public static final ProbeBase DEFAULT = new NoProbe();

    /**
     * Wi-Fi channels by the letter after the name's space, 'A' to 'V'.
     */
    public static final int[] CHANNELS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 36, 40, 44, 48, 149, 153, 157, 161, 165};

    public String id = "";
    public String name = "";
    public String model = "";
    public char variant;
    public String suffix = "";
    public List<ProbeChannel> channels = new ArrayList<>();
    public SettingGroup tree;

    /**
     * The Wi-Fi channel that a probe's name announces, the start value of its WIFI_CHANNEL node;
     * 0 when the letter after the first space is not one of 'A' to 'V'.
     */
    public static int probeTag(String rawName) {
        int sp = rawName.indexOf(' ');
        if (sp < 0 || sp + 1 >= rawName.length()) {
            return 0;
        }
        int i = rawName.charAt(sp + 1) - 'A';
        return i >= 0 && i < CHANNELS.length ? CHANNELS[i] : 0;
    }

    public abstract SettingGroup buildTree();

    public abstract BaseDevice createConnection(Transport transport);

    public abstract Transport createTransport();

    /**
     * The command encoder for the presets' pipelines (ImageProcessor.filter); a device with its
     * own encoder overrides it.
     */
    public ByteUtils createCodec() {
        return new ByteUtils();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return model;
    }

    @Override
    public String getLabel() {
        return model;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return String.valueOf(variant);
    }

    public int getChannelCount() {
        return channels.size();
    }

    public ProbeChannel getChannel(int index) {
        return channels.get(index);
    }

    public void close() {
    }
}
