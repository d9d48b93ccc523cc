/*
 * Checks the byte-level exchange with a probe, end to end. The encoders come out of a session's
 * active pipeline and are driven with command names, and their bursts are walked packet by packet.
 * Chunked input is fed through ConfigHolder.handle and the maps it passes to a Capture handler are
 * checked. The UDP announcement reaches WifiDeviceLink.onPacket and then findLink. The sum helper
 * checks the zero-sum rule on every packet.
 */
package wifi.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.ProbeStandIn;

/**
 * What crosses the link: the command encoders' packets, the receive side's reassembly and status
 * parsing, and the UDP announcement.
 */
public class ProtocolTest {

    /**
     * Adds the unsigned bytes in [from, to) and keeps the low 8 bits, so a packet whose check byte
     * balances it returns 0; for example 0x55 + 0xAA + 0xFF = 0x1FE, which gives 0xFE.
     */
    static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s & 0xFF;
    }

    static ScanSession session(ProbeBase probe) {
        // The cast holds only while these device classes return a ScanSession from
        // createConnection; Transport.IDLE is passed as the transport.
        return (ScanSession) probe.createConnection(Transport.IDLE);
    }

    @Test
    public void framedEncoderPacketsCarryTheirLengthAndSumToZero() {
        ScanSession session = session(new AspDevice("AS200 A-01"));
        // The encoder is the filter of the active settings' ImageProcessor pipeline, so it reads
        // the same node tree that the next line changes.
        FrameEncoder encoder = (FrameEncoder) ((ImageProcessor) session.getActiveSettings().pipeline).filter;
        ((Settings2.IntOption) session.lookupNode(ConfigNode.ParamKey.GAIN.toString())).setCount(55);
        // A heartbeat returns several packets back to back. Each starts with the fixed four-byte
        // header, carries its total length at offset 4 and its command at offset 6, so pos jumps
        // by len from one packet to the next.
        byte[] burst = encoder.resolveName(session, Transport.CommandName.HEART_BEAT.toString());
        int pos = 0;
        List<Integer> commands = new ArrayList<>();
        while (pos < burst.length) {
            assertArrayEquals(new byte[]{0x55, (byte) 0xAA, (byte) 0xFF, 0}, Arrays.copyOfRange(burst, pos, pos + 4));
            int len = burst[pos + 4] & 0xFF;
            assertEquals("packet at " + pos, 0, sum(burst, pos, pos + len));
            commands.add(burst[pos + 6] & 0xFF);
            // Only the command-0 packet is checked for the gain set above (55 at offset 17) and
            // the value 7 at offset 16.
            if (burst[pos + 6] == 0) {
                assertEquals(55, burst[pos + 17]);
                assertEquals(7, burst[pos + 16]);
            }
            pos += len;
        }
        // Command 0 must lead the burst.
        assertEquals(0, (int) commands.get(0));
        // Between heartbeats only held changes go out; with nothing pending, nothing at all.
        byte[] later = null;
        for (int i = 0; i < 8; i++) {
            later = encoder.resolveName(session, "");
        }
        assertEquals(null, later);
    }

    @Test
    public void controlPacketsGoOutOnlyWhenChangedAndSumToZero() {
        ScanSession session = session(new DwL2sDevice("DW-L2S A-0001"));
        ControlPacketBuilder encoder = (ControlPacketBuilder) ((ImageProcessor) session.getActiveSettings().pipeline).filter;
        String hb = Transport.CommandName.HEART_BEAT.toString();
        // The first two heartbeats send whatever is pending from session setup, so the third shows
        // the steady state.
        encoder.resolveName(session, hb);
        encoder.resolveName(session, hb);
        // Only the 4-byte status word while nothing changes.
        assertEquals(4, encoder.resolveName(session, hb).length);
        ((SettingTypes.RangeSetting) session.lookupNode(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString())).setCount(70);
        // 20 bytes here: the 4-byte status word, then one 16-byte control packet that starts 5F F5
        // and has the new dynamic range (70) at its offset 6.
        byte[] burst = encoder.resolveName(session, hb);
        assertEquals(20, burst.length);
        assertArrayEquals(new byte[]{0x5F, (byte) 0xF5}, Arrays.copyOfRange(burst, 4, 6));
        assertEquals(70, burst[4 + 6]);
        assertEquals(0, sum(burst, 4, 20));
    }

    /**
     * Records every map handed to applyState, in order, so the test can tell the status call from
     * the frame call.
     */
    static class Capture implements ConfigHolder.Handler {
        final List<Map<String, Object>> calls = new ArrayList<>();

        @Override
        public void applyState(Map<String, Object> data) {
            calls.add(data);
        }
    }

    @Test
    public void theReceiveSideReassemblesChunksAcrossReadsAndParsesTheStatus() {
        ProbeStandIn probe = new ProbeStandIn("SS-6C A-0001", 16, "127.0.0.1");
        probe.live = true;
        probe.gain = 70;
        probe.zoom = 2;
        probe.trans = 1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 1, 2 and a lone 0x5A come ahead of any packet; the status header is 5A A5, so the
        // reassembler must skip this 0x5A rather than start a packet on it.
        stream.writeBytes(new byte[]{1, 2, 0x5A});
        stream.writeBytes(probe.statusWord());
        byte[] first = probe.frame();
        // Byte 9 of this frame is changed, and the frame's state is later expected to report
        // compound enabled at -7 degrees.
        first[9] = (byte) 0x83;
        stream.writeBytes(first);
        // The second frame is cut to 525 bytes, so it never completes and produces no call; that
        // is why exactly two calls are expected.
        stream.writeBytes(Arrays.copyOf(probe.frame(), 525));
        byte[] bytes = stream.toByteArray();

        ConfigHolder holder = ConfigHolder.create();
        holder.gainCurve = new WifiProbeDevice3.ZoomOffsetTable();
        Capture handler = new Capture();
        holder.handler = handler;
        // Feeding 700-byte reads makes the status word and the frame straddle read boundaries, so
        // they have to be stitched together across calls to handle.
        for (int i = 0; i < bytes.length; i += 700) {
            holder.handle(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 700)), "socket");
        }
        assertEquals(2, handler.calls.size());
        Map<String, Object> status = (Map<String, Object>) handler.calls.get(0).get("state");
        assertEquals(true, status.get("live"));
        assertEquals(70, status.get("gain"));
        assertEquals(2, status.get("zoom"));
        assertEquals(1, status.get("trans"));
        Map<String, Object> frame = handler.calls.get(1);
        byte[] raw = (byte[]) frame.get("raw");
        assertEquals(16 * 512, raw.length);
        assertEquals(ProbeStandIn.sample(5, probe.sceneSample(100), 16, 70), raw[5 * 512 + 100] & 0xFF);
        Map<String, Object> params = (Map<String, Object>) frame.get("state");
        assertEquals(true, params.get("compound_enabled"));
        assertEquals(-7.0f, params.get("compound_steer_degree"));
        assertEquals(70, params.get("gain"));
    }

    @Test
    public void aWordSentBeforeTheProbeHadTheAppsLiveChangeKeepsTheScreenButItsOwnLaterChangeTurnsIt() {
        ScanSession session = session(DeviceFactory.getInstance().createVariantDevice(
                LinkType.of("UX-8HS A-0001", LinkType.LinkProtocol.USB.toString(), "", "UX-8HS")));
        Settings2.LiveOption live = (Settings2.LiveOption) session.lookupNode(ConfigNode.ParamKey.LIVE.toString());
        ProbeStandIn probe = new ProbeStandIn("UX-8HS A-0001", 4, "127.0.0.1", false, true);
        probe.live = true;
        live.setEnabled(true);
        // The probe's word says live while the app has just set live too, so the two agree.
        session.dataHandler.handle(probe.statusWord(), "socket");
        live.setEnabled(false);
        // This word still says live but was sent before the probe saw the app's freeze, so it must
        // not turn the screen back on.
        session.dataHandler.handle(probe.statusWord(), "socket");
        assertFalse(live.isActive2());
        probe.live = false;
        // Now the probe reports the freeze, which means it has caught up with the app.
        session.dataHandler.handle(probe.statusWord(), "socket");
        // the probe has reported the app's freeze: a change of its own turns the screen
        probe.live = true;
        session.dataHandler.handle(probe.statusWord(), "socket");
        assertTrue(live.isActive2());
    }

    @Test
    public void statusParsersReadTheTransducerWhereTheirProbeSendsIt() {
        // The same eight bytes go to three parsers. Each reads its fields from its own place, so
        // they disagree on trans, and only the zoom parser omits trans altogether.
        byte[] word = {0x5A, (byte) 0xA5, (byte) 0xB2, (byte) 0x85, 4, 0, 0, 0};
        Map<String, Object> base = (Map<String, Object>) ConfigHolder.create().parseState(word).get("state");
        assertEquals(2, base.get("trans"));
        assertEquals(5, base.get("gain"));
        Map<String, Object> xr8 = (Map<String, Object>) WifiModuleProfile.StatusParser.create().parseState(word).get("state");
        assertEquals(3, xr8.get("trans"));
        assertEquals(2, xr8.get("zoom"));
        ConfigHolder noTrans = WifiProbeDevice3.ZoomStateParser.create();
        assertFalse(((Map<String, Object>) noTrans.parseState(word).get("state")).containsKey("trans"));
        // A 4-byte word starting 5A 5A lacks the 5A A5 header, so it parses to an empty map.
        assertTrue(ConfigHolder.create().parseState(new byte[]{0x5A, 0x5A, 0, 0}).isEmpty());
    }

    @Test
    public void anAnnouncementNamesTheLinkOnlyForAWhitelistedModel() {
        byte[] announcement = new ProbeStandIn("SS-6C A-0001", 128, "127.0.0.1").announcement();
        WifiDeviceLink link = new WifiDeviceLink(null);
        // onPacket needs a transport, so a UdpReceiver bound to this link is set first.
        link.transport = new UdpReceiver(link);
        byte[] bad = announcement.clone();
        // Zeroing byte 1 makes the announcement unrecognised, and networkName stays empty.
        bad[1] = 0;
        link.onPacket(bad);
        assertEquals("", link.networkName);
        link.onPacket(announcement);
        assertEquals("SS-6C A-0001", link.networkName);
        // findLink names the link only when the announced model appears in the whitelist passed
        // in; with a list that lacks SS-6C it returns LinkType.NONE.
        LinkType type = link.findLink(Arrays.asList("SS-6C", "DW-L2S"));
        assertEquals("SS-6C A-0001", type.getName());
        assertTrue(DeviceFactory.getInstance().createDevice(type) instanceof WapDevice);
        assertSame(LinkType.NONE, link.findLink(Arrays.asList("DW-L2S")));
        // The factory still builds a device for LinkType.NONE rather than returning null.
        assertNotNull(DeviceFactory.getInstance().createDevice(LinkType.NONE));
    }
}
