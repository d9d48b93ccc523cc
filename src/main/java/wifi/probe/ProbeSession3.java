package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Probe with two transport channels: channel A holds a DEFAULT and a BUILD_IN_PA preset, channel B
 * a single compound preset.
 */
public class ProbeSession3 extends ProbeBase {

    public ProbeSession3(String name) {
        super();
        // The name needs a space followed by at least two characters. Variant is the character
        // after the space, and code is the text starting two past it. For "Probe A-7x", at is 5,
        // variant is 'A' and code is "UXH7X". Without a space, at is -1 and both are read from the
        // start of the name.
        int at = name.indexOf(" ");
        code=("UXH"+name.substring(at+3)).toUpperCase();
        model="UX-8H";
        variant=name.charAt(at+1);
        fullName=name;
        ProbeType type = ProbeType.PROBE_USB;
        // Paths take the form type.key.transport, and each preset path appends its mode to it.
        String pathA = type+"."+getKey()+"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String pathB = type+"."+getKey()+"."+ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel channelA = buildDefaultChain(pathA);
        ProbeChannel channelB = buildSimpleChain(pathB);
        // Order matters, because buildChain reads channel A at index 0 and channel B at index 1.
        channels=(new ArrayList<>());
        channels.add(channelA);
        channels.add(channelB);

        // This must run after channels is filled, since buildChain reads both entries.
        rootGroup = buildChain();
    }

    @Override
    public SettingGroup buildChain() {
        ScanNode root = new ModeStates.NotifyingCount(false, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        root.addChild(selector);
        // Each call builds a new root, selector and flags, but these groups are the same objects
        // held by channels, so every tree built here shares them.
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag autoOption = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModel = new WifiChannels.WifiModule(
                true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                ProbeBase.moduleNameOf(fullName)
        );
        return SettingGroup.of(wifiModel, autoOption, root);
    }

    @Override
    public BaseDevice createRenderer(Transport context) {
        ScanSession session = new ScanSession(context);
        // The session gets a fresh buildChain tree, not rootGroup, so only its top-level nodes are
        // separate; the channel groups are still shared.
        session.setNodeTree(NodeRegistry.fromTree(buildChain()));
        ConfigHolder config = ConfigFactory.create();
        config.gainCurve = new GainFunction();
        session.setDataHandler(config);
        session.probe = this;
        return session;
    }
    @Override
    public Transport createContext() {
        ProbeConnection context = new ProbeConnection();
        context.setTransport(new LinkDriver());
        return context;
    }

    public static class GainFunction implements GainCurve {

        @Override
        public float gainAt(int i, int code) {
            float gain = 0;
            // Only the low four bits of code count. For example, 0x13 keeps 3 and gives -7, and
            // 0x21 keeps 1 and gives +7. Any other value, or any i other than 1, gives 0. The ±7
            // matches the offsets set in buildCompoundProfile.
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
     * Channel A DEFAULT preset with 96 elements and 512 samples; its capture filter is inactive
     * and its threshold is disabled.
     */
    public ProbePreset buildProfileA(String compoundId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.radius = 60;
        general.angle= 0.78365284f;
        general.steer = false;
        general.elements= 96;
        general.samples=512;
        // Each rate equals clock / steps at the same index: 40e6/9 ≈ 4.444e6, 40e6/16 = 2.5e6,
        // 40e6/24 ≈ 1.667e6 and 40e6/31 ≈ 1.290e6. Changing a step or the clock means recomputing
        // its rate.
        general.rates[0]=4.4444445E06f;
        general.rates[1]=2500000/1;
        general.rates[2]=1.6666666E06f;
        general.rates[3]=1.2903226E06f;
        general.lengths[0]=512;
        general.lengths[1]=512;
        general.lengths[2]=512;
        general.lengths[3]=512;
        // Each range is about ten times its step, for example 9 → 90 and 16 → 160.
        general.ranges[0]=(90);
        general.ranges[1]=(160);
        general.ranges[2]=(240);
        general.ranges[3]=(305);
        general.clock=40000000;
        general.steps[0]=(9);
        general.steps[1]=(16);
        general.steps[2]=(24);
        general.steps[3]=(31);
        general.table = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 1;
        gain.primaryCount=1;
        gain.primaryLevels[0][0] = (40);
        gain.primaryLevels[1][0] = (60);
        gain.primaryLevels[2][0] = (80);
        gain.primaryLevels[3][0] = (100);
        gain.secondaryCount=1;
        gain.secondaryLevels[0][0] = (40);
        gain.secondaryLevels[1][0] = (60);
        gain.secondaryLevels[2][0] = (80);
        gain.secondaryLevels[3][0] = (100);
        gain.offsetCount=1;
        gain.offsets[0]= 0;
        gain.lowGain=3.2f;
        gain.highGain=4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.mode = 1;
        band.gainCount=4;
        band.gains[0]=(20);
        band.gains[1]=(60);
        band.gains[2]=(80);
        band.gains[3]=(100);
        band.gainStep=(20);
        band.lineCount=16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204 after truncation. The value follows
        // samples if that changes.
        band.range=(general.samples * 2 / 5);
        band.minLines=16;
        band.maxLines=48;
        band.freqCount=4;
        band.freqs[0]=(1200+50);
        band.freqs[1]=(1600);
        band.freqs[2]=(2500);
        band.freqs[3]=(3200);
        band.scale=(2.5f);
        band.packetSize=16;
        band.steerCount=1;
        band.steers[0] = (0);
        band.flowGainCount=4;
        band.flowGains[0]=(20);
        band.flowGains[1]=(40);
        band.flowGains[2]=(80);
        band.flowGains[3]=(100);
        band.flowFreqCount=4;
        band.flowFreqs[0]=(1200+50);
        band.flowFreqs[1]=(1600);
        band.flowFreqs[2]=(2000);
        band.flowFreqs[3]=(2500);
        band.flowPacket=8;
        band.flowScale=(2.5f);
        band.flowSteerCount=(1);
        band.flowSteers[0]=(0);
        band.colorCount=(3);
        band.colors[0]=(0xff);
        band.colors[1]=(0x80);
        band.colors[2]=(0x40);

        band.enabled=(true);
        band.steerEnabled=(false);

        // All three parameter blocks and their flags are assigned before createPage. The processor
        // is attached afterwards because it hangs off the returned page.
        PageFactory factory = new PageFactory();
        factory.general = general;
        factory.generalEnabled = true;
        factory.gain = gain;
        factory.gainEnabled = true;
        factory.band = band;
        factory.bandEnabled = true;
        ProbePreset page = factory.createPage(compoundId);

        ImageProcessor processor = new ImageRenderer();
        // The buffer size comes from general, so it follows samples and elements, giving 512 × 96
        // here.
        processor.buffer = SampleBuffer.allocate(general.samples, general.elements, 32);
        CaptureOptions config = new CaptureOptions();
        config.taps=2;
        config.stages=2;
        config.setThreshold(false, -1);
        config.active=false;
        processor.filter= FilterAdapter.of(config);
        processor.lens=LensProcessor.of(config);
        processor.splitter=new FrameSplitter();
        processor.source = (new ByteSource());
        processor.scheduler = new DelayScheduler(1);
        page.processor=processor;

        return page;
    }
    /**
     * Channel A BUILD_IN_PA preset with 128 elements and zero radius; its capture filter is active
     * with threshold 48.
     */
    public ProbePreset buildProfileB(String compoundId) {

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.radius = 0;
        // Math.toRadians(80) ≈ 1.396, whereas buildProfileA stores its angle directly in radians.
        general.angle= (float) Math.toRadians(80);
        general.steer = false;
        general.elements= 128;
        general.samples=512;
        // The same clock / steps rule applies: 40e6 divided by 9, 12, 16 and 20 gives these four
        // rates.
        general.rates[0]=4.4444445E06f;
        general.rates[1]=3.3333332E06f;
        general.rates[2]=2500000;
        general.rates[3]=2000000;
        general.lengths[0]=512;
        general.lengths[1]=512;
        general.lengths[2]=512;
        general.lengths[3]=512;
        general.ranges[0]=(90);
        general.ranges[1]=(120);
        general.ranges[2]=(160);
        general.ranges[3]=(200);
        general.clock=40000000;
        general.steps[0]=(9);
        general.steps[1]=(12);
        general.steps[2]=(16);
        general.steps[3]=(20);
        general.table = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 1;
        gain.primaryCount=1;
        gain.primaryLevels[0][0] = (50);
        gain.primaryLevels[1][0] = (50);
        gain.primaryLevels[2][0] = (80);
        gain.primaryLevels[3][0] = (80);
        gain.secondaryCount=1;
        gain.secondaryLevels[0][0] = (50);
        gain.secondaryLevels[1][0] = (50);
        gain.secondaryLevels[2][0] = (80);
        gain.secondaryLevels[3][0] = (80);
        gain.offsetCount=1;
        gain.offsets[0]= 0;
        gain.lowGain=3.6f;
        gain.highGain=4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.mode = 1;
        band.gainCount=4;
        band.gains[0]=(50);
        band.gains[1]=(50);
        band.gains[2]=(80);
        band.gains[3]=(80);
        band.gainStep=(20);
        band.lineCount=16;
        band.range=(general.samples * 2 / 5);
        band.minLines=16;
        band.maxLines=48;
        band.freqCount=4;
        band.freqs[0]=(2000);
        band.freqs[1]=(2500);
        band.freqs[2]=(4000);
        band.freqs[3]=(5000);
        band.scale=(2.5f);
        band.packetSize=16;
        band.steerCount=1;
        band.steers[0] = (0);
        band.flowGainCount=4;
        band.flowGains[0]=(50);
        band.flowGains[1]=(50);
        band.flowGains[2]=(80);
        band.flowGains[3]=(80);
        band.flowFreqCount=4;
        band.flowFreqs[0]=(2000);
        band.flowFreqs[1]=(2500);
        band.flowFreqs[2]=(3200);
        band.flowFreqs[3]=(4000);
        band.flowPacket=8;
        band.flowScale=(2.5f);
        band.flowSteerCount=(1);
        band.flowSteers[0]=(0);
        band.colorCount=(3);
        band.colors[0]=(0xff);
        band.colors[1]=(0x80);
        band.colors[2]=(0x40);

        band.enabled=(true);
        band.steerEnabled=(false);

        PageFactory factory = new PageFactory();
        factory.general = general;
        factory.generalEnabled = true;
        factory.gain = gain;
        factory.gainEnabled = true;
        factory.band = band;
        factory.bandEnabled = true;
        ProbePreset page = factory.createPage(compoundId);


        ImageProcessor processor = new ImageRenderer();
        processor.buffer = SampleBuffer.allocate(general.samples, general.elements, 32);
        CaptureOptions config = new CaptureOptions();
        config.taps=2;
        config.stages=3;
        config.order=1;
        config.setThreshold(true, 48);
        config.active=true;
        processor.filter= FilterAdapter.of(config);
        processor.lens=LensProcessor.of(config);
        processor.splitter=new FrameSplitter();
        processor.source = (new ByteSource());
        processor.scheduler = new DelayScheduler(0);
        page.processor=processor;

        return page;
    }
    /**
     * Channel B preset with 192 elements and steering on, using three gain offsets and five steer
     * angles.
     */
    public ProbePreset buildCompoundProfile(String compoundId) {

        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.radius = 100000;
        general.angle= AngleMath.computeAngle(31.68f);
        general.steer = (true);
        general.steerAngle=(31.68f);
        general.elements= 192;
        general.samples=512;
        // Here too rates equal clock / steps: 40e6/2 = 20e6, 40e6/4 = 10e6, 40e6/6 ≈ 6.667e6 and
        // 40e6/10 = 4e6.
        general.rates[0]=40000000/2;
        general.rates[1]=40000000/4;
        general.rates[2]=6.6666665E06f;
        general.rates[3]=40000000/10;
        general.lengths[0]=502;
        general.lengths[1]=502;
        general.lengths[2]=502;
        general.lengths[3]=502;
        general.ranges[0]=(20);
        general.ranges[1]=(40);
        general.ranges[2]=(60);
        general.ranges[3]=(100);
        // 1000000 * 40 = 40,000,000, the same clock as the other presets.
        general.clock=1000000*40;
        general.steps[0]=(2);
        general.steps[1]=(4);
        general.steps[2]=(6);
        general.steps[3]=(10);
        general.table = (new TableBuilder(5)).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 0;
        gain.primaryCount=1;
        gain.primaryLevels[0][0] = (6);
        gain.primaryLevels[1][0] = (10);
        gain.primaryLevels[2][0] = (20);
        gain.primaryLevels[3][0] = (30);
        gain.secondaryCount=2;
        gain.secondaryLevels[0][0] = (6);
        gain.secondaryLevels[1][0] = (10);
        gain.secondaryLevels[2][0] = (20);
        gain.secondaryLevels[3][0] = (30);
        gain.lowGain=7.5f;
        gain.highGain=10f;
        // The offsets 0, +7 and -7 line up with what GainFunction returns.
        gain.offsetCount=3;
        gain.offsets[0]=(0);
        gain.offsets[1]=(0+7);
        gain.offsets[2]=(0-7);

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.mode = 0;
        band.gainCount=4;
        band.gains[0]=(10);
        band.gains[1]=(15);
        band.gains[2]=(25);
        band.gains[3]=(35);
        band.gainStep=(10);
        band.lineCount=16;
        band.range=(general.samples / 2);
        band.minLines=16;
        band.maxLines=64;
        band.freqCount=4;
        band.freqs[0]=(1200+50);
        band.freqs[1]=(2000);
        band.freqs[2]=(3200);
        band.freqs[3]=(4000);
        band.scale=(5f);
        band.packetSize=16;
        // steerCount equals the five entries filled (0, ±7 and ±12), and steerEnabled is set true
        // below.
        band.steerCount=5;
        band.steers[0] = (0);
        band.steers[1] = (0+7);
        band.steers[2] = (0+12);
        band.steers[3] = (0-7);
        band.steers[4] = (0-12);
        band.flowGainCount=4;
        band.flowGains[0]=(10);
        band.flowGains[1]=(15);
        band.flowGains[2]=(25);
        band.flowGains[3]=(35);
        // flowFreqCount is 8, so indices 0 to 7 are all set.
        band.flowFreqCount=8;
        band.flowFreqs[0]=(1200+50);
        band.flowFreqs[1]=(2000);
        band.flowFreqs[2]=(3200);
        band.flowFreqs[3]=(4000);
        band.flowFreqs[4]=(2500);
        band.flowFreqs[5]=(4000);
        band.flowFreqs[6]=(6400);
        band.flowFreqs[7]=(8000);
        band.flowPacket=8;
        band.flowScale=(5f);
        band.flowSteerCount=(5);
        band.flowSteers[0]=(0);
        band.flowSteers[1]=(0+7);
        band.flowSteers[2]=(0+12);
        band.flowSteers[3]=(0-7);
        band.flowSteers[4]=(0-12);
        band.colorCount=(3);
        band.colors[0]=(0xff);
        band.colors[1]=(0x80);
        band.colors[2]=(0x40);

        band.enabled=(true);
        band.steerEnabled=(true);

        PageFactory factory = new PageFactory();
        factory.general = general;
        factory.generalEnabled = true;
        factory.gain = gain;
        factory.gainEnabled = true;
        factory.band = band;
        factory.bandEnabled = true;
        ProbePreset page = factory.createPage(compoundId);
        // This switches compound imaging on by default by activating the parent flag array. The
        // lookup can return null, hence the guard. The parent is cast, so any type other than
        // FlagArraySetting throws ClassCastException.
        ScanNode node = page.group.nodes.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node!=null && node.getParent()!=null) {
            ((SettingTypes.FlagArraySetting)node.getParent()).setActive(true);
        }

        ImageProcessor processor = new ImageRenderer();
        processor.buffer = SampleBuffer.allocate(general.samples, general.elements, 32);
        CaptureOptions config = new CaptureOptions();
        config.stages=2;
        processor.filter= FilterAdapter.of(config);
        processor.lens=LensProcessor.of(config);
        processor.splitter=new FrameSplitter();
        processor.source = (new ByteSource());
        processor.scheduler = new DelayScheduler(0);
        BeaconSet beacons = new BeaconSet();
        // There is one depth per rate index, with the loop fixed at 4. Each depth is 770000 /
        // rate: 770000 / 20e6 = 0.0385, up to 770000 / 4e6 = 0.1925. A zero rate would give
        // infinity.
        float[] depths = new float[4];
        for(int i=0;i<4;i++)
            depths[i]=(float)(770000.0/general.rates[i]);
        beacons.add(new FilterChain(general.elements, general.samples, general.radius, general.angle, 7f, depths, 1f));
        processor.beacons=beacons;
        page.processor=processor;

        return page;
    }


    /**
     * The preset list, the collector keys and the ProbeChannel arguments all keep DEFAULT first
     * and BUILD_IN_PA second.
     */
    public ProbeChannel buildDefaultChain(String basePath) {
        String path0 = basePath + "." + ProbePreset.Mode.DEFAULT.toString();
        String path1 = basePath + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset page0 = buildProfileA(path0);
        ProbePreset page1 = buildProfileB(path1);
        SettingGroup group0 = page0.group;
        SettingGroup group1 = page1.group;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(page0);
        presets.add(page1);
        ScanNode root = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup collector = new ItemGroup();
        collector.putStream(group0, ItemGroup.PresetKey.DEFAULT.toString());
        collector.putStream(group1, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        root.addChild(collector);
        SettingGroup sg = SettingGroup.of(root);
        return new ProbeChannel(basePath, sg, page0, page1);
    }

    public ProbeChannel buildSimpleChain(String basePath) {
        // String concatenation calls toString on the enum implicitly, so this path has the same
        // form as in buildDefaultChain.
        String path = basePath + "." + ProbePreset.Mode.DEFAULT;
        ProbePreset page = buildCompoundProfile(path);
        SettingGroup group = page.group;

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
