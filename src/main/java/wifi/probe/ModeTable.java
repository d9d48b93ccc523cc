package wifi.probe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits one raw probe buffer by imaging mode: the first lines x samples bytes are the B-mode
 * image (b_data), the next extra x samples bytes the colour, power or PW rows (suffix_data).
 */
public class ModeTable implements DataCodec {

    /**
     * Sizes of one mode's buffer.
     */
    public static class Layout {
        public int samples;
        public int lines;
        public int extra;

        public Layout(int samples, int lines, int extra) {
            this.samples = samples;
            this.lines = lines;
            this.extra = extra;
        }
    }

    public Map<String, Layout> layouts = new LinkedHashMap<>();
    public byte[] lastBytes;

    /**
     * B and BM carry lines only; BC, BP and BD carry extra rows after them.
     */
    public static ModeTable create(int samples, int lines, int extra) {
        ModeTable table = new ModeTable();
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), samples, lines, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), samples, lines, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), samples, lines, extra);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), samples, lines, extra);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), samples, lines, extra);
        return table;
    }

    public void addMode(String mode, int samples, int lines, int extra) {
        layouts.put(mode, new Layout(samples, lines, extra));
    }

    @Override
    public String[] listNames() {
        return layouts.keySet().toArray(new String[0]);
    }

    /**
     * Each known mode with its buffer size in bytes.
     */
    @Override
    public Map<String, Object> loadValues(String[] keys) {
        Map<String, Object> sizes = new HashMap<>();
        for (String key : keys) {
            Layout layout = layouts.get(key);
            if (layout != null) {
                sizes.put(key, (layout.lines + layout.extra) * layout.samples);
            }
        }
        return sizes;
    }

    @Override
    public byte[] readBytes() {
        return lastBytes;
    }

    @Override
    public byte[] exportBytes() {
        return lastBytes == null ? null : lastBytes.clone();
    }

    /**
     * Null for an unknown mode or a buffer shorter than the mode's layout; bytes past it are
     * ignored.
     */
    @Override
    public Map<String, Object> decodeValues(byte[] bytes, String mode) {
        if (!verifySignature(bytes, mode)) {
            return null;
        }
        Layout layout = layouts.get(mode);
        lastBytes = bytes;
        Map<String, Object> out = new HashMap<>();
        byte[] b = new byte[layout.lines * layout.samples];
        System.arraycopy(bytes, 0, b, 0, b.length);
        out.put("b_data", b);
        if (layout.extra > 0) {
            byte[] suffix = new byte[layout.extra * layout.samples];
            System.arraycopy(bytes, b.length, suffix, 0, suffix.length);
            out.put("suffix_data", suffix);
        }
        return out;
    }

    @Override
    public boolean verifySignature(byte[] data, String mode) {
        Layout layout = layouts.get(mode);
        return data != null && layout != null && data.length >= (layout.lines + layout.extra) * layout.samples;
    }
}
