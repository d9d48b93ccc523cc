/*
 * Combines the last three frames, each tagged with a code from 0 to 2, into one output frame
 * through one of four filters chosen by a probe index from 0 to 3. pushFrame appends to codes and
 * frames, keeps the newest three, and calls combineFrames once three are held; pushDelta turns a
 * signed delta into a code first. combineFrames merges through a SteerFilter or, after
 * setupAltFilters, a ScaleMap, then may hold back unchanged frames. An index change, or any setup
 * method except setupFilters, empties the buffers.
 */
package app.ultrasound;

import java.util.ArrayList;

import wifi.probe.ScaleMap;

public class FrameProcessor {
    public int height;
    public boolean useAltFilters = false, filterEnabled, smoothing, invert;
    /**
     * codes and frames are parallel lists of at most three entries, oldest first.
     */
    public ArrayList<Byte> codes = new ArrayList<>();
    public ArrayList<byte[]> frames = new ArrayList<>();
    public SteerFilter[] filters = new SteerFilter[4];
    public ScaleMap[] altFilters = new ScaleMap[4];
    public float gain;

    /**
     * 清空缓存的帧数据和控制码
     */
    public void clearHistory() {
        if (codes != null) {
            codes.clear();
        }
        if (frames != null) {
            frames.clear();
        }
    }

    public byte[] output;
    public int width;
    public int index;
    public int zoom;



    public byte[] combineFrames() {
        if (codes.size() != 3) return null;
        if (index < 0 || index >= 4) {
            return null;
        }

        byte[] r1 = null, r2 = null, r3 = null;
        // Code 2 fills r3 and code 1 fills r2, and any other code fills r1. A repeated code
        // overwrites the earlier frame and leaves a role empty, so for example codes 0, 2, 2 give
        // null.
        for (int i = 0; i < 3; i++) {
            Byte code = codes.get(i);
            if (code == 2) {
                r3 = frames.get(i);
            } else if (code == 1) {
                r2 = frames.get(i);
            } else {
                r1 = frames.get(i);
            }
        }
        if (r3 == null || r2 == null || r1 == null) return null;

        byte[] result;
        if (!useAltFilters) {
            SteerFilter f = filters[index];
            result = f.merge(r3, r1, r2);
            // Gain and zoom are applied only on the SteerFilter path. The alternate filters never
            // get them.
            if (filterEnabled) {
                f.setGainZoom(gain, zoom);
                result = f.applyGain(result);
            }
        } else {
            ScaleMap f = altFilters[index];
            result = f.blend(r3, r1, r2);
        }

        if (!smoothing) return result;
        if (result == null) return result;

        byte[] b = frames.get(2);
        byte[] a = frames.get(1);
        int count = 0;
        // Compares the newest frame with the one before over bytes 2058 to 2559, counting positive
        // bytes of the newest frame that match; the first mismatch resets the count and stops.
        // With smoothing on, frames must be at least 2560 bytes long.
        for (int i = 2058; i < 2048 + 512; i++) {
            if (b[i] > 0) {
                if (b[i] == a[i]) count++;
                else {
                    count = 0;
                    break;
                }
            }
        }
        // A count of 0 means either a mismatch or no positive bytes in range, and both count as a
        // change, so the result is kept in output and returned. Otherwise the result is withheld;
        // with invert on, the last kept copy is returned instead.
        boolean changed = (count <= 0);
        if (changed) {
            output = new byte[result.length];
            System.arraycopy(result, 0, output, 0, result.length);
            return result;
        }

        if (!invert) return null;
        return output;
    }

    public void setFilterEnabled(boolean f) {
        filterEnabled = f;
    }

    public void configureModes(boolean smooth, boolean inv) {
        smoothing = smooth;
        invert = inv;
        // With output cleared, an unchanged frame under invert returns null until a changed one
        // has been stored.
        output = null;
    }

    /**
     * Runs a single frame through the filter at the given index.
     *
     * @param frame raw frame data
     * @param depth current depth
     * @param idx   index of the filter to use
     * @return      processed frame
     */
    public byte[] applyFilter(byte[] frame, int depth, int idx) {
        // Like pushFrame, switching index here discards the buffered frames.
        if (idx != index) {
            codes.clear();
            frames.clear();
            index = idx;
        }
        this.depth = depth;
        return filters[index].filter(frame, depth);
    }

    public int depth;

    /**
     * 将新帧及其类型码加入处理队列
     *
     * @param b     原始帧数据
     * @param check 帧类型码 (0-2)
     * @param idx   当前探头索引
     * @return      若处理出完整帧则返回该帧的副本，否则返回 null
     */
    public byte[] pushFrame(byte[] b, int check, int idx) {
        if (check < 0 || check > 2 || idx < 0 || idx >= 4)
            return null;
        if (idx != this.index) {
            codes.clear();
            frames.clear();
            index = idx;
        }

        Byte r = new Byte((byte) (check & 0xFF));
        codes.add(r);
        // The array is stored by reference, so the caller must not reuse it while it is among the
        // last three.
        frames.add(b);
        int n = codes.size();

        if (n > 3) codes.remove(0);
        if (frames.size() > 3) frames.remove(0);

        byte[] temp;
        if (codes.size() < 3) {
            temp = null;
        } else {
            temp = combineFrames();
        }
        if (temp != null) {
            // Returning a copy keeps a caller's writes out of the stored output array.
            final byte[] output = new byte[temp.length];
            System.arraycopy(temp, 0, output, 0, temp.length);
            return output;
        }
        return null;
    }

    public byte[] pushDelta(byte[] f, int delta, int idx) {
        // Only the sign matters: 7 gives code 2, -3 gives 1 and 0 gives 0.
        int code = delta > 0 ? 2 : (delta < 0 ? 1 : 0);
        return pushFrame(f, code, idx);
    }

    public int getDepth() {
        return depth;
    }

    public void setupAltFilters(int width, int height, double betaMin, double betaMax, double threshold, float[] gains) {
        useAltFilters = true;

        codes.clear();
        frames.clear();
        this.width = width;
        this.height = height;
        for (int i = 0; i < 4; i++) {
            altFilters[i] = new ScaleMap(width, height, betaMin, betaMax, threshold, gains[i], 0);
        }
    }

    /**
     * Unlike resetFilters, this keeps any buffered frames, which the new filters then merge.
     */
    public void setupFilters(int width, int height, float deltaTemp, float gain, float[] curve) {
        useAltFilters = false;
        this.width = width;
        this.height = height;
        for (int i = 0; i < 4; i++) {
            filters[i] = new SteerFilter(this.width, this.height, deltaTemp, gain, curve[i]);
        }
    }

    public void resetFilters(int width, int height, float deltaTemp, float gain, float[] curve) {
        useAltFilters = false;
        codes.clear();
        frames.clear();

        this.width = width;
        this.height = height;

        for (int i = 0; i < 4; i++) {
            filters[i] = new SteerFilter(width, height, deltaTemp, gain, curve[i]);
        }
    }

    public void loadFromConfig(BaseCamera settings) {
        useAltFilters = false;
        codes.clear();
        frames.clear();

        this.width = settings.getCurveSize();
        this.height = settings.getSampleCount();

        float deltaTemp = settings.getDeltaTemp();
        float gain = settings.getGain();
        for (int i = 0; i < 4; i++) {
            // Each of the four filters gets its own value from depth(i) of the gain curve.
            float c = settings.gainCurve.depth(i);
            filters[i] = new SteerFilter(this.width, this.height, deltaTemp, gain, c);
        }
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setGainZoom(float gain, int zoom) {
        this.gain = gain;
        this.zoom = zoom;
    }
}
