package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiModuleProfile extends ProbeBase {

    /**
     * Read against ModeClassifier's codes: 1 gives back 7 and 3 gives back -7, but 2 and 4, its
     * codes for 12 and -12, give 0 here.
     */
    public static class StatusGainCurve implements GainCurve {
        /**
         * Maps a status flag byte to a signed shift. Bit 7 (0x80) must be set, or the result is 0.
         * With bit 7 set, the low nibble picks the shift: 1 gives 7, 3 gives -7, and every other
         * nibble, including 0, 2 and 4, gives 0. Examples: 0x81 gives 7, 0x83 gives -7, and 0x03
         * gives 0 because bit 7 is clear. The value argument does not change the result.
         */
        @Override
        public float gainAt(int value, int flags) {
            int tmp = 0x80 & flags;
            if (tmp > 0)
            {
                // Only the low four bits pick the case, so 0x91 and 0x81 both give 7.
                switch (flags & 0xF) {
                    case 0:
                    case 2:
                    case 4:
                        break;
                    case 1:
                        return 7;
                    case 3:
                        return -7;
                }
            }
            return 0;
        }
    }
    /**
     * Derives the identity fields from deviceId. The character right after the first space becomes
     * variant. Everything from two characters after that space onward becomes code, with "XRC" in
     * front and upper-cased. Example: "ab cdef" has its space at 2, so variant is 'c' and code is
     * "XRCEF". With no space, indexOf returns -1, so "wxyz" gives variant 'w' and code "XRCYZ".
     * The string needs at least index+3 characters, or substring throws
     * StringIndexOutOfBoundsException. A null deviceId throws NullPointerException.
     */
    public WifiModuleProfile(String deviceId) {
        int newIndex = deviceId.indexOf(" ");
        // toUpperCase() with no argument uses the default locale, so code can differ on locales
        // with special casing rules.
        this.code = ("XRC" +deviceId.substring(newIndex + 3)).toUpperCase();
        this.model="XR-8C";
        this.variant = deviceId.charAt(newIndex+1);
        this.name = deviceId;
        // probes must be assigned before chain. buildPipeline reads probes.get(0) through
        // probes.get(10) and would throw NullPointerException on a null list.
        this.probes = buildProbeSessions();
        this.chain = buildPipeline();
    }

    /**
     * Beacon profile. general.enabled is false and no rate is set, the COMPOUND flag is not
     * touched, and an explicit mode table is built from the buffer sizes. Every call returns a new
     * preset.
     */
    public ProbePreset createBeaconProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 13;
        general.angle = 1.4765486f;
        general.enabled = false;
        general.depth = 192;
        general.lineCount = 512;
        // Each scale equals maxFreq divided by the matching divisor: 4E07/3 = 1.3333333E07, /5 =
        // 8E06, /7 = 5.7142855E06, /9 = 4.4444445E06. Change a divisor and its scale together.
        general.scales[0] = 1.3333333E07f;
        general.scales[1] = 8E06f;
        general.scales[2] = 5.7142855E06f;
        general.scales[3] = 4.4444445E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        // Thresholds here are ten times the divisors (3 → 30, 9 → 90).
        general.thresholds[0] = 30f;
        general.thresholds[1] = 50f;
        general.thresholds[2] = 70f;
        general.thresholds[3] = 90f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 3;
        general.divisors[1] = 5;
        general.divisors[2] = 7;
        general.divisors[3] = 9;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // countA 2 means both columns of every gainA and gainB row are filled. Profiles with
        // countA 1 fill only column 0.
        gain.minIndex = 1;
        gain.maxIndex = 2;
        gain.gainA[0][0] = 12;
        gain.gainA[0][1] = 25;
        gain.gainA[1][0] = 15;
        gain.gainA[1][1] = 30;
        gain.gainA[2][0] = 20;
        gain.gainA[2][1] = 40;
        gain.gainA[3][0] = 25;
        gain.gainA[3][1] = 50;
        gain.countA = 2;
        gain.gainB[0][0] = 6;
        gain.gainB[0][1] = 15;
        gain.gainB[1][0] = 12;
        gain.gainB[1][1] = 25;
        gain.gainB[2][0] = 15;
        gain.gainB[2][1] = 30;
        gain.gainB[3][0] = 20;
        gain.gainB[3][1] = 40;
        gain.scale = 8f;
        gain.offset = 10f;
        // shiftCount is the number of entries used from shifts; here there is one, 0.
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 12f;
        band.gains[1] = 20f;
        band.gains[2] = 30f;
        band.gains[3] = 40f;
        band.blockSize = 10;
        band.pageSize = 16;
        // Integer division: 512 / 3 = 170.
        band.windowLength = general.lineCount / 3;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        // 20f/3f is evaluated in float, giving about 6.6666665.
        band.spacing = 20f/3f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        // passGains repeat gains entry for entry, as in every profile of this class.
        band.passCount = 4;
        band.passGains[0] = 12f;
        band.passGains[1] = 20f;
        band.passGains[2] = 30f;
        band.passGains[3] = 40f;
        band.altCount = 4;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altStep = 8;
        band.altSpacing = 20f/3f;
        band.altOrient = 1;
        band.altOffsets[0] = 0;
        band.altDepth = 3;
        // Three levels, matching altDepth 3.
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        // sizeA feeds MODE_B and MODE_BM in the table below, sizeB feeds MODE_BC and MODE_BP, and
        // sizeC feeds MODE_BD.
        buffer.sizeA = 192;
        buffer.sizeB = 192;
        buffer.stride = 32;
        buffer.sizeC = 192;
        buffer.stride2 = 32;
        builder.buffer = buffer;
        builder.bufferEnabled = true;


        // build(id) runs only after all four parameter groups are assigned with their enabled
        // flags set. The table and pipeline below read general and buffer again afterwards.
        ProbePreset preset = builder.build(id);
        ImageProcessor sink = new ImageProcessor();
        ModeTable table = new ModeTable();
        // Every mode gets lineCount as its second argument. B and BM pass 0 as the last argument;
        // the other three pass 32.
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.lineCount, buffer.sizeC, 32);
        sink.source = table;
        // FilterAdapter and LensProcessor both receive this one options instance. Only passes is
        // set here; steps stays at the CaptureOptions default.
        CaptureOptions options = new CaptureOptions();
        options.setPasses(2);
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // ModeSelector(0) here. The fast and slow scan profiles use 1; passive and coarse use 5.
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Fast-scan profile. general.enabled is true with rate 19.2, COMPOUND is switched on, and a
     * BeaconSet compounder uses one filter for B/BM and another as the default. maxFreq is 8E07
     * here, twice the value used by most profiles, so its scales are twice what the same divisors
     * give elsewhere.
     */
    public ProbePreset createFastScanProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 100000;
        // The argument to computeAngle is the same value as rate; change the two together.
        general.angle = AngleMath.computeAngle(14.4f);
        general.enabled = true;
        general.rate = 19.2f;
        general.depth = 96;
        general.lineCount = 512;
        // Scales are 8E07 divided by the divisors: /2 = 4E07, /4 = 2E07, /6 = 1.3333333E07, /8 =
        // 1E07.
        general.scales[0] = 4E07f;
        general.scales[1] = 2E07f;
        general.scales[2] = 1.3333333E07f;
        general.scales[3] = 1E07f;
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        // Thresholds here are five times the divisors (2 → 10, 8 → 40).
        general.thresholds[0] = 10f;
        general.thresholds[1] = 20f;
        general.thresholds[2] = 30f;
        general.thresholds[3] = 40f;
        general.maxFreq = 8E07f;
        general.divisors[0] = 2;
        general.divisors[1] = 4;
        general.divisors[2] = 6;
        general.divisors[3] = 8;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // With countA 1, only column 0 of gainA and gainB is filled, and gainB repeats gainA.
        gain.minIndex = 0;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 3;
        gain.gainA[1][0] = 6;
        gain.gainA[2][0] = 12;
        gain.gainA[3][0] = 20;
        gain.countA = 1;
        gain.gainB[0][0] = 3;
        gain.gainB[1][0] = 6;
        gain.gainB[2][0] = 12;
        gain.gainB[3][0] = 20;
        gain.scale = 16f;
        gain.offset = 20f;
        // Three shift entries: 0, 7 and -7. The two nonzero ones are values ModeClassifier encodes
        // as 1 and 3.
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 3f;
        band.gains[1] = 6f;
        band.gains[2] = 12f;
        band.gains[3] = 20f;
        band.blockSize = 10;
        band.pageSize = 16;
        // 512 / 2 = 256.
        band.windowLength = general.lineCount / 2;
        band.chunkSize = 16;
        band.bufferSize = 48;
        band.channelCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        band.spacing = 10f;
        band.subCount = 4;
        band.weights[0] = 13f;
        band.weights[1] = 10f;
        band.weights[2] = 10f;
        band.weights[3] = 10f;
        band.pageStep = 16;
        // Five offsets: 0, 7, 12, -7 and -12. orientCount equals the number filled, and every
        // nonzero offset is one ModeClassifier recognises.
        band.orientCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.passCount = 4;
        band.passGains[0] = 3f;
        band.passGains[1] = 6f;
        band.passGains[2] = 12f;
        band.passGains[3] = 20f;
        // altCount 8 matches the eight altFrequencies filled below.
        band.altCount = 8;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altFrequencies[4] = 2500;
        band.altFrequencies[5] = 4000;
        band.altFrequencies[6] = 6400;
        band.altFrequencies[7] = 8000;
        band.altStep = 8;
        band.altSpacing = 10f;
        band.altSubCount = 4;
        band.altWeights[0] = 13f;
        band.altWeights[1] = 10f;
        band.altWeights[2] = 10f;
        band.altWeights[3] = 10f;
        band.altOrient = 5;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.sizeA = 192;
        // sizeB and sizeC equal general.depth (96), so the default FilterChain depth matches BC,
        // BP and BD, while sizeA (192) matches the B and BM filter.
        buffer.sizeB = 96;
        buffer.stride = 32;
        buffer.sizeC = 96;
        buffer.stride2 = 32;
        builder.buffer = buffer;
        builder.bufferEnabled = true;

        // Enable compound imaging
        ProbePreset preset = builder.build(id);
        // Looks up the COMPOUND setting created by build and switches on its parent flag array. A
        // missing setting, or one without a parent, is skipped silently. A parent of any other
        // type throws ClassCastException.
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        ModeTable table = new ModeTable();
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.lineCount, buffer.sizeC, 32);
        sink.source = table;
        CaptureOptions options = new CaptureOptions();
        options.setPasses(2);
        // Unlike the beacon profile, this sets steps as well as passes.
        options.setSteps(2);
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(1);
        BeaconSet chain = new BeaconSet();
        float[] defaultSpacings = new float[4];

        // Worked numbers: 770000 / 4E07 = 0.01925, / 2E07 = 0.0385, / 1.3333333E07 = 0.05775, /
        // 1E07 = 0.077. Each is computed in double, then narrowed to float. The bound 4 matches
        // the four scales.
        for (int i = 0; i < 4; i++) {
            defaultSpacings[i] = (float) (770000.0/general.scales[i]);
        }
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // Same arguments as defaultFilter except the first one: buffer.sizeA (192) instead of
        // general.depth (96). This matches the size MODE_B and MODE_BM get in the mode table
        // above.
        FilterChain modeBFilter = new FilterChain(
                buffer.sizeA,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // defaultFilter is registered as the default, and the single modeBFilter instance is
        // registered under both the MODE_B and MODE_BM keys.
        chain.addDefault(defaultFilter);
        chain.addMode(modeBFilter, ConfigNode.ImagingMode.MODE_B.toString());
        chain.addMode(modeBFilter, ConfigNode.ImagingMode.MODE_BM.toString());
        sink.compounder = chain;
        preset.pipeline = sink;
        return preset;
    }




    /**
     * Same layout as createFastScanProfile, with rate 9.6, divisors 2 to 5, and different gain and
     * band values.
     */
    public ProbePreset createSlowScanProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 100000;
        // The computeAngle argument equals rate (9.6).
        general.angle = AngleMath.computeAngle(9.6F);
        general.enabled = true;
        general.rate = 9.6f;
        general.depth = 96;
        general.lineCount = 512;
        // 8E07 divided by 2, 3, 4 and 5 gives 4E07, 2.6666666E07, 2E07 and 1.6E07.
        general.scales[0] = 4E07f;
        general.scales[1] = 2.6666666E07f;
        general.scales[2] = 2E07f;
        general.scales[3] = 1.6E07f;
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        // Thresholds are again five times the divisors.
        general.thresholds[0] = 10f;
        general.thresholds[1] = 15f;
        general.thresholds[2] = 20f;
        general.thresholds[3] = 25f;
        general.maxFreq = 8E07f;
        general.divisors[0] = 2;
        general.divisors[1] = 3;
        general.divisors[2] = 4;
        general.divisors[3] = 5;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 4;
        gain.gainA[1][0] = 6;
        gain.gainA[2][0] = 9;
        gain.gainA[3][0] = 12;
        gain.countA = 1;
        gain.gainB[0][0] = 4;
        gain.gainB[1][0] = 6;
        gain.gainB[2][0] = 9;
        gain.gainB[3][0] = 12;
        gain.scale = 18f;
        gain.offset = 23f;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 4f;
        band.gains[1] = 6f;
        band.gains[2] = 9f;
        band.gains[3] = 12f;
        band.blockSize = 10;
        band.pageSize = 16;
        band.windowLength = general.lineCount / 2;
        band.chunkSize = 16;
        band.bufferSize = 48;
        band.channelCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        band.spacing = 13.3f;
        band.subCount = 4;
        band.weights[0] = 16f;
        band.weights[1] = 16f;
        band.weights[2] = 13.3f;
        band.weights[3] = 13.3f;
        band.pageStep = 16;
        band.orientCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.passCount = 4;
        band.passGains[0] = 4f;
        band.passGains[1] = 6f;
        band.passGains[2] = 9f;
        band.passGains[3] = 12f;
        band.altCount = 8;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altFrequencies[4] = 2500;
        band.altFrequencies[5] = 4000;
        band.altFrequencies[6] = 6400;
        band.altFrequencies[7] = 8000;
        band.altStep = 8;
        band.altSpacing = 13.3f;
        band.altSubCount = 4;
        band.altWeights[0] = 16f;
        band.altWeights[1] = 16f;
        band.altWeights[2] = 13.3f;
        band.altWeights[3] = 13.3f;
        band.altOrient = 5;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.sizeA = 192;
        buffer.sizeB = 96;
        buffer.stride = 32;
        buffer.sizeC = 96;
        buffer.stride2 = 32;
        builder.buffer = buffer;
        builder.bufferEnabled = true;

        // Enable compound imaging
        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        ModeTable table = new ModeTable();
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.lineCount, buffer.sizeA, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.lineCount, buffer.sizeB, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.lineCount, buffer.sizeC, 32);
        sink.source = table;
        CaptureOptions options = new CaptureOptions();
        options.setPasses(2);
        options.setSteps(2);
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(1);
        BeaconSet chain = new BeaconSet();
        float[] defaultSpacings = new float[4];

        // Worked numbers: 0.01925, 0.028875, 0.0385 and 0.048125.
        for (int i = 0; i < 4; i++) {
            defaultSpacings[i] = (float) (770000.0/general.scales[i]);
        }
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // buffer.sizeA again, for MODE_B and MODE_BM.
        FilterChain modeBFilter = new FilterChain(
                buffer.sizeA,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        chain.addDefault(defaultFilter);
        chain.addMode(modeBFilter, ConfigNode.ImagingMode.MODE_B.toString());
        chain.addMode(modeBFilter, ConfigNode.ImagingMode.MODE_BM.toString());
        sink.compounder = chain;
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Low-power profile with no buffer group: bufferEnabled is never set, and the mode table comes
     * from ModeTable.tableFor rather than explicit addMode calls. Capture options are enabled,
     * with passes 3 and level 1.
     */
    public ProbePreset createLowPowerProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // maxRange 0 together with enabled false; no rate is set.
        general.maxRange = 0;
        general.angle = 1.3962634f;
        general.enabled = false;
        general.depth = 128;
        general.lineCount = 512;
        // 4E07 divided by 9, 13, 16 and 20 gives 4.4444445E06, 3.076923E06, 2.5E06 and 2E06.
        general.scales[0] = 4.4444445E06f;
        general.scales[1] = 3.076923E06f;
        general.scales[2] = 2.5E06f;
        general.scales[3] = 2E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        // Ten times the divisors.
        general.thresholds[0] = 90f;
        general.thresholds[1] = 130f;
        general.thresholds[2] = 160f;
        general.thresholds[3] = 200f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 13;
        general.divisors[2] = 16;
        general.divisors[3] = 20;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 40;
        gain.gainA[1][0] = 40;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 120;
        gain.countA = 1;
        gain.gainB[0][0] = 40;
        gain.gainB[1][0] = 40;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 120;
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        // 11f/5f = 2.2f and 18f/5f = 3.6f, both evaluated in float.
        gain.scale = 11f/5f;
        gain.offset = 18f/5f;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 40f;
        band.gains[1] = 40f;
        band.gains[2] = 80f;
        band.gains[3] = 120f;
        band.blockSize = 20;
        band.pageSize = 16;
        // The multiplication runs first: 512 * 2 = 1024, and 1024 / 5 = 204.
        band.windowLength = general.lineCount*2 / 5;
        band.chunkSize = 16;
        band.bufferSize = 48;
        band.channelCount = 4;
        band.frequencies[0] = 2000;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.spacing = 5f/2f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        band.passCount = 4;
        band.passGains[0] = 40f;
        band.passGains[1] = 40f;
        band.passGains[2] = 80f;
        band.passGains[3] = 120f;
        band.altCount = 4;
        band.altFrequencies[0] = 2000;
        band.altFrequencies[1] = 2500;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altStep = 8;
        band.altSpacing = 5f/2f;
        band.altOrient = 1;
        band.altOffsets[0] = 0;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ImageProcessor sink = new ImageProcessor();
        // Table built from lineCount 512, depth 128 and 32.
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        CaptureOptions options = new CaptureOptions();
        // Fields are set directly before configure(true, 48), and enabled is assigned after
        // configure. The low, plain, wide, alt and mid profiles call configure(false, -1) instead.
        options.steps = 2;
        options.passes = 3;
        options.level = 1;
        options.configure(true,48);
        options.enabled=true;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Passive profile. Scales are computed from maxFreq and divisors instead of written as
     * literals, the COMPOUND flag is switched on, and a single FilterChain is the compounder.
     */
    public ProbePreset createPassiveProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.enabled = false;
        general.maxRange = 45;
        general.angle = 1.0454522f;
        general.depth = 192;
        general.lineCount = 512;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 16;
        general.divisors[2] = 24;
        general.divisors[3] = 31;
        // The loop needs maxFreq and divisors already set, so those lines must stay above it.
        // Results: 4E07/9 ≈ 4.4444445E06, /16 = 2.5E06, /24 ≈ 1.6666666E06, /31 ≈ 1.2903226E06.
        for (int i = 0; i < 4; i++) {
            general.scales[i] = general.maxFreq / general.divisors[i];
        }
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        general.thresholds[0] = 90f;
        general.thresholds[1] = 160f;
        general.thresholds[2] = 240f;
        general.thresholds[3] = 305f;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 40;
        gain.gainA[1][0] = 60;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 100;
        gain.countA = 1;
        gain.gainB[0][0] = 40;
        gain.gainB[1][0] = 60;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 100;
        gain.scale = 3.2f;
        gain.offset = 4f;
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 40f;
        band.gains[1] = 60f;
        band.gains[2] = 80f;
        band.gains[3] = 100f;
        band.blockSize = 20;
        band.pageSize = 16;
        band.windowLength = general.lineCount*2 / 5;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;


        band.spacing = 2.5f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.passCount = 4;
        band.passGains[0] = 40f;
        band.passGains[1] = 60f;
        band.passGains[2] = 80f;
        band.passGains[3] = 100f;
        band.altCount = 4;

        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 1600;
        band.altFrequencies[2] = 2000;
        band.altFrequencies[3] = 2500;
        band.altSpacing = 2.5f;
        band.altStep = 8;
        band.altOrient = 1;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Enable compound imaging
        ProbePreset preset = builder.build(id);
        // Same COMPOUND switch as in createFastScanProfile.
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        // ModeSelector(5), as in createCoarseProfile.
        sink.scanConverter = new Modes.ModeSelector(5);
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // Worked numbers: 770000 / 4.4444445E06 ≈ 0.17325, / 2.5E06 = 0.308, / 1.6666666E06 ≈
        // 0.462, / 1.2903226E06 ≈ 0.59675. This array is computed in float, while most other
        // profiles compute in double and narrow, so the last digits can differ slightly.
        float[] defaultSpacings = new float[] { 770000f/general.scales[0], 770000f/general.scales[1], 770000f/general.scales[2], 770000f/general.scales[3] };
        // The last argument is 1 here; the fast and slow scan profiles pass 0.4f.
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        // The compounder is a single FilterChain rather than a BeaconSet, so no per-mode filters
        // are registered.
        sink.compounder = defaultFilter;
        preset.pipeline = sink;

        return preset;
    }

    /**
     * Coarse profile, used as the BUILD_IN_PA preset of the paired session. Scales come from the
     * loop below; there is no COMPOUND switch and no compounder.
     */
    public ProbePreset createCoarseProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.enabled = false;
        general.maxRange = 0;
        general.angle = 1.4835298f;
        general.depth = 128;
        general.lineCount = 512;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 12;
        general.divisors[2] = 16;
        general.divisors[3] = 20;
        // 4E07 / 9, 12, 16 and 20 gives about 4.4444445E06, 3.3333332E06, 2.5E06 and 2E06, the
        // same as the literal scales of createQuietProfile.
        for (int i = 0; i < 4; i++) {
            general.scales[i] = general.maxFreq / general.divisors[i];
        }
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        general.thresholds[0] = 90f;
        general.thresholds[1] = 120f;
        general.thresholds[2] = 160f;
        general.thresholds[3] = 200f;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 50;
        gain.gainA[1][0] = 50;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 80;
        gain.countA = 1;
        gain.gainB[0][0] = 50;
        gain.gainB[1][0] = 50;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 80;
        gain.scale = 4.5f;
        gain.offset = 4.0f;
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 50f;
        band.gains[1] = 50f;
        band.gains[2] = 80f;
        band.gains[3] = 80f;
        band.blockSize = 20;
        band.pageSize = 16;
        band.windowLength = general.lineCount*2 / 5;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;

        band.spacing = 2.5f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.passCount = 4;
        band.passGains[0] = 50f;
        band.passGains[1] = 50f;
        band.passGains[2] = 80f;
        band.passGains[3] = 80f;
        band.altCount = 4;
        band.altFrequencies[0] = 2000;
        band.altFrequencies[1] = 2500;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altSpacing = 2.5f;
        band.altStep = 8;
        band.altOrient = 1;
        band.useNoise = true;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;

        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Build preset
        ProbePreset preset = builder.build(id);
        ImageProcessor sink = new ImageProcessor();
        sink.scanConverter = new Modes.ModeSelector(5);
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 3;
        options.level=1;
        // configure(true, 24), as in createQuietProfile; createLowPowerProfile passes 48.
        options.configure(true,24);
        options.enabled=true;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        preset.pipeline = sink;

        return preset;
    }




    /**
     * Wraps a single preset in a channel: a BuildInPaOption with a one-element preset list, and an
     * ItemGroup holding that preset's settings under the DEFAULT key. The preset id is the session
     * id plus "." and Mode.DEFAULT.
     */
    public ProbeChannel buildDefaultSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();;
        ProbePreset preset = createPlainProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        // The first flag is false for one-preset sessions; the two-preset sessions pass true.
        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        // The same preset object appears in the option's preset list and is also stored on the
        // channel.
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same shape as buildDefaultSession, using the mid profile.
     */
    public ProbeChannel buildAltSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createMidProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same shape as buildDefaultSession, using the wide profile.
     */
    public ProbeChannel buildThirdSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createWideProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }


    /**
     * Same shape as buildDefaultSession, using the alt profile.
     */
    public ProbeChannel buildFourthSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createAltProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    


    /**
     * Two-preset channel, with the low profile under DEFAULT and the quiet profile under
     * BUILD_IN_PA. The two ids share the session prefix and differ only in the mode suffix.
     */
    public ProbeChannel buildDualSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        String str2 = id+ "."+ ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset preset = createLowProfile(str);
        ProbePreset preset2 = createQuietProfile(str2);

        SettingGroup probeConfig = preset.probeSettings;
        SettingGroup probeConfig2 = preset2.probeSettings;


        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        presets.add(preset2);

        // The first flag is true only in the two-preset sessions. The list holds the DEFAULT
        // preset first.
        ScanNode probeOption = new Settings2.BuildInPaOption(true, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        // Selector keys pair with presets in the same order as the list above.
        probeSelector.putStream(probeConfig2,ItemGroup.PresetKey.BUILD_IN_PA.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);

        // The channel receives the DEFAULT preset first, then the BUILD_IN_PA preset.
        return new ProbeChannel(id,probeSettings,preset,preset2);
    }

    /**
     * Same shape as buildDefaultSession, using the slow profile.
     */
    public ProbeChannel buildFifthSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createSlowProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same shape as buildDefaultSession, using the beacon profile.
     */
    public ProbeChannel buildSixthSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createBeaconProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same shape as buildDefaultSession, using the fast-scan profile.
     */
    public ProbeChannel buildSeventhSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createFastScanProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same shape as buildDefaultSession, using the slow-scan profile.
     */
    public ProbeChannel buildEighthSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createSlowScanProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }
    /**
     * Same shape as buildDefaultSession, using the low-power profile.
     */
    public ProbeChannel buildNinthSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = createLowPowerProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        return new ProbeChannel(id,probeSettings,preset);
    }

    
        /**
         * Same two-preset shape as buildDualSession, with passive under DEFAULT and coarse under
         * BUILD_IN_PA.
         */
        public ProbeChannel buildPairedSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();
        String str2 = id+ "."+ ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset preset = createPassiveProfile(str);
        ProbePreset preset2 = createCoarseProfile(str2);

        SettingGroup probeConfig = preset.probeSettings;
        SettingGroup probeConfig2 = preset2.probeSettings;


        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        presets.add(preset2);

        ScanNode probeOption = new Settings2.BuildInPaOption(true, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeSelector.putStream(probeConfig2,ItemGroup.PresetKey.BUILD_IN_PA.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);

        return new ProbeChannel(id,probeSettings,preset,preset2);
    }

    


    /**
     * Builds the top-level settings tree: the WiFi module node, the live option, and a transducer
     * selector holding one settings group per probe session. It reads exactly eleven sessions, so
     * probes must hold at least eleven entries or get() throws IndexOutOfBoundsException; entries
     * past the eleventh are not registered. It reuses the existing probes rather than rebuilding
     * them, so every call registers the same session settings objects.
     */
    @Override
    public SettingGroup buildPipeline() {
        ScanNode profileSelector = new Settings2.TransducerOption(false, true, probes, 0);
        ChannelSelector probeSelector = new ChannelSelector();
        profileSelector.addChild(probeSelector);

        SettingGroup settings1 = probes.get(0).settings;
        SettingGroup settings2 = probes.get(1).settings;
        SettingGroup settings3 = probes.get(2).settings;
        SettingGroup settings4 = probes.get(3).settings;
        SettingGroup settings5 = probes.get(4).settings;
        SettingGroup settings6 = probes.get(5).settings;
        SettingGroup settings7 = probes.get(6).settings;
        SettingGroup settings8 = probes.get(7).settings;
        SettingGroup settings9 = probes.get(8).settings;
        SettingGroup settings10 = probes.get(9).settings;
        SettingGroup settings11 = probes.get(10).settings;
        // Selector keys follow list order: index 0 is TRANS_A, index 9 is TRANS_J and index 10 is
        // TRANS_M. Reordering buildProbeSessions moves each session under a different key.
        probeSelector.putStream(settings1,ChannelSelector.ChannelType.TRANS_A.toString());
        probeSelector.putStream(settings2,ChannelSelector.ChannelType.TRANS_B.toString());
        probeSelector.putStream(settings3,ChannelSelector.ChannelType.TRANS_C.toString());
        probeSelector.putStream(settings4,ChannelSelector.ChannelType.TRANS_D.toString());
        probeSelector.putStream(settings5,ChannelSelector.ChannelType.TRANS_E.toString());
        probeSelector.putStream(settings6,ChannelSelector.ChannelType.TRANS_F.toString());
        probeSelector.putStream(settings7,ChannelSelector.ChannelType.TRANS_G.toString());
        probeSelector.putStream(settings8,ChannelSelector.ChannelType.TRANS_H.toString());
        probeSelector.putStream(settings9,ChannelSelector.ChannelType.TRANS_I.toString());
        probeSelector.putStream(settings10,ChannelSelector.ChannelType.TRANS_J.toString());
        probeSelector.putStream(settings11,ChannelSelector.ChannelType.TRANS_M.toString());
        Settings2.LiveOption live = new Settings2.LiveOption(true,true,false);
        // The module node takes its id from idFor(name), where name is the full deviceId passed to
        // the constructor.
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true,false,ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),idFor(name));
        return SettingGroup.of(module,live,profileSelector);
    }
    /**
     * Each call builds a new ScanSession with its own node tree from a fresh buildPipeline() call.
     * Tasks therefore do not share the tree object, but the probe session settings under it are
     * the same objects.
     */
    @Override
    public BaseDevice createTask(Transport conn) {
        ScanSession procedure = new ScanSession(conn);
        procedure.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        ConfigHolder  raw = StatusParser.create();
        // The StatusGainCurve is attached to the parser before the parser is handed to the
        // session.
        raw.gainCurve = new StatusGainCurve();
        procedure.setDataHandler(raw);
        procedure.owner = this;
        return procedure;
    }

    /**
     * Each call returns a new ControlPacketBuilder whose codec is ModeClassifier. Profiles that
     * take their filter from here get that codec. Profiles that call new ControlPacketBuilder()
     * directly get no codec set in this class.
     */
    @Override
    public ByteUtils createController() {
        ByteUtils cp = new ControlPacketBuilder();
        cp.codec = new ModeClassifier();
        return cp;
    }
    /**
     * Returns a new HostTransport on every call; nothing is cached.
     */
    @Override
    public Transport createTransport() {
        return new HostTransport();
    }
    /**
     * Builds the eleven probe sessions in the order buildPipeline registers them. Each id has the
     * form probe type + "." + getCode() + "." + transport kind, and each preset id then adds "." +
     * mode. List positions map to profile builders as follows: 0 plain, 1 mid, 2 wide, 3 alt, 4
     * low plus quiet, 5 slow, 6 beacon, 7 fast scan, 8 slow scan, 9 low power, 10 passive plus
     * coarse.
     */
    public List<ProbeChannel> buildProbeSessions() {

        ProbeBase.ProbeType p = ProbeBase.ProbeType.PROBE_WIFI;
        String id1 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String id2 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_B.toString();
        String id3 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_C.toString();
        String id4 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_D.toString();
        String id5 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_E.toString();
        String id6 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_F.toString();
        String id7 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_G.toString();
        String id8 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_H.toString();
        String id9 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_I.toString();
        String id10 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_J.toString();
        String id11 = p.toString()+ "."+getCode()+"."+ProbeChannel.TransportKind.TRANS_M.toString();

        // Method names do not follow list position. buildDualSession fills index 4, and
        // buildFifthSession fills index 5, the sixth entry.
        ProbeChannel a = buildDefaultSession(id1);
        ProbeChannel b = buildAltSession(id2);
        ProbeChannel c = buildThirdSession(id3);
        ProbeChannel d = buildFourthSession(id4);
        ProbeChannel e = buildDualSession(id5);
        ProbeChannel f = buildFifthSession(id6);
        ProbeChannel g = buildSixthSession(id7);
        ProbeChannel h = buildSeventhSession(id8);
        ProbeChannel i = buildEighthSession(id9);
        ProbeChannel j = buildNinthSession(id10);
        ProbeChannel l = buildPairedSession(id11);
        // This order must stay in step with the selector keys in buildPipeline and with the trans
        // indices StatusParser decodes. Reordering or inserting shifts every later session.
        List<ProbeChannel> sessions = new ArrayList<>();
        sessions.add(a);
        sessions.add(b);
        sessions.add(c);
        sessions.add(d);
        sessions.add(e);
        sessions.add(f);
        sessions.add(g);
        sessions.add(h);
        sessions.add(i);
        sessions.add(j);
        sessions.add(l);
        return sessions;
    }





    /**
     * Status parser that createTask attaches to each ScanSession as its data handler. It returns
     * an empty map for frames it does not recognise; it never throws on them.
     */
    public static class StatusParser extends ProfileFactoryWifi {
        public static ProfileFactoryWifi create() {
            return new StatusParser();
        }

        /**
         * Decodes one status frame. A frame shorter than 8 bytes, or one without the 0x5A 0xA5
         * header, gives an empty map, never null; a null array throws NullPointerException at
         * data.length. On a match the map holds one key, "state", whose value is a nested map with
         * "live" (Boolean) and "trans", "zoom" and "gain" (Integers). Only bytes 2, 3 and 4 are
         * read after the header. Worked example: 5A A5 81 C8 03 00 00 00 gives live true (0x81 has
         * bit 7 set), zoom 1 (0x81 & 3), gain 72 (0xC8 is 200, and 200 & 127 is 72) and trans 2
         * (type 3).
         */
        @Override
        public Map<String, Object> parseState(byte[] data) {

            HashMap<String, Object> stateMap = new HashMap<>();

            if (data.length>= 8 ) {
                // Java bytes are signed, so 0xA5 reads as -91. Masking with 0xFF turns every byte
                // into 0..255, so the header test against 165 and the bit masks below see the raw
                // bit pattern.
                int[] payload = new int[data.length];
                for(int i=0;i<data.length;i++)
                    payload[i]=data[i]&0XFF;
                // status frames start with 0x5A 0xA5
                if (payload[0] == 90 && payload[1] == 165) {
                    int liveFlag = payload[2] & 128;
                    boolean isLive = liveFlag > 0;
                    // Type codes 1 to 10 become indices 0 to 9, and 13 becomes 10. These indices
                    // line up with the order of probes in buildPipeline, where index 10 is
                    // TRANS_M. Any other type, including 0, 11, 12 and anything above 13, leaves
                    // transValue at 0 and so cannot be told apart from type 1.
                    int transType = payload[4];
                    int transValue=0;
                    switch(transType){
                        case 1:
                            transValue=0;
                            break;
                        case 2:
                            transValue=1;
                            break;
                        case 3:
                            transValue=2;
                            break;
                        case 4:
                            transValue=3;
                            break;
                        case 5:
                            transValue=4;
                            break;
                        case 6:
                            transValue=5;
                            break;
                        case 7:
                            transValue=6;
                            break;
                        case 8:
                            transValue=7;
                            break;
                        case 9:
                            transValue=8;
                            break;
                        case 10:
                            transValue=9;
                            break;
                        case 13:
                            transValue=10;
                    }
                    // Zoom is bits 0-1 of byte 2 (0..3) and live is bit 7 of the same byte. Bits
                    // 2-6 are not read.
                    int zoomValue = payload[2] & 3;
                    // Gain drops bit 7 of byte 3, so it ranges over 0..127. For example, 0xFF and
                    // 0x7F both read as 127.
                    int gainValue = payload[3] & 127;
                    Map<String, Object> stateValues = new HashMap<>();
                    stateValues.put("live", isLive);
                    stateValues.put("trans", transValue);
                    stateValues.put("zoom", zoomValue);
                    stateValues.put("gain", gainValue);
                    // Both maps are created anew on every call, so a returned result shares no map
                    // with any other call.
                    stateMap.put("state", stateValues);
                }
            }

            return stateMap;
        }
    }
    /**
     * Encodes a float offset as a small code. About +7 gives 1, +12 gives 2, -7 gives 3 and -12
     * gives 4. Anything else, including 0, gives 0. createController installs it as the codec of
     * its ControlPacketBuilder.
     */
    public static class ModeClassifier implements LevelMapper {
        /**
         * Each match window is ±0.1 and inclusive: 6.95 and 7.05 give 1, but 7.2 gives 0. The
         * windows do not overlap, so the order of the tests does not change the result. The index
         * argument is not consulted. NaN fails every test and gives 0.
         */
        @Override
        public int map(float offset, int index) {
            if (Math.abs(offset - 7.0F) <= 0.1D)
                return 1;
            if (Math.abs(offset - 12.0F) <= 0.1D)
                return 2;
            if (Math.abs(offset + 7.0F) <= 0.1D)
                return 3;
            if (Math.abs(offset + 12.0F) <= 0.1D)
                return 4;
            return 0;
        }
    }

    /**
     * Wide profile with eight band frequencies and five offsets. Its filter comes from
     * createController, so it carries the ModeClassifier codec.
     */
    public ProbePreset createWideProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 10;
        general.angle = 2.1293015f;
        general.enabled = false;
        general.depth = 160;
        general.lineCount = 512;
        // 4E07 divided by 2, 4, 6 and 10.
        general.scales[0] = 2E07f;
        general.scales[1] = 1E07f;
        general.scales[2] = 6.6666665E06f;
        general.scales[3] = 4E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        general.thresholds[0] = 20f;
        general.thresholds[1] = 40f;
        general.thresholds[2] = 60f;
        general.thresholds[3] = 100f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 2;
        general.divisors[1] = 4;
        general.divisors[2] = 6;
        general.divisors[3] = 10;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // minIndex is not set and keeps the GainParams default.
        gain.maxIndex = 2;
        gain.gainA[0][0] = 12;
        gain.gainA[0][1] = 25;
        gain.gainA[1][0] = 15;
        gain.gainA[1][1] = 30;
        gain.gainA[2][0] = 20;
        gain.gainA[2][1] = 40;
        gain.gainA[3][0] = 25;
        gain.gainA[3][1] = 50;
        gain.countA = 2;
        gain.gainB[0][0] = 6;
        gain.gainB[0][1] = 15;
        gain.gainB[1][0] = 12;
        gain.gainB[1][1] = 25;
        gain.gainB[2][0] = 15;
        gain.gainB[2][1] = 30;
        gain.gainB[3][0] = 20;
        gain.gainB[3][1] = 40;

        gain.scale = 6.6f;
        gain.offset = 8f;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 12f;
        band.gains[1] = 20f;
        band.gains[2] = 30f;
        band.gains[3] = 40f;
        band.blockSize = 10;
        band.pageSize = 16;
        band.windowLength = general.lineCount / 3;
        band.chunkSize = 16;
        band.bufferSize = 64;
        // channelCount 8 covers frequencies 0 to 7.
        band.channelCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;
        band.spacing = 5;
        band.subCount = 4;
        band.weights[0] = 5f;
        band.weights[1] = 5f;
        band.weights[2] = 5f;
        // 22f/5f = 4.4f.
        band.weights[3] = 22f/5f;
        band.pageStep = 16;
        band.orientCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.passCount = 4;
        band.passGains[0] = 12f;
        band.passGains[1] = 20f;
        band.passGains[2] = 30f;
        band.passGains[3] = 40f;
        band.altCount = 8;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altFrequencies[4] = 2500;
        band.altFrequencies[5] = 4000;
        band.altFrequencies[6] = 6400;
        band.altFrequencies[7] = 8000;
        band.altStep = 8;
        band.altSpacing = 5;
        band.altSubCount = 4;
        band.altWeights[0] = 5f;
        band.altWeights[1] = 5f;
        band.altWeights[2] = 5f;
        band.altWeights[3] = 22f/5f;
        band.altOrient = 5;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Enable compound imaging
        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        // Table built from 512, 160 and 32.
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        float[] defaultSpacings = new float[4];
        // Worked numbers: 770000 / 2E07 = 0.0385, / 1E07 = 0.077, / 6.6666665E06 ≈ 0.1155, / 4E06
        // = 0.1925.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.scales[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        // Each profile gets its own controller, because createController builds a new one on every
        // call.
        sink.filter = createController();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Alt profile: enabled with rate 21.28, eight band frequencies, and a filter from
     * createController.
     */
    public ProbePreset createAltProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 100000;
        // The computeAngle argument equals rate.
        general.angle = AngleMath.computeAngle(21.28f);
        general.enabled = true;
        general.rate = 21.28f;
        general.depth = 160;
        general.lineCount = 512;
        // 4E07 divided by 2, 3, 4 and 6.
        general.scales[0] = 2E07f;
        general.scales[1] = 1.3333333E07f;
        general.scales[2] = 1E07f;
        general.scales[3] = 6.6666665E06f;
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        general.thresholds[0] = 20f;
        general.thresholds[1] = 30f;
        general.thresholds[2] = 40f;
        general.thresholds[3] = 60f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 2;
        general.divisors[1] = 3;
        general.divisors[2] = 4;
        general.divisors[3] = 6;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        // maxIndex 2 goes with countA 2, as in the other two-column profiles.
        gain.maxIndex = 2;
        gain.gainA[0][0] = 8;
        gain.gainA[0][1] = 20;
        gain.gainA[1][0] = 12;
        gain.gainA[1][1] = 25;
        gain.gainA[2][0] = 15;
        gain.gainA[2][1] = 30;
        gain.gainA[3][0] = 20;
        gain.gainA[3][1] = 40;
        gain.countA = 2;
        gain.gainB[0][0] = 6;
        gain.gainB[0][1] = 12;
        gain.gainB[1][0] = 8;
        gain.gainB[1][1] = 20;
        gain.gainB[2][0] = 12;
        gain.gainB[2][1] = 25;
        gain.gainB[3][0] = 15;
        gain.gainB[3][1] = 30;
        gain.scale = 10f;
        gain.offset = 13.2f;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 8f;
        band.gains[1] = 15f;
        band.gains[2] = 20f;
        band.gains[3] = 30f;
        band.blockSize = 10;
        band.pageSize = 16;
        band.windowLength = general.lineCount / 2;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;


        band.spacing = 20f/3f;
        band.pageStep = 16;
        band.orientCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.passCount = 4;
        band.passGains[0] = 8f;
        band.passGains[1] = 15f;
        band.passGains[2] = 20f;
        band.passGains[3] = 30f;
        band.altCount = 8;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altFrequencies[4] = 2500;
        band.altFrequencies[5] = 4000;
        band.altFrequencies[6] = 6400;
        band.altFrequencies[7] = 8000;
        band.altStep = 8;
        band.altSpacing = 20f/3f;
        band.altOrient = 5;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        float[] defaultSpacings = new float[4];
        // Worked numbers: 0.0385, 0.05775, 0.077 and 0.1155.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.scales[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = createController();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Low profile, the DEFAULT preset of the dual session. There is no buffer group, no COMPOUND
     * switch and no compounder.
     */
    public ProbePreset createLowProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 60;
        general.angle = 0.7853982f;
        general.enabled = false;
        general.depth = 96;
        general.lineCount = 512;
        // 4E07 divided by 9, 16, 24 and 31.
        general.scales[0] = 4.4444445E06f;
        general.scales[1] = 2.5E06f;
        general.scales[2] = 1.6666666E06f;
        general.scales[3] = 1.2903226E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        general.thresholds[0] = 90f;
        general.thresholds[1] = 160f;
        general.thresholds[2] = 220f;
        general.thresholds[3] = 305f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 16;
        general.divisors[2] = 24;
        general.divisors[3] = 31;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 40;
        gain.gainA[1][0] = 60;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 100;
        gain.countA = 1;
        gain.gainB[0][0] = 40;
        gain.gainB[1][0] = 60;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 100;
        gain.scale = 3.2f;
        gain.offset = 4f;
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 40f;
        band.gains[1] = 60f;
        band.gains[2] = 80f;
        band.gains[3] = 100f;
        band.blockSize = 20;
        band.pageSize = 16;
        // 1024 / 5 = 204.
        band.windowLength = general.lineCount*2 / 5;
        band.chunkSize = 16;
        band.bufferSize = 48;
        band.channelCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;
        band.spacing = 5f/2f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        band.passCount = 4;
        band.passGains[0] = 40f;
        band.passGains[1] = 60f;
        band.passGains[2] = 80f;
        band.passGains[3] = 100f;
        band.altCount = 4;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 1600;
        band.altFrequencies[2] = 2000;
        band.altFrequencies[3] = 2500;
        band.altStep = 8;
        band.altSpacing = 5f/2f;
        band.altOrient = 1;
        band.altOffsets[0] = 0;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(1);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Plain profile for the first session: three offsets (0, 7 and -7), COMPOUND switched on, and
     * a filter from createController.
     */
    public ProbePreset createPlainProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 60;
        general.angle = 1.0471976f;
        general.enabled = false;
        general.depth = 160;
        general.lineCount = 512;
        general.scales[0] = 4.4444445E06f;
        general.scales[1] = 2.5E06f;
        general.scales[2] = 1.8181819E06f;
        general.scales[3] = 1.2903226E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        general.thresholds[0] = 90f;
        general.thresholds[1] = 160f;
        general.thresholds[2] = 220f;
        general.thresholds[3] = 305f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 16;
        general.divisors[2] = 22;
        general.divisors[3] = 31;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // minIndex is not set and keeps the GainParams default.
        gain.maxIndex = 1;
        gain.gainA[0][0] = 30;
        gain.gainA[1][0] = 60;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 100;
        gain.countA = 1;
        gain.gainB[0][0] = 30;
        gain.gainB[1][0] = 60;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 100;
        gain.scale = 3.2f;
        gain.offset = 5f;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 30f;
        band.gains[1] = 60f;
        band.gains[2] = 80f;
        band.gains[3] = 100f;
        band.blockSize = 10;
        band.pageSize = 16;
        // 512 / 3 = 170.
        band.windowLength = general.lineCount / 3;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1250;
        band.frequencies[2] = 1600;
        band.frequencies[3] = 2500;
        band.spacing = 2.5f;
        band.pageStep = 16;
        // orientCount 3 matches the offsets 0, 7 and -7; altOrient matches altOffsets the same
        // way.
        band.orientCount = 3;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = -7;
        band.passCount = 4;
        band.passGains[0] = 30f;
        band.passGains[1] = 60f;
        band.passGains[2] = 80f;
        band.passGains[3] = 100f;
        band.altCount = 4;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 1600;
        band.altFrequencies[2] = 2000;
        band.altFrequencies[3] = 2500;
        band.altStep = 8;
        band.altSpacing = 2.5f;
        band.altOrient = 3;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = -7;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        // Worked numbers: 0.17325, 0.308, about 0.4235, and 0.59675.
        float[] defaultSpacings = new float[] { (float) (770000.0/general.scales[0]), (float) (770000.0/general.scales[1]), (float) (770000.0/general.scales[2]), (float) (770000.0/general.scales[3]) };
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        // setAuxMode(false) is called before configure(false, -1).
        options.setAuxMode(false);
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = createController();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Mid profile, enabled with rate 33.6. It shares scales, divisors, thresholds and frequency
     * tables with createWideProfile.
     */
    public ProbePreset createMidProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 100000;
        // The computeAngle argument equals rate.
        general.angle = AngleMath.computeAngle(33.6F);
        general.enabled = true;
        general.rate = 33.6f;
        general.depth = 160;
        general.lineCount = 512;
        general.scales[0] = 2E07f;
        general.scales[1] = 1E07f;
        general.scales[2] = 6.6666665E06f;
        general.scales[3] = 4E06f;
        general.limits[0] = 502;
        general.limits[1] = 502;
        general.limits[2] = 502;
        general.limits[3] = 502;
        general.thresholds[0] = 20f;
        general.thresholds[1] = 40f;
        general.thresholds[2] = 60f;
        general.thresholds[3] = 100f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 2;
        general.divisors[1] = 4;
        general.divisors[2] = 6;
        general.divisors[3] = 10;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 2;
        gain.gainA[0][0] = 6;
        gain.gainA[0][1] = 15;
        gain.gainA[1][0] = 9;
        gain.gainA[1][1] = 20;
        gain.gainA[2][0] = 12;
        gain.gainA[2][1] = 25;
        gain.gainA[3][0] = 15;
        gain.gainA[3][1] = 30;
        gain.countA = 2;
        gain.gainB[0][0] = 4;
        gain.gainB[0][1] = 9;
        gain.gainB[1][0] = 9;
        gain.gainB[1][1] = 15;
        gain.gainB[2][0] = 9;
        gain.gainB[2][1] = 20;
        gain.gainB[3][0] = 12;
        gain.gainB[3][1] = 25;
        gain.scale = 7.5f;
        gain.offset = 10f;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 0;
        band.bandCount = 4;
        band.gains[0] = 6f;
        band.gains[1] = 12f;
        band.gains[2] = 20f;
        band.gains[3] = 25f;
        band.blockSize = 10;
        band.pageSize = 16;
        band.windowLength = general.lineCount / 2;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;


        band.spacing = 5f;
        band.subCount = 4;
        band.weights[0] = 5f;
        band.weights[1] = 5f;
        band.weights[2] = 5f;
        band.weights[3] = 22f/5f;
        band.pageStep = 16;
        band.orientCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.passCount = 4;
        band.passGains[0] = 6f;
        band.passGains[1] = 12f;
        band.passGains[2] = 20f;
        band.passGains[3] = 25f;
        band.altCount = 8;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altFrequencies[4] = 2500;
        band.altFrequencies[5] = 4000;
        band.altFrequencies[6] = 6400;
        band.altFrequencies[7] = 8000;
        band.altStep = 8;
        band.altSpacing = 5f;
        band.altSubCount = 4;
        band.altWeights[0] = 5f;
        band.altWeights[1] = 5f;
        band.altWeights[2] = 5f;
        band.altWeights[3] = 22f/5f;
        band.altOrient = 5;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = 12;
        band.altOffsets[3] = -7;
        band.altOffsets[4] = -12;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        float[] defaultSpacings = new float[4];
        // Same worked numbers as createWideProfile: 0.0385, 0.077, 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.scales[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = createController();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }



    /**
     * Quiet profile, the BUILD_IN_PA preset of the dual session. Capture options are enabled with
     * passes 3, level 1 and configure(true, 24); there is no COMPOUND switch and no compounder.
     */
    public ProbePreset createQuietProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 0;
        general.angle = 1.3962634f;
        general.enabled = false;
        general.depth = 128;
        general.lineCount = 512;
        // 4E07 divided by 9, 12, 16 and 20.
        general.scales[0] = 4.4444445E06f;
        general.scales[1] = 3.3333332E06f;
        general.scales[2] = 2.5E06f;
        general.scales[3] = 2E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        general.thresholds[0] = 90f;
        general.thresholds[1] = 120f;
        general.thresholds[2] = 160f;
        general.thresholds[3] = 200f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 9;
        general.divisors[1] = 12;
        general.divisors[2] = 16;
        general.divisors[3] = 20;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 50;
        gain.gainA[1][0] = 50;
        gain.gainA[2][0] = 80;
        gain.gainA[3][0] = 80;
        gain.countA = 1;
        gain.gainB[0][0] = 50;
        gain.gainB[1][0] = 50;
        gain.gainB[2][0] = 80;
        gain.gainB[3][0] = 80;
        gain.scale = 4.5f;
        gain.offset = 4.0f;
        gain.shiftCount = 1;
        gain.shifts[0] = 0;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 50f;
        band.gains[1] = 50f;
        band.gains[2] = 80f;
        band.gains[3] = 80f;
        band.blockSize = 20;
        band.pageSize = 16;
        band.windowLength = general.lineCount*2 / 5;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.spacing = 5f/2f;
        band.pageStep = 16;
        band.orientCount = 1;
        band.offsets[0] = 0;
        band.passCount = 4;
        band.passGains[0] = 50f;
        band.passGains[1] = 50f;
        band.passGains[2] = 80f;
        band.passGains[3] = 80f;
        band.altCount = 4;
        band.altFrequencies[0] = 2000;
        band.altFrequencies[1] = 2500;
        band.altFrequencies[2] = 3200;
        band.altFrequencies[3] = 4000;
        band.altStep = 8;
        band.altSpacing = 5f/2f;
        band.altOrient = 1;
        band.altOffsets[0] = 0;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(id);
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        CaptureOptions options = new CaptureOptions();
        options.steps = 2;
        options.passes = 3;
        options.level = 1;
        options.configure(true,24);
        options.enabled=true;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Slow profile for list index 5, with COMPOUND switched on and a single FilterChain as the
     * compounder.
     */
    public ProbePreset createSlowProfile(String id) {
        ProfileBuilder builder = new ProfileBuilder();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.maxRange = 20;
        general.angle = 1.7453294f;
        general.enabled = false;
        general.depth = 160;
        general.lineCount = 512;
        // 4E07 divided by 4, 8, 12 and 16 gives 1E07, 5E06, 3.3333332E06 and 2.5E06. Thresholds
        // are ten times the divisors.
        general.scales[0] = 1E07f;
        general.scales[1] = 5E06f;
        general.scales[2] = 3.3333332E06f;
        general.scales[3] = 2.5E06f;
        general.limits[0] = 512;
        general.limits[1] = 512;
        general.limits[2] = 512;
        general.limits[3] = 512;
        general.thresholds[0] = 40f;
        general.thresholds[1] = 80f;
        general.thresholds[2] = 120f;
        general.thresholds[3] = 160f;
        general.maxFreq = 4E07f;
        general.divisors[0] = 4;
        general.divisors[1] = 8;
        general.divisors[2] = 12;
        general.divisors[3] = 16;
        general.table = new TableBuilder(5).build();
        builder.general = general;
        builder.generalEnabled = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainA[0][0] = 20;
        gain.gainA[1][0] = 40;
        gain.gainA[2][0] = 60;
        gain.gainA[3][0] = 80;
        gain.countA = 1;
        gain.gainB[0][0] = 20;
        gain.gainB[1][0] = 40;
        gain.gainB[2][0] = 60;
        gain.gainB[3][0] = 80;
        gain.shiftCount = 3;
        gain.shifts[0] = 0;
        gain.shifts[1] = 7;
        gain.shifts[2] = -7;
        gain.scale = 5f;
        gain.offset = 6.0f;
        builder.gain = gain;
        builder.gainEnabled = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startIndex = 1;
        band.bandCount = 4;
        band.gains[0] = 20f;
        band.gains[1] = 40f;
        band.gains[2] = 60f;
        band.gains[3] = 80f;
        band.blockSize = 10;
        band.pageSize = 16;
        // Division binds first: 512 / 3 = 170, and 170 minus 16 = 154.
        band.windowLength = general.lineCount / 3-16;
        band.chunkSize = 16;
        band.bufferSize = 64;
        band.channelCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;
        band.spacing =  3.6f;
        band.pageStep = 16;
        band.orientCount = 3;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = -7;
        band.passCount = 4;
        band.passGains[0] = 20f;
        band.passGains[1] = 40f;
        band.passGains[2] = 60f;
        band.passGains[3] = 80f;
        band.altCount = 4;
        band.altFrequencies[0] = 1250;
        band.altFrequencies[1] = 2000;
        band.altFrequencies[2] = 2500;
        band.altFrequencies[3] = 3200;
        band.altSpacing = 3.6f;
        band.altStep = 8;
        band.altOrient = 3;
        band.altOffsets[0] = 0;
        band.altOffsets[1] = 7;
        band.altOffsets[2] = -7;
        band.altDepth = 3;
        band.levels[0] = 0xFF;
        band.levels[1] = 0x80;
        band.levels[2] = 0x40;
        band.useNoise = true;
        band.useFilter = true;
        builder.band = band;
        builder.bandEnabled = true;

        // Build preset
        ProbePreset preset = builder.build(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.tableFor(general.lineCount,general.depth,32);
        // Worked numbers: 0.077, 0.154, 0.231 and 0.308.
        float[] defaultSpacings = new float[] { (float) (770000.0/general.scales[0]), (float) (770000.0/general.scales[1]), (float) (770000.0/general.scales[2]), (float) (770000.0/general.scales[3]) };
        FilterChain defaultFilter = new FilterChain(
                general.depth,
                general.lineCount,
                general.maxRange,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        // Only setAuxMode(false) is called here. Steps, passes and enabled stay at the
        // CaptureOptions defaults, and configure is not called.
        options.setAuxMode(false);
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new Modes.ModeSelector(0);
        preset.pipeline = sink;
        return preset;
    }
}
