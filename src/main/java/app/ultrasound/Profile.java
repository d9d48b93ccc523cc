/*
 * Holds one probe preset parsed from its preset string: code, unit character, channel index, and
 * the gain and zoom restored from stored preferences. It also holds a GainCurve that subclasses
 * fill in. The gain and zoom setters push each change to the shared static listener and store it
 * back, so a preset reopens at its last values. Subclasses override the flag methods and
 * createImageMode, whose base versions return false or null.
 */
package app.ultrasound;

import java.io.Serializable;

public class Profile implements Serializable {
    public static final float SCALE_FACTOR = 100000F;
    public static final int MODE_OFF = 0;

    /**
     * Static, so one listener hears gain and zoom changes from every profile.
     */
    public static TripleListener listener;
    public String code;
    public int index;
    public char unit;
    public String presetName;
    public String displayName;
    public int mode;
    public GainCurve gainCurve = new GainCurve();

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;

    public PatientInfo patientInfo;
    public int gain;
    /**
     * Kept in 0 to 3 on load, because it indexes the GainCurve's four-entry tables.
     */
    public int zoom;

    public static void setListener(TripleListener l) {
        listener = l;
    }

    /**
     * Twice the arcsine of half the width over 100000: for 180 that is 2 * asin(0.0009), about
     * 0.0018, and for 38.4 about 0.000384.
     */
    public static float computeAngle(float width) {
        return (float) (Math.asin(width / 2.0 / 100000.0) * 2.0);
    }

    public String getCode() {
        return code;
    }
    public boolean isLocked() {
        return false;
    }
    public boolean isCompact() {
        return false;
    }
    public boolean isInverted() {
        return false;
    }

    public int getGain() {
        return gain;
    }

    public int getZoom() {
        return zoom;
    }
    /**
     * The same curve is returned for every level.
     */
    public GainCurve getGainCurve(int level) {
        return gainCurve;
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }
    /**
     * count is 1 when the curve is enabled or, with it off, when scale lies strictly between 5 and
     * 15; the WMP preset, with its curve off and scale 16, gets 0. freqIndex 4, then 2 or 3, then
     * any other value pick the pair; in the last case a profile that supports filtering raises it
     * when isThick is set. Example: count 0 with freqIndex 2 gives primary 0.9 and secondary 1.
     */
    public ImageParams buildImageParams(int freqIndex, boolean isThick) {
        int count = 0;
        if (isCurveEnabled()) {
            count = 1;
        } else {
            float freq = gainCurve.scale;
            if (freq > 5 && freq < 15) {
                count = 1;
            }
        }
        float a, b;
        if (freqIndex == 4) {
            a = count != 0 ? 0.3f : 0.6f;
            b = 0.1f;
        } else if (freqIndex == 2 || freqIndex == 3) {
            a = count != 0 ? 0.7f : 0.9f;
            b = 1f;
        } else {
            a = count != 0 ? 0.7f : 0.6f;
            b = 0.1f;
            boolean value = supportsFilter();
            if (value && isThick) {
                a = count != 0 ? 0.9f : 0.7f;
                b = count != 0 ? 0.2f : 0.1f;
            }
        }
        ImageParams params = new ImageParams();
        params.primary = a;
        params.secondary = b;
        params.layers = 1;
        return params;
    }

    public boolean isLive() {
        return false;
    }
    public boolean isMirrored() {
        return false;
    }
    public boolean isFrozen() {
        return false;
    }
    public boolean isTwoD() {
        return false;
    }
    public boolean supportsFilter() {
        return false;
    }
    public boolean isAutoGain() {
        return false;
    }
    public boolean isCurveEnabled() {
        return gainCurve.enabled;
    }
    public boolean isDualMode() {
        return false;
    }
    public boolean isRotated() {
        return false;
    }
    public boolean isSmoothed() {
        return false;
    }
    public boolean isAdvanced() {
        return false;
    }

    public void init() {
    }

    public String getGainKey() {
        return code + "_GAIN";
    }
    public String getZoomKey() {
        return code + "_ZOOM";
    }

    /**
     * Maps 'A' through 'M' to 1 through 13, and 'N' through 'V' to 36, 40, 44, 48 and 149 through
     * 165. Any character outside 'A' to 'V' indexes outside the table and throws.
     */
    public int codeToIndex(char code) {
        final int[] CODE_TABLE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 36, 40, 44, 48, 149, 153, 157, 161, 165};
        return CODE_TABLE[code - 'A'];
    }

    public Profile() {
    }
    /**
     * Parses a code, a space, a unit character and an index character. For example, "AB-1 CD..."
     * gives code "AB-1", unit 'C' and index 4 from 'D'. A string without a space makes substring
     * throw.
     */
    public Profile(String s) {
        this.presetName = s;
        int j = this.presetName.indexOf(" ");
        this.code = this.presetName.substring(0, j);
        ++j;
        this.unit = this.presetName.charAt(j);
        this.index = this.codeToIndex(this.presetName.charAt(j + 1));
        PrefsStore prefs = PrefsStore.getInstance(null);
        // Stored zoom defaults to 2 and is clamped into 0 to 3; stored gain defaults to 80 and is
        // clamped into 30 to 105.
        this.zoom = prefs.getInt(getZoomKey(), 2);
        if (this.zoom < 0) {
            this.zoom = 0;
        } else if (this.zoom > 3) {
            this.zoom = 3;
        }

        this.gain = prefs.getInt(getGainKey(), 80);
        if (this.gain < 30) {
            this.gain = 30;
        } else if (this.gain > 105) {
            this.gain = 105;
        }
    }

    public int getSampleCount() {
        return this.gainCurve.sampleCount;
    }
    public float getCurveFactor(int level) {
        return this.gainCurve.factor(level);
    }
    public float getDepthValue(int level) {
        return this.gainCurve.depth(level);
    }
    public int getCurveSize() {
        return gainCurve.curveSize;
    }

    public ImageMode createImageMode() {
        return null;
    }


    public byte[] passThrough(byte[] data) {
        return data;
    }

    public synchronized void setPresetData(String data) {

    }
    /**
     * Skips the space and the two characters after it (unit and index), so "AB-1 CDrest" with
     * prefix "P" gives "Prest".
     */
    public void buildDisplayName(String prefix) {
        int spaceIndex = this.presetName.indexOf(" ");
        this.displayName = prefix + this.presetName.substring(spaceIndex + 3, this.presetName.length());
    }
    /**
     * There is no clamping here, unlike in the constructor. The listener is told getCode(), which
     * subclasses may extend, while the stored key is built from the code field.
     */
    public void setGain(int gain) {
        this.gain = gain;
        if (listener != null)
            listener.onValues(this.getCode(), "gain", "" + this.gain);
        PrefsStore prefs = PrefsStore.getInstance(null);
        prefs.putInt(this.getGainKey(), this.gain);
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        if (listener != null)
            listener.onValues(this.getCode(), "zoom", "" + this.zoom);
        PrefsStore prefs = PrefsStore.getInstance(null);
        prefs.putInt(this.getZoomKey(), this.zoom);
    }
    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }

    public boolean isExtended() {
        return false;
    }
    public boolean isConvex() {
        return false;
    }
    public boolean isVolume() {
        return false;
    }
    /** The PRF mode (PA-2C's colour panel halves its PRF label at 1); 0 until a profile sets it. */
    public int getMode() {
        return mode;
    }
    public void setMode(int value) {
        mode = value;
    }

    public class GainCurve implements Serializable {
        public boolean enabled;

        public int curveSize;
        public int sampleCount;
        public float scale;
        public float angle = 0.0f;
        public float numerator;
        public float frequency;
        public int[] divisors = new int[4];
        public int[] gainTableA = new int[4];
        public int[] gainTableB = new int[4];
        public int[] curveTable = new int[256];

        /**
         * Float division of the numerator by the level's divisor; level must be 0 to 3.
         */
        public float factor(int level) {
            return numerator / divisors[level];
        }

        /**
         * 780000 over the factor, that is 780000 * divisor / numerator: divisor 18 with 50e6 gives
         * 0.2808.
         */
        public float depth(int level) {
            float factor = factor(level);
            return (float) (780000.0 / factor);
        }
    }
    public static class ImageParams implements Serializable {
        public boolean filtered;
        public float primary;
        public float secondary;
        public int layers;
    }
    public static class PatientInfo implements Serializable {
        public String patientId;
        public String firstName;
        public String lastName;
        public String notes;
        public int sex;
        public int age;
        public int heightCm;
        public int weightKg;

        // What the probe's UDP beacon reports (DeviceLinkManager.parseFrame).
        public int code;
        public int distance;
        public int pressure;
        public int temperature;
        public String softwareVersion;
        public String deviceModel;
        public String deviceName;
        public String deviceId;
        /** 1 Wi-Fi, 2 Wi-Fi P2P. */
        public int connectionMode;
    }
}
