/*
 * Describes one WiFi probe module as eleven probe sessions and the settings tree built over them.
 * The constructor derives id, variant and name from the device string, then buildProbeSessions
 * runs one session builder per slot. Each session builder calls a create*Profile method, which
 * fills general, gain, band and sometimes buffer parameter groups on a fresh PageFactory, calls
 * createPage, and hangs an ImageProcessor pipeline on the returned preset. buildTree then
 * registers each session's settings group under a ChannelSelector key, so channels must exist
 * before the tree. createConnection wires a ScanSession to a freshly built tree and to a
 * StatusParser whose gain curve is StatusGainCurve, and createCodec supplies a
 * ControlPacketBuilder whose codec is ModeClassifier.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apart from the constructor, the methods here build new objects on each call. Of the instance
 * state, they read only channels and name (in buildTree) and whatever getId() returns (in
 * buildProbeSessions). The create*Profile methods read no fields at all; they depend only on their
 * id argument and on createCodec.
 */
public class WifiModuleProfile extends ProbeBase {

    public static class StatusGainCurve implements GainCurve {
        @Override
        public float gainAt(int value, int flags) {
            // Bit 7 of flags works as an on switch. For flags 0x01 the mask gives 0, so the method
            // returns 0 whatever the low nibble holds. The value argument is never read, so the
            // result depends on flags alone, and bits above bit 7 are masked away by both tests.
            int tmp = 0x80 & flags;
            if (tmp > 0)
            {
                // The low four bits pick the step: 1 gives +7 and 3 gives -7. These are the
                // offsets ModeClassifier codes as 1 and 3, so codes map back to their offsets
                // here. Example: flags 0x83 passes the 0x80 test, and 0x83 & 0xF is 3, so the
                // result is -7. Codes 2 and 4, which ModeClassifier uses for +12 and -12, break
                // out and end at 0.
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
            // Reached when bit 7 is clear, or when the low nibble is anything other than 1 or 3.
            // For example, flags 0x82 and flags 0x03 both return 0 here.
            return 0;
        }
    }
    /**
     * Derives the identity fields from deviceId. The character right after the first space becomes
     * variant. Everything from two characters after that space onward becomes id, with "XRC" in
     * front and upper-cased. Example: "ab cdef" has its space at 2, so variant is 'c' and id is
     * "XRCEF". With no space, indexOf returns -1, so "wxyz" gives variant 'w' and id "XRCYZ".
     * The string needs at least index+3 characters, or substring throws
     * StringIndexOutOfBoundsException. A null deviceId throws NullPointerException.
     */
    public WifiModuleProfile(String deviceId) {
        // Only the first space counts. Any later spaces are copied into id as part of the
        // substring, before upper-casing.
        int newIndex = deviceId.indexOf(" ");
        // toUpperCase() with no argument uses the default locale, so id can differ on locales
        // with special casing rules.
        this.id = ("XRC" +deviceId.substring(newIndex + 3)).toUpperCase();
        // model is the same fixed string whatever deviceId holds; only id, variant and name vary
        // with it.
        this.model="XR-8C";
        // charAt needs only newIndex + 2 characters, fewer than the substring above needs. On a
        // short deviceId, the id line is the one that throws, and it runs before this line.
        this.variant = deviceId.charAt(newIndex+1);
        // name keeps the whole deviceId, space and prefix included, while id keeps only the tail
        // after the character following the space.
        this.name = deviceId;
        // channels must be assigned before tree. buildTree reads channels.get(0) through
        // channels.get(10) and would throw NullPointerException on a null list.
        this.channels = buildProbeSessions();
        // tree is built once here. createConnection does not read this field; it calls buildTree
        // again for each connection, so the registered session groups are shared but each tree
        // object is new.
        this.tree = buildTree();
    }

    /**
     * Beacon profile. general.enabled is false and no frequency is set, the COMPOUND flag is not
     * touched, and an explicit mode table is built from the buffer sizes. Every call returns a new
     * preset.
     */
    public ProbePreset createBeaconProfile(String id) {
        // A fresh PageFactory per call keeps parameter groups and mode flags from leaking between
        // presets. The four groups below are attached to it field by field, and only then does
        // createPage read them.
        ProfileBuilder builder = new PageFactory();

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // sampleRate 13 goes with a literal angle. Only the profiles with enabled true derive
        // their angle through AngleMath.computeAngle; every profile with enabled false writes the
        // angle as a literal.
        general.sampleRate = 13;
        general.angle = 1.4765486f;
        general.enabled = false;
        // width 192 equals buffer.a, b and d below, so all five entries of this profile's mode
        // table get the same size as the general width.
        general.width = 192;
        general.height = 512;
        // Each gain equals clockHz divided by the matching ratio: 4E07/3 = 1.3333333E07, /5 =
        // 8E06, /7 = 5.7142855E06, /9 = 4.4444445E06. Change a ratio and its gain together.
        general.gains[0] = 1.3333333E07f;
        general.gains[1] = 8E06f;
        general.gains[2] = 5.7142855E06f;
        general.gains[3] = 4.4444445E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        // Scales here are ten times the ratios (3 → 30, 9 → 90).
        general.scales[0] = 30f;
        general.scales[1] = 50f;
        general.scales[2] = 70f;
        general.scales[3] = 90f;
        general.clockHz = 4E07f;
        general.ratios[0] = 3;
        general.ratios[1] = 5;
        general.ratios[2] = 7;
        general.ratios[3] = 9;
        // Each profile constructs its own TableBuilder(5) for the gray map, immediately before
        // core is handed over.
        general.grayMap = new TableBuilder(5).build();
        // builder.core holds a reference to general, not a copy. general.height and the buffer
        // sizes that are read after createPage are therefore the same values the builder saw.
        builder.core = general;
        // flagB is set to true in every profile of this class, right after core is assigned.
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // tableCount 2 means both columns of every primaryTable and secondaryTable row are filled.
        // Profiles with tableCount 1 fill only column 0.
        gain.startIndex = 1;
        // endIndex 2 appears only in the profiles whose tableCount is 2 (beacon, wide, alt and
        // mid). The single-column profiles all use endIndex 1.
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 12;
        gain.primaryTable[0][1] = 25;
        gain.primaryTable[1][0] = 15;
        gain.primaryTable[1][1] = 30;
        gain.primaryTable[2][0] = 20;
        gain.primaryTable[2][1] = 40;
        gain.primaryTable[3][0] = 25;
        gain.primaryTable[3][1] = 50;
        gain.tableCount = 2;
        // secondaryTable rows 1 to 3 repeat primaryTable rows 0 to 2 in both columns. For example,
        // secondaryTable[2] is 15, 30 and primaryTable[1] is 15, 30. Row 0 holds the smaller pair
        // 6, 15.
        gain.secondaryTable[0][0] = 6;
        gain.secondaryTable[0][1] = 15;
        gain.secondaryTable[1][0] = 12;
        gain.secondaryTable[1][1] = 25;
        gain.secondaryTable[2][0] = 15;
        gain.secondaryTable[2][1] = 30;
        gain.secondaryTable[3][0] = 20;
        gain.secondaryTable[3][1] = 40;
        gain.harmonicLow = 8f;
        gain.harmonicHigh = 10f;
        // variant is the number of entries used from variantValues; here there is one, 0.
        gain.variant = 1;
        gain.variantValues[0] = 0;
        builder.shortSettings = gain;
        // Each group assignment is followed by its mode flag: simpleMode after shortSettings,
        // fullMode after longSettings, and omitBase after extraSettings. Keep each pair together
        // when editing.
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        // Every profile here that assigns gain.startIndex gives minIndex the same value; here both
        // are 1.
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 12f;
        band.levels[1] = 20f;
        band.levels[2] = 30f;
        band.levels[3] = 40f;
        band.spacing = 10;
        band.minSpacing = 16;
        // Integer division: 512 / 3 is 170, with the remainder dropped.
        band.midHeight = general.height / 3;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        // sampleCount 4 counts the four frequencies filled just below.
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        // 20f/3f is evaluated in float, giving about 6.6666665. gainScale below uses the same
        // expression, so the two stay bit-for-bit equal.
        band.ratio = 20f/3f;
        band.tapCount = 16;
        band.order = 1;
        // order 1 with the single offset 0, so none of the nonzero offsets that ModeClassifier
        // codes are listed in this profile.
        band.offsets[0] = 0;
        // thresholds repeat levels entry for entry, as in every profile of this class.
        band.sideCount = 4;
        band.thresholds[0] = 12;
        band.thresholds[1] = 20;
        band.thresholds[2] = 30;
        band.thresholds[3] = 40;
        // bandCount 4 counts bandFrequencies[0] to [3]. These differ from frequencies only at
        // index 1, which holds 2000 here against 1600 there.
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 8;
        band.gainScale = 20f/3f;
        // weightCount 1 matches the single angle 0, the same pairing that order 1 has with
        // offsets[0].
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        // Three tones, matching phaseCount 3.
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        // a feeds MODE_B and MODE_BM in the table below, b feeds MODE_BC and MODE_BP, and
        // d feeds MODE_BD.
        buffer.a = 192;
        buffer.b = 192;
        buffer.c = 32;
        buffer.d = 192;
        buffer.e = 32;
        builder.extraSettings = buffer;
        // omitBase is set only in the three profiles that also fill extraSettings (beacon, fast
        // scan and slow scan). The other profiles leave both untouched.
        builder.omitBase = true;


        // createPage(id) runs only after all four parameter groups are assigned with their mode
        // flags set. The table and pipeline below read general and buffer again afterwards.
        ProbePreset preset = builder.createPage(id);
        // The ImageProcessor is the per-preset pipeline. Its source, sink, camera, output, filter
        // and scanConverter are all filled before it is stored on the preset.
        ImageProcessor sink = new ImageProcessor();
        // An explicit ModeTable lets MODE_B and MODE_BM take a different buffer size from the
        // other three modes. The profiles without a buffer group call ModeTable.create instead,
        // passing one width.
        ModeTable table = new ModeTable();
        // Every mode gets height as its second argument. B and BM pass 0 as the last argument;
        // the other three pass 32.
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, buffer.d, 32);
        // The table becomes the pipeline's source only after all five modes have been added to it.
        sink.source = table;
        // FilterAdapter and LensProcessor both receive this one options instance. Only rows is
        // set here; cols stays at the CaptureOptions default.
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        // FilterAdapter.of and LensProcessor.of both run after rows is set, so whatever they read
        // from options already includes rows 2.
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        // FrameSplitter and a plain ControlPacketBuilder; no codec is set on this builder, unlike
        // the ones returned by createCodec.
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(0) here. The fast and slow scan profiles use 1; passive and coarse use 5.
        sink.scanConverter = new DelayScheduler(0);
        // The pipeline is attached after createPage, so the builder never sees it. Callers get a
        // preset whose probeSettings came from createPage and whose pipeline was set here.
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Fast-scan profile. general.enabled is true with frequency 19.2, COMPOUND is switched on, and
     * a BeaconSet compounder uses one filter for B/BM and another as the default. clockHz is 8E07
     * here, twice the value used by most profiles, so its gains are twice what the same ratios
     * give elsewhere.
     */
    public ProbePreset createFastScanProfile(String id) {
        // A new builder per call, as in every profile; nothing from createBeaconProfile carries
        // over.
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // The profiles with enabled true use sampleRate 100000 together with txFrequency and a
        // computed angle. The profiles with enabled false use small sampleRate values or 0.
        general.sampleRate = 100000;
        // The angle comes from 14.4, not from the 19.2 stored as frequency, as it does in
        // WifiProbeLink.buildFastMode and ModemProfile.buildProfileA.
        general.angle = AngleMath.computeAngle(14.4f);
        general.enabled = true;
        // txFrequency is assigned only in the four profiles where enabled is true: fast scan, slow
        // scan, alt and mid.
        general.txFrequency = 19.2f;
        // width 96 is half of the 192 kept in buffer.a. That is why this profile needs two filter
        // sizes, one in the mode table and one in the compounder.
        general.width = 96;
        general.height = 512;
        // Gains are 8E07 divided by the ratios: /2 = 4E07, /4 = 2E07, /6 = 1.3333333E07, /8 =
        // 1E07.
        general.gains[0] = 4E07f;
        general.gains[1] = 2E07f;
        general.gains[2] = 1.3333333E07f;
        general.gains[3] = 1E07f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        // Scales here are five times the ratios (2 → 10, 8 → 40).
        general.scales[0] = 10f;
        general.scales[1] = 20f;
        general.scales[2] = 30f;
        general.scales[3] = 40f;
        // clockHz 8E07 must stay consistent with the literal gains above, since each gain is
        // clockHz divided by the matching ratio.
        general.clockHz = 8E07f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // With tableCount 1, only column 0 of primaryTable and secondaryTable is filled, and
        // secondaryTable repeats primaryTable.
        gain.startIndex = 0;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 3;
        gain.primaryTable[1][0] = 6;
        gain.primaryTable[2][0] = 12;
        gain.primaryTable[3][0] = 20;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 3;
        gain.secondaryTable[1][0] = 6;
        gain.secondaryTable[2][0] = 12;
        gain.secondaryTable[3][0] = 20;
        gain.harmonicLow = 16f;
        gain.harmonicHigh = 20f;
        // variant 3 counts the three variantValues 0, 7 and -7. The values 7 and -7 are the
        // offsets that ModeClassifier codes as 1 and 3, and that StatusGainCurve returns.
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 3f;
        band.levels[1] = 6f;
        band.levels[2] = 12f;
        band.levels[3] = 20f;
        band.spacing = 10;
        band.minSpacing = 16;
        // 512 / 2 is 256. The profiles using height / 3 or height * 2 / 5 get 170 or 204 instead.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        // maxLimit is 48 here. Beacon, passive, coarse and the other profiles with 64 use the
        // larger limit.
        band.maxLimit = 48;
        band.sampleCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        // ratio equals ratioChoices[1] to [3]. ratioChoiceCount 4 counts the four choices, and the
        // first choice, 13, is the only one that differs.
        band.ratio = 10f;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 13f;
        band.ratioChoices[1] = 10f;
        band.ratioChoices[2] = 10f;
        band.ratioChoices[3] = 10f;
        band.tapCount = 16;
        // Five offsets: 0, 7, 12, -7 and -12. order equals the number filled, and every
        // nonzero offset is one ModeClassifier recognises.
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 3;
        band.thresholds[1] = 6;
        band.thresholds[2] = 12;
        band.thresholds[3] = 20;
        // bandCount 8 matches the eight bandFrequencies filled below.
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 10f;
        // weights repeat ratioChoices entry for entry, and gainCount repeats ratioChoiceCount.
        // Change both lists together to keep them in step.
        band.gainCount = 4;
        band.weights[0] = 13f;
        band.weights[1] = 10f;
        band.weights[2] = 10f;
        band.weights[3] = 10f;
        // weightCount 5 counts the five angles, which repeat the offsets 0, 7, 12, -7 and -12.
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        // a stays at 192 for MODE_B and MODE_BM, twice general.width.
        buffer.a = 192;
        // b and d equal general.width (96), so the default FilterChain depth matches BC,
        // BP and BD, while a (192) matches the B and BM filter.
        buffer.b = 96;
        buffer.c = 32;
        buffer.d = 96;
        buffer.e = 32;
        builder.extraSettings = buffer;
        builder.omitBase = true;

        // Enable compound imaging
        ProbePreset preset = builder.createPage(id);
        // Looks up the COMPOUND setting created by createPage and switches on its parent flag
        // array. A missing setting, or one without a parent, is skipped silently. A parent of any
        // other type throws ClassCastException.
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        // The pipeline is built only after the COMPOUND switch, so the preset's settings are final
        // before the compounder is attached.
        ImageProcessor sink = new ImageProcessor();
        ModeTable table = new ModeTable();
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, buffer.d, 32);
        sink.source = table;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        // Unlike the beacon profile, this sets cols as well as rows.
        options.cols = 2;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(1), as in createSlowScanProfile and createLowProfile.
        sink.scanConverter = new DelayScheduler(1);
        // BeaconSet is the compounder in the two scan profiles. add gives it defaultFilter, and
        // put ties modeBFilter to the MODE_B and MODE_BM strings.
        BeaconSet chain = new BeaconSet();
        float[] defaultSpacings = new float[4];

        // Worked numbers: 770000 / 4E07 = 0.01925, / 2E07 = 0.0385, / 1.3333333E07 = 0.05775, /
        // 1E07 = 0.077. Each is computed in double, then narrowed to float. The bound 4 matches
        // the four gains.
        for (int i = 0; i < 4; i++) {
            defaultSpacings[i] = (float) (770000.0/general.gains[i]);
        }
        // Arguments in order: width 96, height 512, sampleRate 100000, the computed angle, 7, the
        // four spacings and 0.4. The single-FilterChain profiles pass 1 as the last argument
        // instead of 0.4.
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // Same arguments as defaultFilter except the first one: buffer.a (192) instead of
        // general.width (96). This matches the size MODE_B and MODE_BM get in the mode table
        // above.
        FilterChain modeBFilter = new FilterChain(
                buffer.a,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // defaultFilter goes in with add and modeBFilter with put. Both put calls pass the same
        // FilterChain instance, so MODE_B and MODE_BM share one object.
        chain.add(defaultFilter);
        chain.put(modeBFilter, ConfigNode.ImagingMode.MODE_B.toString());
        chain.put(modeBFilter, ConfigNode.ImagingMode.MODE_BM.toString());
        // The compounder is set after its filters are added, so the pipeline never holds an empty
        // BeaconSet.
        sink.compounder = chain;
        preset.pipeline = sink;
        return preset;
    }




    /**
     * Same layout as createFastScanProfile, with frequency 9.6, ratios 2 to 5, and different gain
     * and band values.
     */
    public ProbePreset createSlowScanProfile(String id) {
        // A fresh builder again. Only the numeric values differ from the fast-scan layout.
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000;
        // The computeAngle argument equals frequency (9.6).
        general.angle = AngleMath.computeAngle(9.6F);
        general.enabled = true;
        general.txFrequency = 9.6f;
        general.width = 96;
        general.height = 512;
        // Gains are 8E07 divided by ratios 2 to 5: 4E07, about 2.6666666E07, 2E07 and 1.6E07.
        general.gains[0] = 4E07f;
        general.gains[1] = 2.6666666E07f;
        general.gains[2] = 2E07f;
        general.gains[3] = 1.6E07f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        // Scales are again five times the ratios.
        general.scales[0] = 10f;
        general.scales[1] = 15f;
        general.scales[2] = 20f;
        general.scales[3] = 25f;
        general.clockHz = 8E07f;
        general.ratios[0] = 2;
        general.ratios[1] = 3;
        general.ratios[2] = 4;
        general.ratios[3] = 5;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 1;
        // Column 0 only: 4, 6, 9 and 12. The same four values are repeated in secondaryTable, and
        // again in levels and thresholds below.
        gain.primaryTable[0][0] = 4;
        gain.primaryTable[1][0] = 6;
        gain.primaryTable[2][0] = 9;
        gain.primaryTable[3][0] = 12;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 4;
        gain.secondaryTable[1][0] = 6;
        gain.secondaryTable[2][0] = 9;
        gain.secondaryTable[3][0] = 12;
        gain.harmonicLow = 18f;
        gain.harmonicHigh = 23f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 4f;
        band.levels[1] = 6f;
        band.levels[2] = 9f;
        band.levels[3] = 12f;
        band.spacing = 10;
        band.minSpacing = 16;
        // 512 / 2 is 256, the same midHeight as the fast-scan profile.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 48;
        band.sampleCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        // 13.3 matches ratioChoices[2] and [3]; choices 0 and 1 are 16.
        band.ratio = 13.3f;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 16f;
        band.ratioChoices[1] = 16f;
        band.ratioChoices[2] = 13.3f;
        band.ratioChoices[3] = 13.3f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 4;
        band.thresholds[1] = 6;
        band.thresholds[2] = 9;
        band.thresholds[3] = 12;
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 13.3f;
        band.gainCount = 4;
        // weights mirror ratioChoices (16, 16, 13.3, 13.3), and gainScale above equals ratio.
        band.weights[0] = 16f;
        band.weights[1] = 16f;
        band.weights[2] = 13.3f;
        band.weights[3] = 13.3f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Buffer parameters
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 192;
        buffer.b = 96;
        buffer.c = 32;
        buffer.d = 96;
        buffer.e = 32;
        builder.extraSettings = buffer;
        builder.omitBase = true;

        // Enable compound imaging
        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        ModeTable table = new ModeTable();
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, buffer.a, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, buffer.b, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, buffer.d, 32);
        sink.source = table;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        sink.scanConverter = new DelayScheduler(1);
        BeaconSet chain = new BeaconSet();
        float[] defaultSpacings = new float[4];

        // Spacings here: 770000 / 4E07 = 0.01925, / 2.6666666E07 ≈ 0.028875, / 2E07 = 0.0385, and
        // / 1.6E07 = 0.048125. Each is computed in double and then narrowed to float.
        for (int i = 0; i < 4; i++) {
            defaultSpacings[i] = (float) (770000.0/general.gains[i]);
        }
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // buffer.a again, for MODE_B and MODE_BM.
        FilterChain modeBFilter = new FilterChain(
                buffer.a,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                0.4f
        );
        // Same add-then-put order as the fast-scan profile. One modeBFilter object serves both
        // MODE_B and MODE_BM.
        chain.add(defaultFilter);
        chain.put(modeBFilter, ConfigNode.ImagingMode.MODE_B.toString());
        chain.put(modeBFilter, ConfigNode.ImagingMode.MODE_BM.toString());
        sink.compounder = chain;
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Low-power profile with no buffer group: omitBase is never set, and the mode table comes
     * from ModeTable.create rather than explicit addMode calls. Capture options are enabled,
     * with cols 3 and mode 1.
     */
    public ProbePreset createLowPowerProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // sampleRate 0 together with linear false; no frequency is set.
        general.sampleRate = 0;
        // Literal angle 1.3962634, the same value createQuietProfile uses.
        general.angle = 1.3962634f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        // 4E07 divided by 9, 13, 16 and 20 gives 4.4444445E06, about 3.076923E06, 2.5E06 and 2E06.
        general.gains[0] = 4.4444445E06f;
        general.gains[1] = 3.076923E06f;
        general.gains[2] = 2.5E06f;
        general.gains[3] = 2E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        // Ten times the ratios.
        general.scales[0] = 90f;
        general.scales[1] = 130f;
        general.scales[2] = 160f;
        general.scales[3] = 200f;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 13;
        general.ratios[2] = 16;
        general.ratios[3] = 20;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // startIndex and endIndex are both 1, with a single-column table (tableCount 1).
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 40;
        gain.primaryTable[1][0] = 40;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 120;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40;
        gain.secondaryTable[1][0] = 40;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 120;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        // 11f/5f and 18f/5f evaluate in float to about 2.2 and 3.6.
        gain.harmonicLow = 11f/5f;
        gain.harmonicHigh = 18f/5f;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 40f;
        band.levels[1] = 40f;
        band.levels[2] = 80f;
        band.levels[3] = 120f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Multiplying first keeps the fraction: 512 * 2 = 1024, then 1024 / 5 = 204 in integer
        // division. Writing height * (2 / 5) would give 0, because 2 / 5 is 0 in int arithmetic.
        band.midHeight = general.height*2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 48;
        band.sampleCount = 4;
        band.frequencies[0] = 2000;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.ratio = 5f/2f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 40;
        band.thresholds[1] = 40;
        band.thresholds[2] = 80;
        band.thresholds[3] = 120;
        band.bandCount = 4;
        band.bandFrequencies[0] = 2000;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 8;
        band.gainScale = 5f/2f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // createPage runs with three groups here; extraSettings and omitBase are never assigned.
        ProbePreset preset = builder.createPage(id);
        ImageProcessor sink = new ImageProcessor();
        // Table built from height 512, width 128 and 32.
        sink.source = ModeTable.create(general.height,general.width,32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 3;
        // mode is set before configure and enabled after it. createCoarseProfile and
        // createQuietProfile use the same sequence.
        options.mode = 1;
        // configure(true, 48) here. The quiet and coarse profiles pass 24, and the capture-off
        // profiles pass false and -1.
        options.configure(true,48);
        options.enabled=true;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(0). There is no compounder in this profile.
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Passive profile. Gains are computed from clockHz and ratios instead of written as
     * literals, the COMPOUND flag is switched on, and a single FilterChain is the compounder.
     */
    public ProbePreset createPassiveProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // enabled false with sampleRate 45 and a literal angle; no txFrequency is set.
        general.enabled = false;
        general.sampleRate = 45;
        general.angle = 1.0454522f;
        general.width = 192;
        general.height = 512;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 24;
        general.ratios[3] = 31;
        // The loop needs clockHz and ratios already set, so those lines must stay above it.
        // Results: 4E07/9 ≈ 4.4444445E06, /16 = 2.5E06, /24 ≈ 1.6666666E06, /31 ≈ 1.2903226E06.
        for (int i = 0; i < 4; i++) {
            // Each gain is computed in a single division per slot; there is no rounding step
            // between the division and the store.
            general.gains[i] = general.clockHz / general.ratios[i];
        }
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 90f;
        general.scales[1] = 160f;
        general.scales[2] = 240f;
        general.scales[3] = 305f;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 40;
        gain.primaryTable[1][0] = 60;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 100;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40;
        gain.secondaryTable[1][0] = 60;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 100;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 40f;
        band.levels[1] = 60f;
        band.levels[2] = 80f;
        band.levels[3] = 100f;
        band.spacing = 20;
        band.minSpacing = 16;
        // 512 * 2 / 5 is 204, as in the other height * 2 / 5 profiles.
        band.midHeight = general.height*2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;


        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.sideCount = 4;
        band.thresholds[0] = 40;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;
        // bandFrequencies here are 1250, 1600, 2000 and 2500, so they match frequencies only at
        // indices 0 and 1.
        band.bandCount = 4;

        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2000;
        band.bandFrequencies[3] = 2500;
        band.gainScale = 2.5f;
        band.bandDivider = 8;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        // phaseCount and tones are not assigned in this profile and keep their BandParams
        // defaults.
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Enable compound imaging
        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        // DelayScheduler(5), as in createCoarseProfile.
        sink.scanConverter = new DelayScheduler(5);
        // ModeTable.create receives height 512, width 192 and 32.
        sink.source = ModeTable.create(general.height,general.width,32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        // configure(false, -1), followed by enabled false, as in the other capture-off profiles.
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // Here the spacings divide in float (770000f), whereas the other profiles divide in double
        // and then narrow. For example, 770000f / 4.4444445E06f is about 0.17325.
        float[] defaultSpacings = new float[] { 770000f/general.gains[0], 770000f/general.gains[1], 770000f/general.gains[2], 770000f/general.gains[3] };
        // The scalar arguments 7 and 1 are int literals here, where the scan profiles pass 7f and
        // 0.4f.
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        // The compounder takes a FilterChain directly here, where the two scan profiles use a
        // BeaconSet.
        sink.compounder = defaultFilter;
        preset.pipeline = sink;

        return preset;
    }

    /**
     * Coarse profile, used as the BUILD_IN_PA preset of the paired session. Gains come from the
     * loop below; there is no COMPOUND switch and no compounder.
     */
    public ProbePreset createCoarseProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.enabled = false;
        general.sampleRate = 0;
        // Literal angle 1.4835298, with enabled false, sampleRate 0 and no frequency.
        general.angle = 1.4835298f;
        general.width = 128;
        general.height = 512;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 12;
        general.ratios[2] = 16;
        general.ratios[3] = 20;
        // 4E07 / 9, 12, 16 and 20 gives about 4.4444445E06, 3.3333332E06, 2.5E06 and 2E06, the
        // same as the literal gains of createQuietProfile.
        for (int i = 0; i < 4; i++) {
            general.gains[i] = general.clockHz / general.ratios[i];
        }
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 90f;
        general.scales[1] = 120f;
        general.scales[2] = 160f;
        general.scales[3] = 200f;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 50;
        gain.primaryTable[1][0] = 50;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 80;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50;
        gain.secondaryTable[1][0] = 50;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 80;
        // The same 4.5 and 4.0 pair as createQuietProfile, the other BUILD_IN_PA preset.
        gain.harmonicLow = 4.5f;
        gain.harmonicHigh = 4.0f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 50f;
        band.levels[1] = 50f;
        band.levels[2] = 80f;
        band.levels[3] = 80f;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = general.height*2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        // Both frequency tables (2500 to 5000, and 2000 to 4000) are the same as
        // createQuietProfile's.
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;

        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.sideCount = 4;
        band.thresholds[0] = 50;
        band.thresholds[1] = 50;
        band.thresholds[2] = 80;
        band.thresholds[3] = 80;
        band.bandCount = 4;
        band.bandFrequencies[0] = 2000;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.gainScale = 2.5f;
        band.bandDivider = 8;
        band.weightCount = 1;
        band.enabledA = true;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;

        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Build preset
        ProbePreset preset = builder.createPage(id);
        ImageProcessor sink = new ImageProcessor();
        // DelayScheduler(5) here, while createQuietProfile, the other BUILD_IN_PA preset, uses 0.
        sink.scanConverter = new DelayScheduler(5);
        sink.source = ModeTable.create(general.height,general.width,32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 3;
        options.mode=1;
        // configure(true, 24) with mode 1 and cols 3, matching createQuietProfile.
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
     * Wraps the plain profile in a single-preset session. The preset id appends "." plus the
     * DEFAULT mode name to the session id. The option lists that one preset, and the preset's own
     * probeSettings group is registered under the DEFAULT key, so the session and the preset hold
     * the same group object.
     */
    public ProbeChannel buildDefaultSession(String id) {
        String str = id+ "."+ ProbePreset.Mode.DEFAULT.toString();;
        ProbePreset preset = createPlainProfile(str);

        SettingGroup probeConfig = preset.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);

        // The first argument is false in the sessions with one preset. buildDualSession and
        // buildPairedSession, which list two presets, pass true.
        ScanNode probeOption = new Settings2.BuildInPaOption(false, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        // The selector is attached as the option's only child before SettingGroup.of wraps the
        // option.
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);
        // The three-argument ProbeChannel form is used by every single-preset session here: id,
        // the wrapped option group, and the preset.
        return new ProbeChannel(id,probeSettings,preset);
    }

    /**
     * Same steps as buildDefaultSession, using the mid profile for the DEFAULT preset.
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
     * Same steps as buildDefaultSession, using the wide profile.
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
     * Same steps as buildDefaultSession, using the alt profile.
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
     * Two-preset session: the low profile under DEFAULT and the quiet profile under BUILD_IN_PA.
     * Each preset id carries its own mode suffix, so the two preset ids differ while the session
     * id is shared.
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
        // The list order (DEFAULT, then BUILD_IN_PA) matches the putStream order below and the
        // argument order passed to ProbeChannel.
        presets.add(preset2);

        // true as the first argument goes with the two listed presets; the single-preset sessions
        // pass false.
        ScanNode probeOption = new Settings2.BuildInPaOption(true, false,presets,false);
        ItemGroup probeSelector = new ItemGroup();
        probeSelector.putStream(probeConfig,ItemGroup.PresetKey.DEFAULT.toString());
        probeSelector.putStream(probeConfig2,ItemGroup.PresetKey.BUILD_IN_PA.toString());
        probeOption.addChild(probeSelector);
        SettingGroup probeSettings= SettingGroup.of(probeOption);

        // The four-argument form passes the BUILD_IN_PA preset after the DEFAULT one.
        return new ProbeChannel(id,probeSettings,preset,preset2);
    }

    /**
     * Same steps as buildDefaultSession, using the slow profile.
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
     * Same steps as buildDefaultSession, using the beacon profile.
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
     * Same steps as buildDefaultSession, using the fast-scan profile.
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
     * Same steps as buildDefaultSession, using the slow-scan profile.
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
     * Same steps as buildDefaultSession, using the low-power profile.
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
         * Two-preset session like buildDualSession: the passive profile under DEFAULT and the
         * coarse profile under BUILD_IN_PA.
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
     * channels must hold at least eleven entries or get() throws IndexOutOfBoundsException; entries
     * past the eleventh are not registered. It reuses the existing channels rather than rebuilding
     * them, so every call registers the same session settings objects.
     */
    @Override
    public SettingGroup buildTree() {
        // TransducerOption receives the whole channels list, not only the eleven groups registered
        // below, with 0 as its last argument.
        ScanNode profileSelector = new Settings2.TransducerOption(false, true, channels, 0);
        ChannelSelector probeSelector = new ChannelSelector();
        profileSelector.addChild(probeSelector);

        SettingGroup settings1 = channels.get(0).settings;
        SettingGroup settings2 = channels.get(1).settings;
        SettingGroup settings3 = channels.get(2).settings;
        SettingGroup settings4 = channels.get(3).settings;
        SettingGroup settings5 = channels.get(4).settings;
        SettingGroup settings6 = channels.get(5).settings;
        SettingGroup settings7 = channels.get(6).settings;
        SettingGroup settings8 = channels.get(7).settings;
        SettingGroup settings9 = channels.get(8).settings;
        SettingGroup settings10 = channels.get(9).settings;
        SettingGroup settings11 = channels.get(10).settings;
        // Keys run from TRANS_A to TRANS_J for list positions 0 to 9, and position 10 goes under
        // TRANS_M. This is the same mapping StatusParser uses when it turns type 13 into index 10.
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
        // The live option is built fresh on each call, like every other node in this tree.
        Settings2.LiveOption live = new Settings2.LiveOption(true,true,false);
        // The module node takes its id from probeTag(name), where name is the full deviceId passed
        // to the constructor.
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true,false,ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),probeTag(name));
        // The returned group holds three nodes in this order: module, live option, then the
        // transducer selector.
        return SettingGroup.of(module,live,profileSelector);
    }
    /**
     * Each call builds a new ScanSession with its own node tree from a fresh buildTree() call.
     * Tasks therefore do not share the tree object, but the probe session settings under it are
     * the same objects.
     */
    @Override
    public BaseDevice createConnection(Transport conn) {
        ScanSession procedure = new ScanSession(conn);
        procedure.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // gainCurve is set on the parser before the parser becomes the data handler, so the
        // session is never handed a parser without a curve.
        ConfigHolder  raw = StatusParser.create();
        raw.gainCurve = new StatusGainCurve();
        procedure.setDataHandler(raw);
        // setState receives this profile, which gives the session access to the same channels used
        // for the tree.
        procedure.setState(this);
        return procedure;
    }

    @Override
    public ByteUtils createCodec() {
        // A new ControlPacketBuilder per call, with a new ModeClassifier as its codec, turns
        // offsets of about ±7 and ±12 into codes 1 to 4.
        ByteUtils cp = new ControlPacketBuilder();
        cp.codec = new ModeClassifier();
        return cp;
    }
    /**
     * Returns a new ProbeConnection2 on every call; nothing is cached.
     */
    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }
    /**
     * Builds the eleven probe sessions in the order buildTree registers them. Each id has the
     * form probe type + "." + getId() + "." + transport kind, and each preset id then adds "." +
     * mode. List positions map to profile builders as follows: 0 plain, 1 mid, 2 wide, 3 alt, 4
     * low plus quiet, 5 slow, 6 beacon, 7 fast scan, 8 slow scan, 9 low power, 10 passive plus
     * coarse.
     */
    public List<ProbeChannel> buildProbeSessions() {

        ProbeBase.ProbeType p = ProbeBase.ProbeType.PROBE_WIFI;
        // Each id is ProbeType text, ".", getId(), ".", TransportKind text. getId() is called once
        // per id, eleven times in all.
        String id1 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String id2 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_B.toString();
        String id3 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_C.toString();
        String id4 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_D.toString();
        String id5 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_E.toString();
        String id6 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_F.toString();
        String id7 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_G.toString();
        String id8 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_H.toString();
        String id9 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_I.toString();
        String id10 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_J.toString();
        String id11 = p.toString()+ "."+getId()+"."+ProbeChannel.TransportKind.TRANS_M.toString();

        // Each build call runs its profile builders in full, so constructing one module builds
        // thirteen presets: eleven DEFAULT presets and two BUILD_IN_PA presets.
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
        // This order must stay in step with the selector keys in buildTree and with the trans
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
     * Status parser that createConnection attaches to each ScanSession as its data handler. It
     * returns an empty map for frames it does not recognise; it never throws on them.
     */
    public static class StatusParser extends ConfigHolder {
        /**
         * Returns the parser typed as ConfigHolder, so createConnection can set gainCurve on it
         * directly.
         */
        public static ConfigHolder create() {
            return new StatusParser();
        }

        @Override
        public Map<String, Object> parseState(byte[] data) {

            // The outer map stays empty unless the frame passes both the length check and the
            // header check. A null array throws NullPointerException at data.length.
            HashMap<String, Object> stateMap = new HashMap<>();

            // Only bytes 0 to 4 are read, but any frame shorter than 8 bytes is rejected whole.
            if (data.length>= 8 ) {
                // Copying into ints with & 0xFF makes the bytes unsigned. 0xA5 arrives as -91 in
                // Java and becomes 165, which the header test compares against.
                int[] payload = new int[data.length];
                for(int i=0;i<data.length;i++)
                    payload[i]=data[i]&0XFF;
                // status frames start with 0x5A 0xA5
                if (payload[0] == 90 && payload[1] == 165) {
                    // Bit 7 of byte 2 is the live flag. The same byte also carries zoom in its low
                    // two bits.
                    int liveFlag = payload[2] & 128;
                    boolean isLive = liveFlag > 0;
                    // Type codes 1 to 10 become indices 0 to 9, and 13 becomes 10. These indices
                    // line up with the order of channels in buildTree, where index 10 is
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
                    // zoom is the low two bits of byte 2, so it ranges from 0 to 3. Bits 2 to 6 of
                    // that byte are not read.
                    int zoomValue = payload[2] & 3;
                    // gain keeps the low seven bits of byte 3, so it ranges from 0 to 127 and bit
                    // 7 is dropped. Worked frame 5A A5 81 45 03: live is true, zoom is 1, gain is
                    // 0x45 = 69, and type 3 gives trans 2.
                    int gainValue = payload[3] & 127;
                    Map<String, Object> stateValues = new HashMap<>();
                    stateValues.put("live", isLive);
                    stateValues.put("trans", transValue);
                    stateValues.put("zoom", zoomValue);
                    stateValues.put("gain", gainValue);
                    // Values sit one level down, under the key "state", so callers read "state"
                    // first, then "live", "trans", "zoom" and "gain".
                    stateMap.put("state", stateValues);
                }
            }

            return stateMap;
        }
    }
    /**
     * Encodes a float offset as a small code. About +7 gives 1, +12 gives 2, -7 gives 3 and -12
     * gives 4. Anything else, including 0, gives 0. createCodec installs it as the codec of
     * its ControlPacketBuilder.
     */
    public static class ModeClassifier implements LevelMapper {
        @Override
        public int map(float offset, int index) {
            // The tolerance is 0.1 on each side, compared in double. 6.95 is 0.05 from 7 and gives
            // 1, while 7.2 is 0.2 away and falls through to 0. The four windows do not overlap, so
            // the order of the checks does not change any result, and index is not read.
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
     * createCodec, so it carries the ModeClassifier codec.
     */
    public ProbePreset createWideProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // sampleRate 10 with a literal angle and enabled false, yet COMPOUND is switched on below.
        general.sampleRate = 10;
        general.angle = 2.1293015f;
        general.enabled = false;
        general.width = 160;
        general.height = 512;
        // 4E07 divided by 2, 4, 6 and 10 gives 2E07, 1E07, about 6.6666665E06 and 4E06. The scales
        // are ten times the ratios.
        general.gains[0] = 2E07f;
        general.gains[1] = 1E07f;
        general.gains[2] = 6.6666665E06f;
        general.gains[3] = 4E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 20f;
        general.scales[1] = 40f;
        general.scales[2] = 60f;
        general.scales[3] = 100f;
        general.clockHz = 4E07f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // variant is not set and keeps the GainParams default.
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 12;
        gain.primaryTable[0][1] = 25;
        gain.primaryTable[1][0] = 15;
        gain.primaryTable[1][1] = 30;
        gain.primaryTable[2][0] = 20;
        gain.primaryTable[2][1] = 40;
        gain.primaryTable[3][0] = 25;
        gain.primaryTable[3][1] = 50;
        // startIndex is not assigned in this method and keeps the GainParams default, while
        // minIndex below is 1.
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6;
        gain.secondaryTable[0][1] = 15;
        gain.secondaryTable[1][0] = 12;
        gain.secondaryTable[1][1] = 25;
        gain.secondaryTable[2][0] = 15;
        gain.secondaryTable[2][1] = 30;
        gain.secondaryTable[3][0] = 20;
        gain.secondaryTable[3][1] = 40;

        gain.harmonicLow = 6.6f;
        gain.harmonicHigh = 8f;
        // variant 3 counts the three values below: 0, 7 and -7.
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 12f;
        band.levels[1] = 20f;
        band.levels[2] = 30f;
        band.levels[3] = 40f;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 3;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        // sampleCount 8 covers frequencies 0 to 7.
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;
        // ratio 5 equals ratioChoices 0 to 2; choice 3 is 22f/5f, about 4.4.
        band.ratio = 5;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 5f;
        band.ratioChoices[1] = 5f;
        band.ratioChoices[2] = 5f;
        band.ratioChoices[3] = 22f/5f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 12;
        band.thresholds[1] = 20;
        band.thresholds[2] = 30;
        band.thresholds[3] = 40;
        // bandFrequencies repeat frequencies entry for entry, eight values each.
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 5;
        band.gainCount = 4;
        // weights repeat ratioChoices (5, 5, 5, 4.4), and gainCount 4 repeats ratioChoiceCount.
        band.weights[0] = 5f;
        band.weights[1] = 5f;
        band.weights[2] = 5f;
        band.weights[3] = 22f/5f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Enable compound imaging
        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        float[] defaultSpacings = new float[4];
        // Spacings: 770000 / 2E07 = 0.0385, / 1E07 = 0.077, / 6.6666665E06 ≈ 0.1155, and / 4E06 =
        // 0.1925.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.gains[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false,-1);
        // enabled is cleared after configure, so whatever configure(false, -1) leaves in enabled
        // is overwritten with false.
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        // Each profile gets its own controller, because createCodec builds a new one on every
        // call.
        sink.filter = createCodec();
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Alt profile: linear with frequency 21.28, eight band frequencies, and a filter from
     * createCodec.
     */
    public ProbePreset createAltProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // sampleRate 100000 and enabled true, as in the other profiles that set a frequency.
        general.sampleRate = 100000;
        // The computeAngle argument equals frequency.
        general.angle = AngleMath.computeAngle(21.28f);
        general.enabled = true;
        general.txFrequency = 21.28f;
        general.width = 160;
        general.height = 512;
        // 4E07 divided by 2, 3, 4 and 6 gives 2E07, about 1.3333333E07, 1E07 and about
        // 6.6666665E06. The scales are ten times the ratios.
        general.gains[0] = 2E07f;
        general.gains[1] = 1.3333333E07f;
        general.gains[2] = 1E07f;
        general.gains[3] = 6.6666665E06f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 20f;
        general.scales[1] = 30f;
        general.scales[2] = 40f;
        general.scales[3] = 60f;
        general.clockHz = 4E07f;
        general.ratios[0] = 2;
        general.ratios[1] = 3;
        general.ratios[2] = 4;
        general.ratios[3] = 6;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        // count 2 goes with tableCount 2, as in the other two-column profiles.
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 8;
        gain.primaryTable[0][1] = 20;
        gain.primaryTable[1][0] = 12;
        gain.primaryTable[1][1] = 25;
        gain.primaryTable[2][0] = 15;
        gain.primaryTable[2][1] = 30;
        gain.primaryTable[3][0] = 20;
        gain.primaryTable[3][1] = 40;
        gain.tableCount = 2;
        // secondaryTable rows 1 to 3 repeat primaryTable rows 0 to 2 in both columns, as in the
        // beacon profile. Row 0 holds 6 and 12.
        gain.secondaryTable[0][0] = 6;
        gain.secondaryTable[0][1] = 12;
        gain.secondaryTable[1][0] = 8;
        gain.secondaryTable[1][1] = 20;
        gain.secondaryTable[2][0] = 12;
        gain.secondaryTable[2][1] = 25;
        gain.secondaryTable[3][0] = 15;
        gain.secondaryTable[3][1] = 30;
        gain.harmonicLow = 10f;
        gain.harmonicHigh = 13.2f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        // The levels 8, 15, 20 and 30 are repeated in thresholds below.
        band.levels[0] = 8f;
        band.levels[1] = 15f;
        band.levels[2] = 20f;
        band.levels[3] = 30f;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;


        // ratio and gainScale are both 20f/3f, about 6.6666665. No ratioChoices or weights are set
        // in this profile.
        band.ratio = 20f/3f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 8;
        band.thresholds[1] = 15;
        band.thresholds[2] = 20;
        band.thresholds[3] = 30;
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 20f/3f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        float[] defaultSpacings = new float[4];
        // Spacings: 770000 / 2E07 = 0.0385, / 1.3333333E07 ≈ 0.05775, / 1E07 = 0.077, and /
        // 6.6666665E06 ≈ 0.1155.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.gains[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = createCodec();
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Low profile, the DEFAULT preset of the dual session. It is single-column and has no COMPOUND
     * switch or compounder.
     */
    public ProbePreset createLowProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60;
        general.angle = 0.7853982f;
        general.enabled = false;
        general.width = 96;
        general.height = 512;
        // The literal gains equal 4E07 divided by 9, 16, 24 and 31, the same values
        // createPassiveProfile computes with its loop.
        general.gains[0] = 4.4444445E06f;
        general.gains[1] = 2.5E06f;
        general.gains[2] = 1.6666666E06f;
        general.gains[3] = 1.2903226E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 90f;
        general.scales[1] = 160f;
        general.scales[2] = 220f;
        general.scales[3] = 305f;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 24;
        general.ratios[3] = 31;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 40;
        gain.primaryTable[1][0] = 60;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 100;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40;
        gain.secondaryTable[1][0] = 60;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 100;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 40f;
        band.levels[1] = 60f;
        band.levels[2] = 80f;
        band.levels[3] = 100f;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = general.height*2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 48;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;
        band.ratio = 5f/2f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 40;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2000;
        band.bandFrequencies[3] = 2500;
        band.bandDivider = 8;
        band.gainScale = 5f/2f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // createPage gets three groups here, since this profile has no buffer group.
        ProbePreset preset = builder.createPage(id);
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(1) here, while the quiet BUILD_IN_PA preset of the same session uses 0.
        sink.scanConverter = new DelayScheduler(1);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Plain profile for the first session: three offsets (0, 7 and -7), COMPOUND switched on, and
     * a filter from createCodec.
     */
    public ProbePreset createPlainProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60;
        general.angle = 1.0471976f;
        general.enabled = false;
        general.width = 160;
        general.height = 512;
        // 4E07 / 22 gives about 1.8181819E06 for slot 2. The other three slots equal
        // createLowProfile's gains.
        general.gains[0] = 4.4444445E06f;
        general.gains[1] = 2.5E06f;
        general.gains[2] = 1.8181819E06f;
        general.gains[3] = 1.2903226E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 90f;
        general.scales[1] = 160f;
        general.scales[2] = 220f;
        general.scales[3] = 305f;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 22;
        general.ratios[3] = 31;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // variant is not set and keeps the GainParams default.
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 30;
        gain.primaryTable[1][0] = 60;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 100;
        // startIndex is not assigned in this method and keeps the GainParams default, while
        // minIndex below is 1.
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 30;
        gain.secondaryTable[1][0] = 60;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 100;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 30f;
        band.levels[1] = 60f;
        band.levels[2] = 80f;
        band.levels[3] = 100f;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 3;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1250;
        band.frequencies[2] = 1600;
        band.frequencies[3] = 2500;
        band.ratio = 2.5f;
        band.tapCount = 16;
        // order 3 matches the offsets 0, 7 and -7; weightCount matches angles the same
        // way.
        band.order = 3;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = -7;
        band.sideCount = 4;
        band.thresholds[0] = 30;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2000;
        band.bandFrequencies[3] = 2500;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 3;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = -7;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        // Spacings here are about 0.17325, 0.308, 0.4235 and 0.59675, from 770000 divided by each
        // gain in double and then narrowed.
        float[] defaultSpacings = new float[] { (float) (770000.0/general.gains[0]), (float) (770000.0/general.gains[1]), (float) (770000.0/general.gains[2]), (float) (770000.0/general.gains[3]) };
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        // enabled is cleared before configure(false, -1) as well as after it.
        options.enabled = false;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        // createCodec gives this preset its own ControlPacketBuilder carrying a ModeClassifier.
        sink.filter = createCodec();
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Mid profile, linear with frequency 33.6. It shares gains, ratios, scales and frequency
     * tables with createWideProfile.
     */
    public ProbePreset createMidProfile(String id) {
        // It keeps createWideProfile's tables but sets enabled true, sampleRate 100000 and a
        // computed angle.
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000;
        // The computeAngle argument equals frequency.
        general.angle = AngleMath.computeAngle(33.6F);
        general.enabled = true;
        general.txFrequency = 33.6f;
        general.width = 160;
        general.height = 512;
        // Same gains, ratios and scales as createWideProfile, with clockHz 4E07.
        general.gains[0] = 2E07f;
        general.gains[1] = 1E07f;
        general.gains[2] = 6.6666665E06f;
        general.gains[3] = 4E06f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 20f;
        general.scales[1] = 40f;
        general.scales[2] = 60f;
        general.scales[3] = 100f;
        general.clockHz = 4E07f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6;
        gain.primaryTable[0][1] = 15;
        gain.primaryTable[1][0] = 9;
        gain.primaryTable[1][1] = 20;
        gain.primaryTable[2][0] = 12;
        gain.primaryTable[2][1] = 25;
        gain.primaryTable[3][0] = 15;
        gain.primaryTable[3][1] = 30;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 4;
        gain.secondaryTable[0][1] = 9;
        gain.secondaryTable[1][0] = 9;
        gain.secondaryTable[1][1] = 15;
        gain.secondaryTable[2][0] = 9;
        gain.secondaryTable[2][1] = 20;
        gain.secondaryTable[3][0] = 12;
        gain.secondaryTable[3][1] = 25;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        // The levels 6, 12, 20 and 25 are repeated in thresholds below.
        band.levels[0] = 6f;
        band.levels[1] = 12f;
        band.levels[2] = 20f;
        band.levels[3] = 25f;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;


        band.ratio = 5f;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 5f;
        band.ratioChoices[1] = 5f;
        band.ratioChoices[2] = 5f;
        band.ratioChoices[3] = 22f/5f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 5f;
        band.gainCount = 4;
        band.weights[0] = 5f;
        band.weights[1] = 5f;
        band.weights[2] = 5f;
        band.weights[3] = 22f/5f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        float[] defaultSpacings = new float[4];
        // Same spacings as createWideProfile, since the gains are equal: 0.0385, 0.077, about
        // 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) {defaultSpacings[i] = (float) (770000.0/general.gains[i]);}
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7f,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false,-1);
        options.enabled=false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = createCodec();
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }



    /**
     * Quiet profile, the BUILD_IN_PA preset of the dual session. Capture options are enabled with
     * cols 3, mode 1 and configure(true, 24); there is no COMPOUND switch and no compounder.
     */
    public ProbePreset createQuietProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 0;
        general.angle = 1.3962634f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        // The literal gains equal 4E07 divided by 9, 12, 16 and 20, which createCoarseProfile
        // computes in a loop.
        general.gains[0] = 4.4444445E06f;
        general.gains[1] = 3.3333332E06f;
        general.gains[2] = 2.5E06f;
        general.gains[3] = 2E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 90f;
        general.scales[1] = 120f;
        general.scales[2] = 160f;
        general.scales[3] = 200f;
        general.clockHz = 4E07f;
        general.ratios[0] = 9;
        general.ratios[1] = 12;
        general.ratios[2] = 16;
        general.ratios[3] = 20;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 50;
        gain.primaryTable[1][0] = 50;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 80;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50;
        gain.secondaryTable[1][0] = 50;
        gain.secondaryTable[2][0] = 80;
        gain.secondaryTable[3][0] = 80;
        gain.harmonicLow = 4.5f;
        gain.harmonicHigh = 4.0f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 50f;
        band.levels[1] = 50f;
        band.levels[2] = 80f;
        band.levels[3] = 80f;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = general.height*2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.ratio = 5f/2f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 50;
        band.thresholds[1] = 50;
        band.thresholds[2] = 80;
        band.thresholds[3] = 80;
        band.bandCount = 4;
        band.bandFrequencies[0] = 2000;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 8;
        band.gainScale = 5f/2f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // No COMPOUND switch follows createPage in this profile.
        ProbePreset preset = builder.createPage(id);
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 3;
        options.mode = 1;
        // configure(true, 24) is called after rows, cols and mode, and enabled is set to true
        // after it.
        options.configure(true,24);
        options.enabled=true;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(0), whereas createCoarseProfile, the other BUILD_IN_PA preset, uses 5.
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }

    /**
     * Slow profile, the sixth session's DEFAULT preset. It has three offsets, COMPOUND switched on
     * and a single FilterChain compounder.
     */
    public ProbePreset createSlowProfile(String id) {
        ProfileBuilder builder = new PageFactory();

        // General parameters
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 20;
        general.angle = 1.7453294f;
        general.enabled = false;
        general.width = 160;
        general.height = 512;
        // 4E07 divided by 4, 8, 12 and 16 gives 1E07, 5E06, 3.3333332E06 and 2.5E06. Scales
        // are ten times the ratios.
        general.gains[0] = 1E07f;
        general.gains[1] = 5E06f;
        general.gains[2] = 3.3333332E06f;
        general.gains[3] = 2.5E06f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 40f;
        general.scales[1] = 80f;
        general.scales[2] = 120f;
        general.scales[3] = 160f;
        general.clockHz = 4E07f;
        general.ratios[0] = 4;
        general.ratios[1] = 8;
        general.ratios[2] = 12;
        general.ratios[3] = 16;
        general.grayMap = new TableBuilder(5).build();
        builder.core = general;
        builder.flagB = true;

        // Gain parameters
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 20;
        gain.primaryTable[1][0] = 40;
        gain.primaryTable[2][0] = 60;
        gain.primaryTable[3][0] = 80;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 20;
        gain.secondaryTable[1][0] = 40;
        gain.secondaryTable[2][0] = 60;
        gain.secondaryTable[3][0] = 80;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        gain.harmonicLow = 5f;
        gain.harmonicHigh = 6.0f;
        builder.shortSettings = gain;
        builder.simpleMode = true;

        // Band parameters
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 20f;
        band.levels[1] = 40f;
        band.levels[2] = 60f;
        band.levels[3] = 80f;
        band.spacing = 10;
        band.minSpacing = 16;
        // Division binds before subtraction: 512 / 3 = 170, and subtracting 16 gives 154.
        band.midHeight = general.height / 3-16;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;
        // ratio and gainScale are both 3.6, and no ratioChoices are set.
        band.ratio =  3.6f;
        band.tapCount = 16;
        band.order = 3;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = -7;
        band.sideCount = 4;
        band.thresholds[0] = 20;
        band.thresholds[1] = 40;
        band.thresholds[2] = 60;
        band.thresholds[3] = 80;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 2500;
        band.bandFrequencies[3] = 3200;
        band.gainScale = 3.6f;
        band.bandDivider = 8;
        band.weightCount = 3;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = -7;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // Build preset
        ProbePreset preset = builder.createPage(id);
        ScanNode imageSettings = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (imageSettings != null && imageSettings.getParent() != null) {
            ((SettingTypes.FlagArraySetting) imageSettings.getParent()).setActive(true);
        }
        ImageProcessor sink = new ImageProcessor();
        sink.source = ModeTable.create(general.height,general.width,32);
        // Spacings: 770000 / 1E07 = 0.077, / 5E06 = 0.154, / 3.3333332E06 ≈ 0.231, and / 2.5E06 =
        // 0.308.
        float[] defaultSpacings = new float[] { (float) (770000.0/general.gains[0]), (float) (770000.0/general.gains[1]), (float) (770000.0/general.gains[2]), (float) (770000.0/general.gains[3]) };
        FilterChain defaultFilter = new FilterChain(
                general.width,
                general.height,
                general.sampleRate,
                general.angle,
                7,
                defaultSpacings,
                1
        );
        sink.compounder = defaultFilter;
        CaptureOptions options = new CaptureOptions();
        // Only enabled = false is set here. rows and cols stay at the CaptureOptions defaults,
        // and configure is not called.
        options.enabled = false;
        sink.sink = FilterAdapter.of(options);
        sink.camera = LensProcessor.of(options);
        sink.output = new FrameSplitter();
        sink.filter = new ControlPacketBuilder();
        // DelayScheduler(0), with a plain ControlPacketBuilder rather than one from createCodec.
        sink.scanConverter = new DelayScheduler(0);
        preset.pipeline = sink;
        return preset;
    }
}
