package wifi.probe;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The receive side of a Wi-Fi session. The probe's byte stream holds two kinds of units, each
 * starting with 5A A5:
 * <ul>
 * <li>an 8-byte status word 5A A5 s2 s3 s4 s5 s6 s7 (s2: bit 7 live, bits 4-6 transducer code,
 * bits 0-1 zoom; s3: gain in bits 0-6), parsed by parseState and applied at once;</li>
 * <li>525-byte image chunks 5A A5 FF 00 5A A5 FF 00, c8, c9, c10, c11, c12 and 512 samples, put
 * together into frames by a StreamParser (c8 is FF on a frame's first chunk). The first chunk's
 * c9 is the frame's steer code (bit 7 compound, bit 6 biopsy enhance) and c10 its transducer
 * tag.</li>
 * </ul>
 * Each frame's samples reach the handler as "raw", with the last status and the frame's compound
 * parameters as "state" (and, for ImageController, the same map as "frame_param"), its live value
 * as handOn gives it. A status word also gives its values as the one-unit list "iu_list" that
 * ImageController reads.
 */
public class ConfigHolder implements ByteSink {

    public interface Handler {
        void applyState(Map<String, Object> data);
    }

    public static class Settings {
        /**
         * The status word's s2 bits 4-6 carry the transducer code (1 is the first transducer).
         * Parsers that read the transducer themselves clear it.
         */
        public boolean enabled = true;
    }

    public static final int STATUS_SIZE = 8;
    public static final int CHUNK_SIZE = 525;
    public static final int CHUNK_HEADER = 13;

    public Settings settings = new Settings();
    public Handler handler;
    public GainCurve gainCurve;
    public StatusSource statusSource;
    public StreamParser parser = new StreamParser();
    public byte[] pending = new byte[0];
    public Map<String, Object> lastState = new HashMap<>();
    /**
     * The app's live setting at the last word or frame, and whether the probe has reported it since
     * it changed (see handOn).
     */
    public Boolean appLive;
    public boolean reported = true;

    public ConfigHolder() {
        parser.listener = this;
    }

    public static ConfigHolder create() {
        return new ConfigHolder();
    }

    public void handle(byte[] data, String key) {
        if (key.equals("socket_state")) {
            applyStatus(data);
            return;
        }
        if (!key.equals("socket")) {
            return;
        }
        byte[] buf = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, buf, 0, pending.length);
        System.arraycopy(data, 0, buf, pending.length, data.length);
        int pos = 0;
        while (true) {
            while (pos + 1 < buf.length && !(buf[pos] == 0x5A && buf[pos + 1] == (byte) 0xA5)) {
                pos++;
            }
            if (buf.length - pos < STATUS_SIZE) {
                break;
            }
            boolean chunk = buf[pos + 2] == (byte) 0xFF && buf[pos + 3] == 0
                    && buf[pos + 4] == 0x5A && buf[pos + 5] == (byte) 0xA5;
            int size = chunk ? CHUNK_SIZE : STATUS_SIZE;
            if (buf.length - pos < size) {
                break;
            }
            byte[] unit = new byte[size];
            System.arraycopy(buf, pos, unit, 0, size);
            pos += size;
            if (chunk) {
                parser.feed(unit);
            } else {
                applyStatus(unit);
            }
        }
        pending = new byte[buf.length - pos];
        System.arraycopy(buf, pos, pending, 0, pending.length);
    }

    public void applyStatus(byte[] word) {
        Map<String, Object> result = parseState(word);
        if (result != null && result.containsKey("state")) {
            lastState = (Map<String, Object>) result.get("state");
            Map<String, Object> data = new HashMap<>();
            data.put("state", new HashMap<>(lastState));
            handOn(data);
        }
    }

    /**
     * Hands a word's or a frame's data on to the handler. A LIVE node that shows the app's change
     * at once (NotifyingFlag, the cable devices') takes the probe's live value only when it is
     * news: once the app changes the setting, a word that reports another value before one
     * reports the app's was sent before the probe had the change (the link keeps its order), and
     * so was a frame that carries it. Those keep the value the screen shows. The node is held
     * meanwhile, as ProbeControl.setFrozen holds it, so that the app's change comes before or
     * after, never between. Other LIVE nodes turn the screen only when the probe reports it.
     */
    public void handOn(Map<String, Object> data) {
        ConfigNode node = handler instanceof ScanSession && ((ScanSession) handler).nodeTree != null
                ? ((ScanSession) handler).nodeTree.getNode(ConfigNode.ParamKey.LIVE.toString()) : null;
        if (!(node instanceof ModeStates.NotifyingFlag)) {
            if (handler != null) {
                handler.applyState(data);
            }
            return;
        }
        ModeStates.NotifyingFlag live = (ModeStates.NotifyingFlag) node;
        synchronized (live) {
            Map<String, Object> state = (Map<String, Object>) data.get("state");
            if (appLive != null && appLive != live.isEnabled()) {
                reported = false;
            }
            appLive = live.isEnabled();
            if (appLive.equals(state.get("live"))) {
                reported = true;
            } else if (!reported && state.containsKey("live")) {
                state.put("live", live.getFrozenValue());
            }
            handler.applyState(data);
        }
    }

    /**
     * {"state": {live, zoom, gain[, trans], iu_list}} for a status word, an empty map otherwise.
     */
    public Map<String, Object> parseState(byte[] data) {
        Map<String, Object> ret = new HashMap<>();
        if (data.length < 4 || data[0] != 0x5A || data[1] != (byte) 0xA5) {
            return ret;
        }
        int s2 = data[2] & 0xFF;
        Map<String, Object> state = new HashMap<>();
        state.put("live", (s2 & 0x80) != 0);
        state.put("zoom", s2 & 0x03);
        state.put("gain", data[3] & 0x7F);
        int code = (s2 & 0x70) >> 4;
        if (settings.enabled) {
            state.put("trans", code > 0 ? code - 1 : 0);
        }
        // Sessions with image units (ImageController) read zoom and gain per unit from iu_list; the
        // word reports the unit its transducer code names, as checked.
        Map<String, Object> unit = new HashMap<>();
        unit.put("tag", code > 0 ? code - 1 : 0);
        unit.put("checked", 1);
        unit.put("zoom", state.get("zoom"));
        unit.put("gain", state.get("gain"));
        state.put("iu_list", Collections.singletonList(unit));
        ret.put("state", state);
        return ret;
    }

    /**
     * A frame from the StreamParser: its 525-byte chunks, headers included.
     */
    @Override
    public void write(byte[] frame, int offset) {
        int chunks = frame.length / CHUNK_SIZE;
        if (chunks == 0) {
            return;
        }
        byte[] raw = new byte[chunks * (CHUNK_SIZE - CHUNK_HEADER)];
        for (int i = 0; i < chunks; i++) {
            System.arraycopy(frame, i * CHUNK_SIZE + CHUNK_HEADER, raw, i * (CHUNK_SIZE - CHUNK_HEADER), CHUNK_SIZE - CHUNK_HEADER);
        }
        int code = frame[9] & 0xFF;
        int tag = frame[10] & 0xFF;
        Map<String, Object> state = new HashMap<>(lastState);
        state.put("trans_tag", tag);
        state.put("tag", tag);
        if (statusSource != null) {
            state.putAll(statusSource.query(code, tag));
        } else {
            state.put("compound_enabled", (code & 0x80) != 0);
            state.put("biopsy_enhance_enabled", (code & 0x40) != 0);
            state.put("compound_steer_degree", gainCurve != null ? gainCurve.gainAt(tag, code) : 0.0f);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("state", state);
        // ImageController reads the frame's parameters (its tag first) under frame_param.
        data.put("frame_param", state);
        data.put("raw", raw);
        handOn(data);
    }
}
