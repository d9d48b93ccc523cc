package wifi.probe;

/**
 * The probe link a poller found: the announced name ("MODEL X-serial"), how it was found, the
 * Wi-Fi mode, the model prefix and, for announcements that carry one, a key.
 */
public class LinkType {

    public enum LinkProtocol {
        UDP("udp"),
        SSID("ssid"),
        USB("usb");

        public final String value;

        LinkProtocol(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum WifiMode {
        WIFI_AP("wifi_ap"),
        WIFI_DIRECT("wifi_direct");

        public final String value;

        WifiMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static final LinkType NONE = new LinkType("", "", "", "", "");

    public final String name;
    public final String protocol;
    public final String wifiMode;
    public final String prefix;
    public final String key;

    public LinkType(String name, String protocol, String wifiMode, String prefix, String key) {
        this.name = name;
        this.protocol = protocol;
        this.wifiMode = wifiMode;
        this.prefix = prefix;
        this.key = key;
    }

    public static LinkType of(String name, String protocol, String wifiMode, String prefix) {
        return new LinkType(name, protocol, wifiMode, prefix, "");
    }

    public static LinkType withSecret(String name, String protocol, String wifiMode, String prefix, String key) {
        return new LinkType(name, protocol, wifiMode, prefix, key);
    }

    public String getName() {
        return name;
    }

    /**
     * The key of a keyed announcement, "" otherwise; DeviceFactory puts a non-empty one on the
     * device.
     */
    public String getSuffix() {
        return key;
    }
}
