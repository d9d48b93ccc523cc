package wifi.probe;

/**
 * The parameter bag of one preset: the image geometry (core), the B-mode gain, focus and harmonic
 * tables (shortSettings), the colour and PW tables (longSettings) and, for probes whose modes
 * differ in line count, the line counts per mode (extraSettings). A device fills it, sets the flag
 * of each part it filled (flagB, simpleMode, fullMode, omitBase), and calls
 * createPage; PageFactory is the builder that turns it into the preset's settings tree. The four
 * flags pick the tree: fullMode gives B, colour, power and PW nodes, simpleMode B with harmonic,
 * neither only the B geometry; omitBase gives each mode its own BaseOption.
 */
public abstract class ProfileBuilder {

    public enum ModeKind {
        MODE_B("mode_b"),
        MODE_BC("mode_bc"),
        MODE_BP("mode_bp"),
        MODE_BD("mode_bd");

        public final String value;

        ModeKind(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum HarmonicKind {
        HARMONIC_OFF("harmonic_off"),
        HARMONIC_ON("harmonic_on");

        public final String value;

        HarmonicKind(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum FocusKind {
        FOCUS_DEFAULT;
    }

    public enum ZoomKind {
        ZOOM_DEFAULT;
    }

    public enum PwZoomKind {
        PWFOCUS_DEFAULT;
    }

    public enum PwFocusKind {
        PWFOCUS_DEFAULT;
    }

    /**
     * Image geometry. Arrays are indexed by depth (zoom) step.
     */
    public static class GeneralSettings {
        /** Lines per frame. */
        public int width;
        /** Samples per line. */
        public int height;
        /** Probe radius in mm (convex), or width of view. */
        public float sampleRate;
        /** Sector angle in radians. */
        public float angle;
        /** A linear probe. */
        public boolean enabled;
        /** Width of view in mm, the value a linear probe's angle is computed from. */
        public float txFrequency;
        /** Sample rate per depth step, in Hz (clockHz / ratios[i]). */
        public float[] gains = new float[8];
        /** Samples per line per depth step. */
        public int[] delays = new int[8];
        /** Depth per step, in mm. */
        public float[] scales = new float[8];
        public float clockHz;
        /** Clock dividers per depth step. */
        public int[] ratios = new int[8];
        public int[] grayMap = new int[256];
    }

    /**
     * B-mode tables: harmonic range, focus curves per depth step (harmonic off / on) and the
     * compound steer angles.
     */
    public static class GainParams {
        /** First table index (0 or 1); read by no builder. */
        public int startIndex;
        /** Columns filled in each primaryTable row (endIndex) and secondaryTable row (tableCount). */
        public int endIndex;
        public int tableCount;
        /** Number of compound steer angles in variantValues; PageFactory offers them when it is 3. */
        public int variant;
        public float harmonicLow;
        public float harmonicHigh;
        public float[][] primaryTable = new float[8][8];
        public float[][] secondaryTable = new float[8][8];
        public int[] variantValues = new int[8];
    }

    /**
     * Colour and PW tables.
     */
    public static class BandParams {
        /** Colour centre frequency ratio. */
        public float ratio;
        /** Colour wall filter taps. */
        public int tapCount;
        /** Colour PRFs, sampleCount of them. */
        public int[] frequencies = new int[8];
        public int sampleCount;
        /** Colour steer angles, order of them. */
        public float[] offsets = new float[8];
        public int order;
        /** Colour box limits: top row, min and max width, min and max height. */
        public int spacing;
        public int minSpacing;
        public int midHeight;
        public int maxSpacing;
        public int maxLimit;
        /** Colour focus depths, levelCount of them. */
        public float[] levels = new float[8];
        public int levelCount;
        /** Harmonic in colour modes. */
        public boolean enabledA;
        /** First band index (0 or 1) and the flag set along with enabledA; read by no builder. */
        public int minIndex;
        public boolean enabledB;
        /** Colour centre frequency choices, ratioChoiceCount of them, given instead of one ratio. */
        public float[] ratioChoices = new float[8];
        public int ratioChoiceCount;
        /** Modes of ratio and gainScale; read by no builder. */
        public int ratioMode;
        public int gainScaleMode;
        /** PW PRFs, bandCount of them, and the divider of the audio rate. */
        public float[] bandFrequencies = new float[8];
        public int bandCount;
        public int bandDivider;
        /** PW steer angles, weightCount of them. */
        public int[] angles = new int[8];
        public int weightCount;
        /** PW focus depths, sideCount of them. */
        public int[] thresholds = new int[8];
        public int sideCount;
        /** PW centre frequency and its choices, gainCount of them. */
        public float gainScale;
        public float[] weights = new float[8];
        public int gainCount;
        /** PW gate depths in samples, phaseCount of them. */
        public int[] tones = new int[8];
        public int phaseCount;
    }

    /**
     * Lines per frame in B (a), colour and power (b) and PW (d) modes.
     */
    public static class BufferParams {
        public int a;
        public int b;
        public int c;
        public int d;
        public int e;
    }

    public GeneralSettings core;
    public GainParams shortSettings;
    public BandParams longSettings;
    public BufferParams extraSettings;
    /** core is filled in; no builder reads it. */
    public boolean flagB;
    public boolean simpleMode;
    public boolean extendedMode;
    public boolean fullMode;
    public boolean omitBase;

    public abstract SettingGroup buildFullPlan();

    public abstract SettingGroup buildSimplePlan();

    public abstract SettingGroup buildBasicPlan();

    public abstract SettingGroup buildNoPlan();

    public abstract SettingGroup selectPlan();

    public abstract ScanNode[] buildPages();

    public abstract ScanNode[] buildHarmonicPages();

    public abstract PulseParams.VolumeParam buildSpectrumPage();

    public abstract ProbePreset createPage(String name);
}
