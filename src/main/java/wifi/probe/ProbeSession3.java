/*
 * Describes a USB probe whose constructor derives id, model and variant from the name, builds two
 * channels and then the settings tree. Channel A holds two presets, profile A as the default and
 * profile B as the built-in PA, and channel B holds one compound preset. Each preset is a page
 * from PageFactory with an ImageProcessor pipeline attached. buildTree places both channels'
 * settings groups under a channel selector, next to a Wi-Fi module node and an auto flag.
 * createConnection gives each session its own freshly built tree and GainFunction as its gain
 * curve.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ProbeSession3 extends ProbeBase {

    public ProbeSession3(String name) {
        super();
        // The name needs a space followed by at least two characters. Variant is the character
        // after the space, and id is the text starting two past it. For "Probe A-7x", at is 5,
        // variant is 'A' and id is "UXH7X". Without a space, at is -1 and both are read from the
        // start of the name.
        int at = name.indexOf(" ");
        id=("UXH"+name.substring(at+3)).toUpperCase();
        model="UX-8H";
        variant=name.charAt(at+1);
        this.name=name;
        ProbeType type = ProbeType.PROBE_USB;
        // Paths join the probe type, getId() and the transport kind with dots. The chain builders
        // append a mode name, so each preset gets its own compound id.
        String pathA = type+"."+getId()+"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String pathB = type+"."+getId()+"."+ProbeChannel.TransportKind.TRANS_B.toString();
        // Channel A gets the profile A and profile B presets, and channel B gets the single
        // compound preset.
        ProbeChannel channelA = buildDefaultChain(pathA);
        ProbeChannel channelB = buildSimpleChain(pathB);
        // Order matters, because buildTree reads channel A at index 0 and channel B at index 1.
        channels=(new ArrayList<>());
        channels.add(channelA);
        channels.add(channelB);

        // This must run after channels is filled, since buildTree reads both entries.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Each call creates new root, selector, flag and Wi-Fi nodes.
        ScanNode root = new ModeStates.NotifyingCount(false, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        root.addChild(selector);
        // Needs at least two channels, since fewer throws IndexOutOfBoundsException.
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag autoOption = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModel = new WifiChannels.WifiModule(
                true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                ProbeBase.probeTag(name)
        );
        return SettingGroup.of(wifiModel, autoOption, root);
    }

    @Override
    public BaseDevice createConnection(Transport context) {
        // The session gets its node registry, a config holder carrying a new GainFunction, and
        // this probe as its state.
        ScanSession session = new ScanSession(context);
        // The session gets a fresh buildTree tree, not the tree field, so only its top-level nodes are
        // separate; the channel groups are still shared.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder config = ConfigHolder.create();
        config.gainCurve = new GainFunction();
        session.setDataHandler(config);
        session.setState(this);
        return session;
    }
    @Override
    public Transport createTransport() {
        // Each call returns a new ProbeConnection carrying a new DeviceProfile.
        ProbeConnection context = new ProbeConnection();
        context.setTransport(new DeviceProfile());
        return context;
    }

    /**
     * Set as the gain curve of each connection's config by createConnection.
     */
    public static class GainFunction implements GainCurve {

        @Override
        public float gainAt(int i, int code) {
            float gain = 0;
            // Only the low four bits of code count. For example, 0x13 keeps 3 and gives -7, and
            // 0x21 keeps 1 and gives +7. Any other value, or any i other than 1, gives 0. The ±7
            // matches the variantValues set in buildCompoundProfile.
            int code_short = code&0xf;
            if(i==1) {
                if(code_short==1) {
                    gain = +7;
                } else if(code_short==3) {
                    gain = -7;
                }
            }
            return gain;
        }
    }

    /**
     * Builds the default preset of channel A: 96 lines of 512 samples, followed by general, gain
     * and band settings, a page from PageFactory, and a 2 × 2 capture pipeline.
     */
    public ProbePreset buildProfileA(String compoundId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60;
        general.angle= 0.78365284f;
        general.enabled = false;
        general.width= 96;
        general.height=512;
        // Each rate equals clockHz / ratios at the same index: 40e6/9 ≈ 4.444e6, 40e6/16 = 2.5e6,
        // 40e6/24 ≈ 1.667e6 and 40e6/31 ≈ 1.290e6. Changing a step or the clock means recomputing
        // its rate.
        general.gains[0]=4.4444445E06f;
        general.gains[1]=2500000/1;
        general.gains[2]=1.6666666E06f;
        general.gains[3]=1.2903226E06f;
        general.delays[0]=512;
        general.delays[1]=512;
        general.delays[2]=512;
        general.delays[3]=512;
        general.scales[0]=(90);
        general.scales[1]=(160);
        general.scales[2]=(240);
        general.scales[3]=(305);
        general.clockHz=40000000;
        general.ratios[0]=(9);
        general.ratios[1]=(16);
        general.ratios[2]=(24);
        general.ratios[3]=(31);
        // All three profiles build their gray map with the same TableBuilder(5) call.
        general.grayMap = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // Profiles A and B use index 1 to 1, while the compound profile starts at 0.
        gain.startIndex = 1;
        gain.endIndex=1;
        gain.primaryTable[0][0] = (40);
        gain.primaryTable[1][0] = (60);
        gain.primaryTable[2][0] = (80);
        gain.primaryTable[3][0] = (100);
        gain.tableCount=1;
        // The secondary table repeats the primary values, so changing one without the other makes
        // them differ.
        gain.secondaryTable[0][0] = (40);
        gain.secondaryTable[1][0] = (60);
        gain.secondaryTable[2][0] = (80);
        gain.secondaryTable[3][0] = (100);
        // variant equals the number of variantValues entries filled: one here, three in the
        // compound profile.
        gain.variant=1;
        gain.variantValues[0]= 0;
        gain.harmonicLow=3.2f;
        gain.harmonicHigh=4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        // Each count field in this block equals the entries filled in the array after it: 4
        // levels, 4 frequencies, 1 offset, 4 thresholds, 4 band frequencies, 1 angle and 3 tones.
        band.levelCount=4;
        band.levels[0]=(20);
        band.levels[1]=(60);
        band.levels[2]=(80);
        band.levels[3]=(100);
        band.spacing=(20);
        band.minSpacing=16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204 after truncation. The value follows
        // height if that changes.
        band.midHeight=(general.height * 2 / 5);
        band.maxSpacing=16;
        band.maxLimit=48;
        band.sampleCount=4;
        // 1200 + 50 is 1250, the same first value as bandFrequencies[0].
        band.frequencies[0]=(1200+50);
        band.frequencies[1]=(1600);
        band.frequencies[2]=(2500);
        band.frequencies[3]=(3200);
        band.ratio=(2.5f);
        band.tapCount=16;
        band.order=1;
        band.offsets[0] = (0);
        band.sideCount=4;
        band.thresholds[0]=(20);
        band.thresholds[1]=(40);
        band.thresholds[2]=(80);
        band.thresholds[3]=(100);
        band.bandCount=4;
        band.bandFrequencies[0]=(1200+50);
        band.bandFrequencies[1]=(1600);
        band.bandFrequencies[2]=(2000);
        band.bandFrequencies[3]=(2500);
        band.bandDivider=8;
        band.gainScale=(2.5f);
        band.weightCount=(1);
        band.angles[0]=(0);
        band.phaseCount=(3);
        band.tones[0]=(0xff);
        band.tones[1]=(0x80);
        band.tones[2]=(0x40);

        band.enabledA=(true);
        band.enabledB=(false);

        PageFactory factory = new PageFactory();
        factory.core = general;
        factory.flagB = true;
        factory.shortSettings = gain;
        factory.simpleMode = true;
        factory.longSettings = band;
        factory.fullMode = true;
        // createPage receives the compound id, so each page carries the path passed in.
        ProbePreset page = factory.createPage(compoundId);

        ImageProcessor processor = new ImageRenderer();
        // The buffer size comes from general, so it follows height and width, giving 512 × 96
        // here.
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions config = new CaptureOptions();
        config.rows=2;
        config.cols=2;
        // enabled is assigned after configure, so its value here is the final one whatever
        // configure sets. Profile B passes (true, 48) and ends with enabled true.
        config.configure(false, -1);
        config.enabled=false;
        processor.sink= FilterAdapter.of(config);
        processor.camera=LensProcessor.of(config);
        processor.output=new FrameSplitter();
        processor.filter = (new ByteSource());
        // Profile A uses DelayScheduler(1), and profiles B and the compound profile use 0.
        processor.scanConverter = new DelayScheduler(1);
        page.pipeline=processor;

        return page;
    }
    /**
     * Builds channel A's built-in PA preset. It differs from profile A in using 128 lines, an 80°
     * angle, 12 and 20 as two ratios, 50/50/80/80 gain tables, higher band frequencies and a 2 × 3
     * enabled capture in mode 1.
     */
    public ProbePreset buildProfileB(String compoundId) {

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 0;
        // Math.toRadians(80) is about 1.396 radians.
        general.angle= (float) Math.toRadians(80);
        general.enabled = false;
        general.width= 128;
        general.height=512;
        // The same clockHz / ratios rule applies: 40e6 divided by 9, 12, 16 and 20 gives these four
        // rates.
        general.gains[0]=4.4444445E06f;
        general.gains[1]=3.3333332E06f;
        general.gains[2]=2500000;
        general.gains[3]=2000000;
        general.delays[0]=512;
        general.delays[1]=512;
        general.delays[2]=512;
        general.delays[3]=512;
        general.scales[0]=(90);
        general.scales[1]=(120);
        general.scales[2]=(160);
        general.scales[3]=(200);
        general.clockHz=40000000;
        general.ratios[0]=(9);
        general.ratios[1]=(12);
        general.ratios[2]=(16);
        general.ratios[3]=(20);
        general.grayMap = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex=1;
        gain.primaryTable[0][0] = (50);
        gain.primaryTable[1][0] = (50);
        gain.primaryTable[2][0] = (80);
        gain.primaryTable[3][0] = (80);
        gain.tableCount=1;
        gain.secondaryTable[0][0] = (50);
        gain.secondaryTable[1][0] = (50);
        gain.secondaryTable[2][0] = (80);
        gain.secondaryTable[3][0] = (80);
        gain.variant=1;
        gain.variantValues[0]= 0;
        gain.harmonicLow=3.6f;
        gain.harmonicHigh=4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount=4;
        band.levels[0]=(50);
        band.levels[1]=(50);
        band.levels[2]=(80);
        band.levels[3]=(80);
        band.spacing=(20);
        band.minSpacing=16;
        // As in profile A, 512 * 2 / 5 truncates to 204.
        band.midHeight=(general.height * 2 / 5);
        band.maxSpacing=16;
        band.maxLimit=48;
        band.sampleCount=4;
        band.frequencies[0]=(2000);
        band.frequencies[1]=(2500);
        band.frequencies[2]=(4000);
        band.frequencies[3]=(5000);
        band.ratio=(2.5f);
        band.tapCount=16;
        band.order=1;
        band.offsets[0] = (0);
        band.sideCount=4;
        band.thresholds[0]=(50);
        band.thresholds[1]=(50);
        band.thresholds[2]=(80);
        band.thresholds[3]=(80);
        band.bandCount=4;
        band.bandFrequencies[0]=(2000);
        band.bandFrequencies[1]=(2500);
        band.bandFrequencies[2]=(3200);
        band.bandFrequencies[3]=(4000);
        band.bandDivider=8;
        band.gainScale=(2.5f);
        band.weightCount=(1);
        band.angles[0]=(0);
        band.phaseCount=(3);
        band.tones[0]=(0xff);
        band.tones[1]=(0x80);
        band.tones[2]=(0x40);

        band.enabledA=(true);
        band.enabledB=(false);

        PageFactory factory = new PageFactory();
        factory.core = general;
        factory.flagB = true;
        factory.shortSettings = gain;
        factory.simpleMode = true;
        factory.longSettings = band;
        factory.fullMode = true;
        ProbePreset page = factory.createPage(compoundId);


        ImageProcessor processor = new ImageRenderer();
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions config = new CaptureOptions();
        config.rows=2;
        config.cols=3;
        config.mode=1;
        config.configure(true, 48);
        config.enabled=true;
        processor.sink= FilterAdapter.of(config);
        processor.camera=LensProcessor.of(config);
        processor.output=new FrameSplitter();
        processor.filter = (new ByteSource());
        processor.scanConverter = new DelayScheduler(0);
        page.pipeline=processor;

        return page;
    }
    /**
     * Builds channel B's only preset: 192 lines of 512 samples with compound imaging turned on. It
     * has five offsets and angles, eight band frequencies and a FilterChain compounder in its
     * pipeline.
     */
    public ProbePreset buildCompoundProfile(String compoundId) {

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000;
        // The angle is computed from the same 31.68 that is stored as txFrequency, so the two
        // change together.
        general.angle= AngleMath.computeAngle(31.68f);
        general.enabled = (true);
        general.txFrequency=(31.68f);
        general.width= 192;
        general.height=512;
        // Here too rates equal clockHz / ratios: 40e6/2 = 20e6, 40e6/4 = 10e6, 40e6/6 ≈ 6.667e6 and
        // 40e6/10 = 4e6.
        general.gains[0]=40000000/2;
        general.gains[1]=40000000/4;
        general.gains[2]=6.6666665E06f;
        general.gains[3]=40000000/10;
        // Delays are 502 here, against 512 in profiles A and B.
        general.delays[0]=502;
        general.delays[1]=502;
        general.delays[2]=502;
        general.delays[3]=502;
        general.scales[0]=(20);
        general.scales[1]=(40);
        general.scales[2]=(60);
        general.scales[3]=(100);
        general.clockHz=1000000*40;
        general.ratios[0]=(2);
        general.ratios[1]=(4);
        general.ratios[2]=(6);
        general.ratios[3]=(10);
        general.grayMap = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex=1;
        gain.primaryTable[0][0] = (6);
        gain.primaryTable[1][0] = (10);
        gain.primaryTable[2][0] = (20);
        gain.primaryTable[3][0] = (30);
        // Two tables are declared, but only column 0 is filled in each, as in the other profiles.
        gain.tableCount=2;
        gain.secondaryTable[0][0] = (6);
        gain.secondaryTable[1][0] = (10);
        gain.secondaryTable[2][0] = (20);
        gain.secondaryTable[3][0] = (30);
        gain.harmonicLow=7.5f;
        gain.harmonicHigh=10f;
        // The variantValues 0, +7 and -7 line up with what GainFunction returns.
        gain.variant=3;
        gain.variantValues[0]=(0);
        gain.variantValues[1]=(0+7);
        gain.variantValues[2]=(0-7);

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount=4;
        band.levels[0]=(10);
        band.levels[1]=(15);
        band.levels[2]=(25);
        band.levels[3]=(35);
        band.spacing=(10);
        band.minSpacing=16;
        // 512 / 2 gives 256, where the other profiles use 2 / 5 of the height.
        band.midHeight=(general.height / 2);
        band.maxSpacing=16;
        band.maxLimit=64;
        band.sampleCount=4;
        band.frequencies[0]=(1200+50);
        band.frequencies[1]=(2000);
        band.frequencies[2]=(3200);
        band.frequencies[3]=(4000);
        band.ratio=(5f);
        band.tapCount=16;
        // order equals the five entries filled (0, ±7 and ±12), and enabledB is set true
        // below.
        band.order=5;
        band.offsets[0] = (0);
        band.offsets[1] = (0+7);
        band.offsets[2] = (0+12);
        band.offsets[3] = (0-7);
        band.offsets[4] = (0-12);
        band.sideCount=4;
        band.thresholds[0]=(10);
        band.thresholds[1]=(15);
        band.thresholds[2]=(25);
        band.thresholds[3]=(35);
        // bandCount is 8, so indices 0 to 7 are all set.
        band.bandCount=8;
        band.bandFrequencies[0]=(1200+50);
        band.bandFrequencies[1]=(2000);
        band.bandFrequencies[2]=(3200);
        band.bandFrequencies[3]=(4000);
        band.bandFrequencies[4]=(2500);
        band.bandFrequencies[5]=(4000);
        band.bandFrequencies[6]=(6400);
        band.bandFrequencies[7]=(8000);
        band.bandDivider=8;
        band.gainScale=(5f);
        band.weightCount=(5);
        band.angles[0]=(0);
        band.angles[1]=(0+7);
        band.angles[2]=(0+12);
        band.angles[3]=(0-7);
        band.angles[4]=(0-12);
        band.phaseCount=(3);
        band.tones[0]=(0xff);
        band.tones[1]=(0x80);
        band.tones[2]=(0x40);

        band.enabledA=(true);
        band.enabledB=(true);

        PageFactory factory = new PageFactory();
        factory.core = general;
        factory.flagB = true;
        factory.shortSettings = gain;
        factory.simpleMode = true;
        factory.longSettings = band;
        factory.fullMode = true;
        ProbePreset page = factory.createPage(compoundId);
        // Looks up the compound node in the page's settings. If it exists and has a parent, that
        // parent is switched on, and otherwise nothing is activated.
        ScanNode node = page.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node!=null && node.getParent()!=null) {
            ((SettingTypes.FlagArraySetting)node.getParent()).setActive(true);
        }

        ImageProcessor processor = new ImageRenderer();
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions config = new CaptureOptions();
        config.cols=2;
        // Only cols is set on these options, so every other field keeps the value CaptureOptions
        // starts with.
        processor.sink= FilterAdapter.of(config);
        processor.camera=LensProcessor.of(config);
        processor.output=new FrameSplitter();
        processor.filter = (new ByteSource());
        processor.scanConverter = new DelayScheduler(0);
        BeaconSet beacons = new BeaconSet();
        // Each depth is 770000 over the rate at that index: 770000 / 20e6 = 0.0385, then 0.077,
        // about 0.1155 and 0.1925. These must be computed after gains is filled.
        float[] depths = new float[4];
        for(int i=0;i<4;i++)
            depths[i]=(float)(770000.0/general.gains[i]);
        // The chain takes width 192, height 512, sampleRate 100000 and angle from general, so it
        // tracks changes there.
        beacons.add(new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7f, depths, 1f));
        // Of the three profiles, only this one sets a compounder.
        processor.compounder=beacons;
        page.pipeline=processor;

        return page;
    }


    /**
     * Wraps profiles A and B as one channel under the DEFAULT and BUILD_IN_PA modes, keeping the
     * preset list in that order.
     */
    public ProbeChannel buildDefaultChain(String basePath) {
        String path0 = basePath + "." + ProbePreset.Mode.DEFAULT.toString();
        String path1 = basePath + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset page0 = buildProfileA(path0);
        ProbePreset page1 = buildProfileB(path1);
        SettingGroup group0 = page0.probeSettings;
        SettingGroup group1 = page1.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(page0);
        presets.add(page1);
        // The first flag is true here and false in buildSimpleChain.
        ScanNode root = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup collector = new ItemGroup();
        // The keys tie each page's settings group to its preset kind.
        collector.putStream(group0, ItemGroup.PresetKey.DEFAULT.toString());
        collector.putStream(group1, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        root.addChild(collector);
        SettingGroup sg = SettingGroup.of(root);
        // The channel keeps its path, the wrapping group and both pages.
        return new ProbeChannel(basePath, sg, page0, page1);
    }

    /**
     * Wraps the compound profile as a one-preset channel under the DEFAULT mode.
     */
    public ProbeChannel buildSimpleChain(String basePath) {
        // String concatenation calls toString on DEFAULT, so the path matches the form used in
        // buildDefaultChain.
        String path = basePath + "." + ProbePreset.Mode.DEFAULT;
        ProbePreset page = buildCompoundProfile(path);
        SettingGroup group = page.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(page);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup collector = new ItemGroup();
        collector.putStream(group, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(collector);
        SettingGroup sg = SettingGroup.of(root);
        return new ProbeChannel(basePath, sg, page);
    }

}
