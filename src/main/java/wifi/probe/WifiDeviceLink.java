/*
 * Discovers a probe's Wi-Fi network and turns it into a LinkType. configure starts a UDP receiver
 * on port 52012, and onPacket validates each reply, takes the device id, network name and mode
 * from fixed offsets, then stops the receiver. findLink prefers the announced network name and
 * falls back to the currently connected SSID, accepting either only if the text before its first
 * space is whitelisted. networkName, deviceId, secret and wifiMode are the state shared between
 * the packet callback and findLink.
 */
package wifi.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Date;
import java.util.List;

public class WifiDeviceLink implements ResultSink, UdpReceiver.PacketListener {


    /**
     * Set by a command-0 reply; findLink treats 2 as Wi-Fi Direct and any other value as AP.
     */
    public int wifiMode;
    /**
     * Time of the last accepted discovery reply.
     */
    public Date lastUpdate = new Date();

    public UdpReceiver transport;
    public Context context;

    public String networkName = "";
    public String deviceId = "";
    public String secret = "";
    public LinkType linkState = LinkType.NONE;
    public boolean ready = false;

    public WifiDeviceLink(Context context) {
        this.context = context;
    }

    @Override
    public void onPacket(byte[] payload) {
        if (!isValidPacket(payload)) {
            return;
        }

        // Byte 7 selects the layout. Command 0 needs 96 bytes and 0x80 and 0x81 need 56; other
        // commands have no minimum length and set no fields.
        int cmd = payload[7] & 0xFF;
        int required = cmd == 0 ? 96 : (cmd == 0x80 || cmd == 0x81) ? 56 : 0;
        if (payload.length < required) {
            return;
        }

        // For 0x80 and 0x81, the device id is in bytes 16 to 31 and the name in bytes 32 to 55.
        if (cmd == 0x80) {
            byte[] idBuf = new byte[16];
            System.arraycopy(payload, 16, idBuf, 0, 16);
            this.deviceId = decodeText(idBuf);

            byte[] nameBuf = new byte[24];
            System.arraycopy(payload, 32, nameBuf, 0, 24);
            this.networkName = decodeText(nameBuf);
            lastUpdate = new Date();
        } else if (cmd == 0) {
            wifiMode = payload[11] & 0xFF;

            byte[] idBuf = new byte[16];
            System.arraycopy(payload, 48, idBuf, 0, 16);
            this.deviceId = decodeText(idBuf);

            byte[] nameBuf = new byte[32];
            System.arraycopy(payload, 64, nameBuf, 0, 32);
            this.networkName = decodeText(nameBuf);
            lastUpdate = new Date();
        } else if (cmd == 0x81) {

            byte[] idBuf = new byte[16];
            System.arraycopy(payload, 16, idBuf, 0, 16);
            this.deviceId = decodeText(idBuf);

            byte[] nameBuf = new byte[24];
            System.arraycopy(payload, 32, nameBuf, 0, 24);
            this.networkName = decodeText(nameBuf);

            // 0x81 also carries a 6-byte key in bytes 8 to 13.
            byte[] keyBuf = new byte[6];
            System.arraycopy(payload, 8, keyBuf, 0, 6);
            this.secret = decodeKey(keyBuf);


            lastUpdate = new Date();

        }
        // Any packet that passes the length check stops the receiver, so discovery ends after the
        // first accepted reply.
        transport.stop();

    }

    @Override
    public void onReady() {
        if (transport != null)
            transport.stop();
    }

    /**
     * Starts listening on port 52012; getTransport creates the receiver on first use.
     */
    public final void connect() {
        getTransport().setPort(52012);
        getTransport().start3();

    }


    /**
     * Each non-zero byte becomes one char taken from its signed value, so zero bytes anywhere are
     * dropped and bytes 0x80 and above become chars U+FF80 to U+FFFF.
     */
    public final String decodeText(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // 跳过填充的零字节
            if (data[i] != 0) {
                sb.append((char) data[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Requires at least 8 bytes and the header 55 AA FF 00. All bytes except the last must sum to
     * 0 modulo 256, so the final byte is not part of the check.
     */
    public final boolean isValidPacket(byte[] payload) {
        if (payload == null || payload.length < 8 || !(payload[0] == 0x55 && payload[1] == (byte) 0xAA && payload[2] == (byte) 0xFF && payload[3] == 0x00))
            return false;
        int sum = 0;
        for (int i = 0; i < payload.length - 1; i++) {  // 校验和排除最后一位
            sum += payload[i] & 0xFF;
        }
        byte checksum = (byte) (sum & 255);
        return checksum == 0;
    }

    public final String decodeKey(byte[] data) {

        return "";
    }

    /**
     * getSSID wraps UTF-8 names in double quotes, which are stripped here; without a context the
     * result is empty.
     */
    public final synchronized String currentSsid() {
        if (context != null) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo conn = wifiMgr.getConnectionInfo();
            return conn.getSSID().replace("\"", "");
        }
        return "";
    }


    /**
     * Restarts discovery on every call. If a link was already chosen and the network changed, it
     * returns NONE; otherwise it resolves from the latest reply or, failing that, the current
     * SSID.
     */
    @Override
    public LinkType configure(List<String> whitelist, LinkType current,
                              boolean throttled, boolean networkChanged) {
        initSession();
        if (current != LinkType.NONE && networkChanged) {
            return LinkType.NONE;
        }
        return findLink(whitelist);
    }

    public final void initSession() {
        connect();
    }


    /**
     * Lazily binds the shared receiver to this listener and port; later calls reuse the same
     * receiver.
     */
    public final UdpReceiver getTransport() {
        if (transport != null) {
            return transport;
        }
        transport = UdpReceiver.getInstance(this);
        transport.setPort(52012);
        return transport;
    }


    public final LinkType findLink(List<String> whitelist) {
        String ssid = networkName;
        String source = LinkType.LinkProtocol.UDP.toString();
        String key = secret;
        if (ssid.length() == 0) {
            ssid = currentSsid();
            source = LinkType.LinkProtocol.SSID.toString();
        }
        // Example: "ABC 1234" gives prefix "ABC", which must be in the whitelist. A name with no
        // space, or one that starts with a space, gives an empty prefix.
        int idx = ssid.indexOf(" ");
        String prefix = "";
        if (idx > 0) {
            prefix = ssid.substring(0, idx);
        }

        if (!whitelist.contains(prefix)) {
            return LinkType.NONE;
        }
        String apFlag = LinkType.WifiMode.WIFI_AP.toString();
        if (wifiMode == 2) {
            apFlag = LinkType.WifiMode.WIFI_DIRECT.toString();
        }
        // A non-empty key selects the secured form; otherwise a non-empty name gives the open
        // form, and an empty name stays NONE.
        LinkType resolved = LinkType.NONE;
        if (key != null && key.length() > 0) {
            resolved = LinkType.withSecret(ssid, source, apFlag, prefix, key);
        } else if (ssid.length() > 0) {
            resolved = LinkType.of(ssid, source, apFlag, prefix);
        }
        return resolved;
    }
}
