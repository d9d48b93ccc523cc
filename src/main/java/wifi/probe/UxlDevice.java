/*
 * Describes one Wi-Fi probe device. The constructor creates the two shared stages, builds the
 * single probe channel through buildProbes, buildProbe and buildConfig, and then assembles the
 * top-level setting tree with buildTree. buildConfig fills four parameter blocks, turns them into
 * a preset page with PageFactory, and attaches a raw-data pipeline whose mapper is the shared
 * indexStage. createConnection pairs a transport with a fresh node tree and the shared gainStage,
 * whose gain curve is LevelGainMapper. IndexMapper turns a gain offset into a level index, and
 * LevelGainMapper turns a level code back into a gain.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UxlDevice extends ProbeBase {

    /**
     * Created once per device and passed to every connection from createConnection, so all
     * sessions of this object share one handler and one LevelGainMapper.
     */
    public ConfigHolder gainStage;
    /**
     * Shared by every preset that buildConfig returns, because each pipeline's mapper is set to
     * this same instance.
     */
    public ProbeCommandBuilder indexStage;
    public UxlDevice(String name) {
        // start is the index of the first space. The id is "UXL" plus the name from three
        // characters past the space, uppercased, and variant is the character right after the
        // space. For example, "Probe U-5x" gives start 5, id "UXL5X" and variant 'U'. With no
        // space, start is -1, so substring(2) and charAt(0) are used. A name shorter than start+3
        // throws StringIndexOutOfBoundsException at the substring call.
        int start = name.indexOf(" ");
        this.id = ("UXL" + name.substring(start+3)).toUpperCase();
        this.model = "UX-2L";
        this.variant = name.charAt(start+1);
        this.name = name;

        // Both stages must exist before buildProbes(): buildConfig installs indexStage as the
        // pipeline mapper, which would otherwise be null.
        indexStage = new ProbeCommandBuilder();
        indexStage.codec = new IndexMapper();
        gainStage = ConfigHolder.create();
        gainStage.gainCurve = new LevelGainMapper();
        // channels is set before buildTree(), which reads channels.get(0).
        channels = buildProbes();
        tree = buildTree();
    }

    /**
     * Each call builds probes and a tree again, so new preset and node objects are created every
     * time instead of reusing the tree field.
     */
    @Override
    public ModuleLookup getExtra() {
        //create probes
        buildProbes();

        // The registry is built from a fresh tree on each call.
        return DeviceRegistry.create(buildTree());
    }

    @Override
    public SettingGroup buildTree() {
        // Index 0 refers to the single probe in channels.
        List<Integer> cm1 = new ArrayList<>();
        cm1.add(0);
        ScanNode wifiAntennas = new ImageUnitSet(true, false, channels, cm1);
        ChannelSelector wa1 = new ChannelSelector();
        wifiAntennas.addChild(wa1);
        // Registers the first probe's settings under the TRANS_A key, which is the same transport
        // kind that buildProbes puts in the probe path.
        wa1.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        ScanNode mode = new Settings2.LiveOption(true, true, false);
        // The group holds the Wi-Fi module tagged with probeTag(name), the live option, the
        // antenna set and an SnProbeMessage node. A new group is returned on every call.
        SettingGroup pipe = SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(name))
                , mode, wifiAntennas, SnProbeMessage.create(true, false));
        return pipe;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Each connection gets its own node registry from a fresh tree. Its data handler is the
        // shared gainStage, and its state is this device.
        ImageController chls = new ImageController(transport);
        chls.setNodeTree(NodeRegistry.fromTree(buildTree()));
        chls.setDataHandler(gainStage);
        chls.setState(this);
        return chls;
    }

    @Override
    public Transport createTransport() {
        // Each call returns a new ProbeConnection2 whose target string is fixed in code, not
        // derived from the device name or id.
        ProbeConnection2 core = new ProbeConnection2("192.168.1.1");
        return core;
    }

    public List<ProbeChannel> buildProbes(){
        List<ProbeChannel> probes = new ArrayList<ProbeChannel>();
        // Joins the probe type, the id and the transport kind with dots. String concatenation
        // calls toString on the enums, so this matches the explicit toString form used in the
        // other devices. buildProbe then appends the preset mode.
        String wifiProbePath = ProbeBase.ProbeType.PROBE_WIFI + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        ProbeChannel wifiProbe = buildProbe(wifiProbePath);
        probes.add(wifiProbe);
        return probes;
    }

    public ProbePreset buildConfig(String path) {
        ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
        pc1.sampleRate = 100000;
        // angle is derived from the same 51.2f that is stored in txFrequency, so change both
        // together.
        pc1.angle = AngleMath.computeAngle(51.2f);
        pc1.enabled = true;
        pc1.txFrequency = 51.2f;
        pc1.width = 256;
        pc1.height = 512;
        // Rates are clockHz / ratios[i]: 40e6/2 = 20e6, 40e6/3 = 13333333, 40e6/4 = 10e6,
        // 40e6/6 = 6.6666665E6.
        pc1.gains[0] = 20000000;
        pc1.gains[1] = 13333333;
        pc1.gains[2] = 10000000;
        pc1.gains[3] = 6.6666665E6f;
        pc1.delays[0] = 502;
        pc1.delays[1] = 502;
        pc1.delays[2] = 502;
        pc1.delays[3] = 502;
        pc1.scales[0] = 20;
        pc1.scales[1] = 30;
        pc1.scales[2] = 40;
        pc1.scales[3] = 60; ;
        pc1.clockHz = 40000000;
        pc1.ratios[0] = 2;
        pc1.ratios[1] = 3;
        pc1.ratios[2] = 4;
        pc1.ratios[3] = 6;;
        TableBuilder buildTable = new TableBuilder(5);
        // The built table replaces the grayMap reference outright instead of being copied into the
        // existing array.
        pc1.grayMap = buildTable.build();
        ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
        pc2.startIndex = 1;
        // Two gain entries per depth index, so primaryTable[d][0] and primaryTable[d][1] are both
        // set.
        pc2.endIndex = 2;
        pc2.primaryTable[0][0] = 10;
        pc2.primaryTable[0][1] = 20;
        pc2.primaryTable[1][0] = 10;
        pc2.primaryTable[1][1] = 30;
        pc2.primaryTable[2][0] = 15;
        pc2.primaryTable[2][1] = 40;
        pc2.primaryTable[3][0] = 15;
        pc2.primaryTable[3][1] = 70;
        pc2.tableCount = 2;
        pc2.secondaryTable[0][0] = 10;
        pc2.secondaryTable[0][1] = 20;
        pc2.secondaryTable[1][0] = 10;
        pc2.secondaryTable[1][1] = 25;
        pc2.secondaryTable[2][0] = 15;
        pc2.secondaryTable[2][1] = 30;
        pc2.secondaryTable[3][0] = 15;
        pc2.secondaryTable[3][1] = 40;
        //adv
        pc2.harmonicLow = 6.5f;
        pc2.harmonicHigh = 8;
        pc2.variant = 3;
        pc2.variantValues[0] = 0;
        pc2.variantValues[1] = 7;
        pc2.variantValues[2] = -7;
        //end
        ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
        // Each count field in this block equals the number of entries filled after it: levels 4,
        // frequencies 4, offsets 5, thresholds 4, bands 4, angles 5, tones 3.
        pc3.minIndex = 1;
        pc3.levelCount = 4;
        pc3.levels[0] = 10;
        pc3.levels[1] = 20;
        pc3.levels[2] = 30;
        pc3.levels[3] = 50;
        pc3.spacing = 10;//pulse f
        pc3.minSpacing = 16;//pulse n
        // Integer division: 512 / 2 = 256.
        pc3.midHeight = pc1.height/2;//ch n
        pc3.maxSpacing = 16;//filter n
        //adv
        pc3.maxLimit = 64;//filter n bm
        pc3.sampleCount = 4;
        pc3.frequencies[0] = 1250;
        pc3.frequencies[1] = 2000;
        pc3.frequencies[2] = 3200;
        pc3.frequencies[3] = 4000;
        pc3.ratio = 5;//pulse v
        pc3.tapCount = 16;//filter n
        pc3.order = 5;
        pc3.offsets[0] = 0;
        pc3.offsets[1] = 7;
        pc3.offsets[2] = 12;
        pc3.offsets[3] = -7;
        pc3.offsets[4] = -12;
        //p trans
        pc3.enabledA = true;
        pc3.enabledB = true;
        pc3.sideCount = 4;
        pc3.thresholds[0] = 10;
        pc3.thresholds[1] = 20;
        pc3.thresholds[2] = 30;
        pc3.thresholds[3] = 50;
        pc3.bandCount = 4;
        pc3.bandFrequencies[0] = 1250;
        pc3.bandFrequencies[1] = 2000;
        pc3.bandFrequencies[2] = 3200;
        pc3.bandFrequencies[3] = 4000;
        pc3.bandDivider = 8;
        pc3.gainScale = 8;
        pc3.weightCount = 5;
        pc3.angles[0] = 0;
        pc3.angles[1] = 7;
        pc3.angles[2] = 12;
        pc3.angles[3] = -7;
        pc3.angles[4] = -12;
        pc3.phaseCount = 3;
        pc3.tones[0] = 0xFF;
        pc3.tones[1] = 0x80;
        pc3.tones[2] = 0x40;
        //d trans
        ProfileBuilder.BufferParams pc4 = new ProfileBuilder.BufferParams();
        pc4.a = 256;
        pc4.b =  256;
        pc4.c = 32;
        pc4.d =  256;
        pc4.e = 32;
        //end

        ProfileBuilder detailBuilder = new PageFactory();
        detailBuilder.core = pc1;
        detailBuilder.flagB = true;
        detailBuilder.shortSettings = pc2;
        detailBuilder.simpleMode = true;
        detailBuilder.longSettings = pc3;
        detailBuilder.fullMode = true;
        detailBuilder.extraSettings = pc4;
        detailBuilder.omitBase = true;
        // createPage reads the blocks and flags assigned above, so they must all be set before
        // this call.
        ProbePreset config = detailBuilder.createPage(path);
        // The parent is switched on only when the COMPOUND node and its parent both exist. The
        // cast throws ClassCastException if the parent is not a FlagArraySetting.
        ScanNode node = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }
        //data pipeline
        RawDataProcessor2 dataPipeline = new RawDataProcessor2();
        ModeTable mSource = new ModeTable();
        // Line counts come from pc4: 256 for B/BM, b for BC/BP, d for BD.
        mSource.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pc1.height, pc4.a, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pc1.height, pc4.a, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pc1.height, pc4.b, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pc1.height, pc4.b, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pc1.height, pc4.d, 32);
        dataPipeline.rawSource = mSource;
        CaptureOptions cap = new CaptureOptions();
        dataPipeline.byteTransformer = FilterAdapter.of(cap);
        dataPipeline.scanSettings = LensProcessor.of(cap);
        dataPipeline.pwFilter = new FrameSplitter();
        dataPipeline.mapper = indexStage;
        dataPipeline.biopsyEnhancer = new DelayScheduler(0);
        BeaconSet cd = new BeaconSet();
        float[] gn = new float[4];
        for(int i = 0; i < 4; i++) {
            // gn[i] = 1.54e6 * 0.5 / gains[i] = 770000 / gains[i]. For example, 770000 / 20000000
            // = 0.0385 and 770000 / 6666666.5 ≈ 0.1155. The .0f keeps 500/1000 at 0.5, because
            // integer division would make every gn zero.
            gn[i] = 1.54e6f*(500/1000.0f)/pc1.gains[i];
        }
        // width and a are both 256 here, so the default and B/BM chains are the same
        // size.
        FilterChain cdchain = new FilterChain(pc1.width, pc1.height, pc1.sampleRate
                , pc1.angle, 7, gn, 1);
        FilterChain cdchain1 = new FilterChain(pc4.a, pc1.height, pc1.sampleRate
                , pc1.angle, 7, gn, 1);
        cd.add(cdchain);
        // The same cdchain1 instance is stored under both MODE_B and MODE_BM, so those two modes
        // share one chain object.
        cd.put(cdchain1, ConfigNode.ImagingMode.MODE_B.toString());
        cd.put(cdchain1, ConfigNode.ImagingMode.MODE_BM.toString());
        dataPipeline.compoundProcessor = cd;
        config.pipeline = dataPipeline;
        return config;
    }

    public ProbeChannel buildProbe(String path){
        String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
        String paModePath = ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset config = buildConfig(probeModePath);
        SettingGroup probeModePipe = config.probeSettings;
        List<ProbePreset> probePresets = new ArrayList<>();
        probePresets.add(config);
        ScanNode probePreset = new Settings2.BuildInPaOption(true, false, probePresets, false);
        ItemGroup probePresetGroup = new ItemGroup();
        probePresetGroup.putStream(probeModePipe, ItemGroup.PresetKey.DEFAULT.toString());
        probePreset.addChild(probePresetGroup);
        SettingGroup paModePipe = SettingGroup.of(probePreset);
        ProbeChannel probe = new ProbeChannel(path, paModePipe, config);
        return probe;
    }

    /**
     * Installed as indexStage.codec. The four ±0.1 windows do not overlap, so at most one branch
     * can match. NaN fails every comparison and maps to 0.
     */
    public static class IndexMapper implements LevelMapper {

        @Override
        public int map(float gain, int position) {
            int lev = 0;
            // Returns the position of the gain in pc3.offsets {0, 7, 12, -7, -12}, within a 0.1
            // tolerance. Example: 6.95 gives 1 and -12.05 gives 4. Any other gain gives 0.
            // position is ignored.
            if (Math.abs(gain - 7) <= 0.1) lev = 1;
            else if (Math.abs(gain - 12) <= 0.1) lev = 2;
            else if (Math.abs(gain + 7) <= 0.1) lev = 3;
            else if (Math.abs(gain + 12) <= 0.1) lev = 4;
            return lev;
        }
    }

    public static class LevelGainMapper implements GainCurve {

        @Override
        public float gainAt(int i, int level) {
            float gain = 0;
            // Masking keeps only the low four bits, so high flag bits have no effect. At index 0,
            // 0x81 becomes 1 and yields 7, 0x12 becomes 2 and yields -7, and 0x83 becomes 3 and
            // yields 0.
            level = level & 0xF;
            // Only index 0 yields a nonzero gain: level 1 gives +7 and level 2 gives -7, matching
            // pc2.variantValues[1] and pc2.variantValues[2].
            if(i == 0) {
                if (level == 1) gain = 7;
                else if (level == 2) gain = -7;
            }

            return gain;
        }
    }
}
