/*
 * Builds a two-channel settings tree by hand through TwoChannelProbe, then opens a ScanSession on
 * it. The tests change nodes, call refresh, and check which node instance lookupNode returns, so
 * each channel and preset holds its own distinct zoom node. Alongside this they check the changed
 * flag that setters raise and a ControlPacketBuilder read clears. They also check that the Wi-Fi
 * node keeps its configured channel apart from its live channel, and that a mode node tells its
 * filter only of real changes.
 */
package wifi.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The settings tree as a device class builds it: a transducer node choosing a channel through a
 * ChannelSelector, each channel a built-in PA node choosing its preset group through an ItemGroup.
 */
public class SettingsTreeTest {

    /**
     * Each call makes a new four-level zoom node, so assertSame can tell which channel and preset
     * is currently active.
     */
    static Settings2.ZoomOption zoom() {
        return new Settings2.ZoomOption(4, new float[]{1, 2, 3, 4}, new int[]{0, 1, 2, 3}, new float[]{1, 1, 1, 1}, true, true, 0);
    }

    static ProbePreset preset(String name, ScanNode... nodes) {
        return new ProbePreset(name, SettingGroup.of(nodes));
    }

    /** A channel with a DEFAULT and a BUILD_IN_PA preset, each holding its own zoom node. */
    static ProbeChannel channel(String key, Settings2.ZoomOption def, Settings2.ZoomOption pa) {
        // Two presets labelled key.default and key.build_in_pa. Under the BuildInPaOption node, an
        // ItemGroup maps DEFAULT and BUILD_IN_PA to their settings, and the tests show the node's
        // visibility choosing between them.
        ProbePreset d = preset(key + ".default", def);
        ProbePreset p = preset(key + ".build_in_pa", pa);
        ScanNode buildInPa = new Settings2.BuildInPaOption(true, false, Arrays.asList(d, p), false);
        ItemGroup group = new ItemGroup();
        group.putStream(d.probeSettings, ItemGroup.PresetKey.DEFAULT.toString());
        group.putStream(p.probeSettings, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        buildInPa.addChild(group);
        return new ProbeChannel(key, SettingGroup.of(buildInPa), d, p);
    }

    static class TwoChannelProbe extends ProbeBase {
        @Override
        public SettingGroup buildTree() {
            // The ChannelSelector under the transducer maps TRANS_A to channel 0 and TRANS_B to
            // channel 1. The transducer's mode then picks the stream, and buildTree fails unless
            // channels has at least two entries.
            ScanNode transducer = new Settings2.TransducerOption(true, false, channels, 0);
            ChannelSelector selector = new ChannelSelector();
            transducer.addChild(selector);
            selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
            selector.putStream(channels.get(1).settings, ChannelSelector.ChannelType.TRANS_B.toString());
            return SettingGroup.of(
                    new Settings2.ModeOption(new String[]{"mode_b"}, true, false, "mode_b"),
                    new Settings2.LiveOption(true, true, false),
                    new Settings2.IntOption(30, 105, true, false, 80),
                    new WifiChannels.WifiModule(true, true, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), 1),
                    transducer);
        }

        @Override
        public BaseDevice createConnection(Transport transport) {
            ScanSession session = new ScanSession(transport);
            // The registry is built from a fresh tree, and the session is given it before setState
            // hands it this probe.
            session.setNodeTree(NodeRegistry.fromTree(buildTree()));
            session.setState(this);
            return session;
        }

        @Override
        public Transport createTransport() {
            return Transport.IDLE;
        }
    }

    final Settings2.ZoomOption zoomA = zoom(), zoomAPa = zoom(), zoomB = zoom(), zoomBPa = zoom();

    ScanSession session() {
        TwoChannelProbe probe = new TwoChannelProbe();
        // channels is set before createConnection because buildTree reads entries 0 and 1.
        probe.channels = new ArrayList<>(List.of(channel("a", zoomA, zoomAPa), channel("b", zoomB, zoomBPa)));
        return (ScanSession) probe.createConnection(Transport.IDLE);
    }

    @Test
    public void aChangeMarksTheNodeForSendingAndTheEncodersReadClearsIt() {
        ScanSession session = session();
        ControlPacketBuilder encoder = new ControlPacketBuilder();
        String heartBeat = Transport.CommandName.HEART_BEAT.toString();
        // The first heartbeat clears the flags raised while the tree was built, so gain starts
        // unflagged.
        encoder.resolveName(session, heartBeat);
        Settings2.IntOption gain = (Settings2.IntOption) session.lookupNode(ConfigNode.ParamKey.GAIN.toString());
        assertFalse(gain.flag());

        gain.setCount(60);
        assertTrue(gain.flag());
        byte[] word = encoder.resolveName(session, heartBeat);
        // 5A A5, then the gain with its "changed" bit.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5}, Arrays.copyOf(word, 2));
        // 60 | 0x80 = 188: the gain with its top bit set while the change is new.
        assertEquals(60 | 0x80, word[3] & 0xFF);
        assertFalse(gain.flag());
        // The changed bit stays for 8 status words, then the value alone is sent.
        for (int i = 0; i < 7; i++) {
            encoder.resolveName(session, heartBeat);
        }
        // Seven more reads make eight words with the bit in all; the ninth carries the bare 60.
        assertEquals(60, encoder.resolveName(session, heartBeat)[3] & 0xFF);
        // Out of range values are clamped; no command other than the heartbeat sends anything.
        gain.setCount(200);
        assertEquals(105, gain.getCount());
        // An empty command name yields null and leaves the flag set, since nothing read the node.
        assertNull(encoder.resolveName(session, ""));
        assertTrue(gain.flag());
    }

    @Test
    public void theTransducerAndBuiltInPaNodesPickThePresetGroup() throws Exception {
        ScanSession session = session();
        String zoomKey = ConfigNode.ParamKey.ZOOM.toString();
        assertSame(zoomA, session.lookupNode(zoomKey));
        assertEquals("a.default", session.getActiveSettings().getLabel());

        Settings2.TransducerOption transducer = (Settings2.TransducerOption) session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
        // Set on channel A's zoom before switching, to show it carries over to channel B's node.
        zoomA.setLimit(3);
        transducer.setMode(1);
        // refresh runs after each switch, before the lookups that expect the new node.
        session.refresh();
        assertSame(zoomB, session.lookupNode(zoomKey));
        // Switching carries the value over from the node of the same label it replaces.
        assertEquals(3, zoomB.getLimit());
        assertEquals("b.default", session.getActiveSettings().getLabel());

        Settings2.BuildInPaOption buildInPa = (Settings2.BuildInPaOption) session.lookupNode(ConfigNode.ParamKey.BUILD_IN_PA.toString());
        buildInPa.setVisible(true);
        session.refresh();
        assertSame(zoomBPa, session.lookupNode(zoomKey));
        assertEquals("b.build_in_pa", session.getActiveSettings().getLabel());
        // A channel index picks its own stream whatever the transducer shows.
        assertSame(zoomA, session.lookupNodeAt(zoomKey, 0));
        assertNotNull(transducer.getNameAt(1));
        // With two channels, index 2 is outside the transducer's range.
        assertFalse(transducer.isSupported(2));
    }

    @Test
    public void theWifiModuleKeepsTheConfiguredAndTheLiveChannelApart() {
        ScanSession session = session();
        ControlPacketBuilder encoder = new ControlPacketBuilder();
        WifiChannels.WifiModule wifi = (WifiChannels.WifiModule) session.lookupNode(ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString());
        assertFalse(wifi.flag());
        assertTrue(Arrays.stream(wifi.getValues()).anyMatch(c -> c == 40));

        wifi.setValue(40);
        assertEquals(40, wifi.getConfiguredChannel());
        assertEquals(1, wifi.getChannel());
        byte[] sent = null;
        // buildWifiChannelPacket may return null on a given call, so it is retried up to four
        // times until it sends 5C C5, the channel and 0.
        for (int i = 0; i < 4 && sent == null; i++) {
            sent = encoder.buildWifiChannelPacket(session);
        }
        assertArrayEquals(new byte[]{0x5C, (byte) 0xC5, 40, 0}, sent);
        assertFalse(wifi.flag());

        // The probe reports the channel it runs on; that leaves the configured one as it is.
        wifi.setChannel(44);
        assertEquals(44, wifi.getChannel());
        assertEquals(40, wifi.getConfiguredChannel());
        assertFalse(wifi.flag());
    }

    @Test
    public void aBoundModeNodeTakesANewModeAndTellsItsFilterOnlyOfAChange() {
        Settings2.ModeOption mode = new Settings2.ModeOption(new String[]{"mode_b", "mode_bc"}, true, true, "mode_b");
        List<ScanNode> heard = new ArrayList<>();
        // Each mode change the node reports is appended to heard.
        mode.setFilter(heard::add);
        mode.setMode("mode_bc");
        assertEquals("mode_bc", mode.getMode());
        // Setting the same mode again is not reported, so heard holds only the one change.
        mode.setMode("mode_bc");
        assertEquals(1, heard.size());
    }
}
