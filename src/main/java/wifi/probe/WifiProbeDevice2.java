package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.timing.DelayScheduler;

/**
 * Device with two transport links, A and B. The constructor must fill links before createPipeline
 * runs, because createPipeline reads links.get(0) and links.get(1).
 */
public class WifiProbeDevice2 extends ProbeBase {

    @Override
    public SettingGroup createPipeline() {
        // Indices 0 and 1 select the two entries of links, the same ones bound to TRANS_A and
        // TRANS_B below.
        List<Integer> ds = new ArrayList<>();
        ds.add(0);ds.add(1);
        ScanNode scanOpt1 = new ImageUnitSet(true,true, links, ds);
        ChannelSelector chl = new ChannelSelector(); // channel selector
        scanOpt1.addChild(chl);
        SettingGroup c1 = this.links.get(0).settings;
        SettingGroup c2 = this.links.get(1).settings;
        // c1 comes from links.get(0), so TRANS_A binds to the channel from openLinkA. Reordering
        // links in the constructor would swap these bindings.
        chl.putStream( c1, ChannelSelector.ChannelType.TRANS_A.toString());
        chl.putStream( c2, ChannelSelector.ChannelType.TRANS_B.toString());

        ModeStates.NotifyingFlag illustrateOptions = new ModeStates.NotifyingFlag(true,true,false);
        // This reads rawName, so the constructor sets rawName before calling this method.
        return  SettingGroup.of( new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), square(rawName)),  illustrateOptions, scanOpt1,
                 DisplayOptions.create(true, false)
        );
    }
    @Override
    public ProbeRunner createRunner(Transport link) {
        ImageUnitSession imagePump = new ImageUnitSession(link);
        imagePump.attachConfig(NodeRegistry.fromTree(createPipeline()));
        ConfigHolder cfg6 = new ConfigHolderImpl();
        cfg6.gainCurve = new FixedGainCurve();
        imagePump.setController(cfg6);
        imagePump.probe = this;
        return imagePump;
    }
    @Override
    public Transport createSettings() {
        ProbeSession settins = new ProbeSession();
        settins.attachSocket(new SocketHandler());

        return settins;
    }

    /**
     * Builds the link A preset from the general, gain, band and buffer pages, named by aptId. It
     * then attaches a raw-data processor with per-mode buffers and filter chains.
     */
    public ProbePreset buildWifiPipeline(String aptId)
    {
        ProfileBuilder.GeneralSettings paramData = new ProfileBuilder.GeneralSettings();
        int mIndex=0;
        paramData.span= 100000f;
        // angleInput repeats the 64 passed to computeAngle, so change both together.
        paramData.angle = AngleUtils.computeAngle(64);
        paramData.angleEnabled=true;
        paramData.angleInput=64;
        paramData.lineCount = 128;
        paramData.sampleCount =512;
        // Four frequencies from a 10 MHz base: 10 MHz, about 6.67 MHz, 5 MHz and 4 MHz.
        // colorRatios below uses the same indices 0 to 3.
        paramData.frequencies[mIndex]=10000000f; paramData.frequencies[mIndex+1] = 10000000f*2/3; paramData.frequencies[mIndex+2] = 10000000f/2; paramData.frequencies[mIndex+3]=10000000f/5*2;
        paramData.pointCounts[0] = 502; paramData.pointCounts[1] = 502; paramData.pointCounts[2] = 502; paramData.pointCounts[3] = 502;
        paramData.levels[0] = 40; paramData.levels[1] = 60; paramData.levels[2]=80; paramData.levels[3] = 100;
        paramData.baseClock = 40000000;
        // Over the 40 MHz base clock these give 40/4 = 10, 40/6 ≈ 6.67, 40/8 = 5 and 40/10 = 4
        // MHz, the same four values as frequencies.
        paramData.clockDividers[0] = 4; paramData.clockDividers[1] = 6; paramData.clockDividers[2] = 8;paramData.clockDividers[3] = 10;
        paramData.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.mode=1; gainParams.firstColumns = 2;
        gainParams.firstTable[0][0]=10; gainParams.firstTable[0][1] = 20;
        gainParams.firstTable[1][0]=10; gainParams.firstTable[1][1] = 30;
        gainParams.firstTable[2][0]=15; gainParams.firstTable[2][1] = 40;
        gainParams.firstTable[3][0]=15; gainParams.firstTable[3][1] = 70;
        gainParams.secondColumns = 2;
        gainParams.secondTable[0][0] = 10; gainParams.secondTable[0][2] = 20;
        gainParams.secondTable[1][0] = 10; gainParams.secondTable[1][1] = 25;
        gainParams.secondTable[2][0] = 15; gainParams.secondTable[2][1] = 30;
        gainParams.secondTable[3][0] = 15; gainParams.secondTable[3][1] = 40;
        gainParams.offsetCount = 3;
        gainParams.offsets[0] = 0; gainParams.offsets[1] = 7; gainParams.offsets[2] = -7;
        gainParams.firstFactor = 6.5f; gainParams.secondFactor = 8f;

        ProfileBuilder.BandParams freqParams = new ProfileBuilder.BandParams();
        freqParams.mode  =1; freqParams.bandCount = 4;
        freqParams.bandLimits[0] = 10; freqParams.bandLimits[1] = 20; freqParams.bandLimits[2]  = 30;  freqParams.bandLimits[3]  = 50;
        freqParams.step = 10;
        // This sampleCount is derived: 512 / 2 = 256. Changing paramData.sampleCount changes it
        // too.
        freqParams.width = 16; freqParams.sampleCount = paramData.sampleCount/2; freqParams.depth = 16; freqParams.height = 64;
        freqParams.rateCount=4; freqParams.rates[0] = 1250;  freqParams.rates[1] = 1600;
        // 1600*2 = 3200 and 1600*5/2 = 4000; the integer division is exact here.
        freqParams.rates[2] = 1600*2;   freqParams.rates[3] = 1600*5/2;
        freqParams.firstScale = 5;
        freqParams.secondWidth = 16; freqParams.offsetCount = 3; freqParams.offsets[0] = 0;  freqParams.offsets[1] = 7;
        freqParams.offsets[2] = -7;
        freqParams.secondBandCount=4; freqParams.secondBandLimits[0] = 10; freqParams.secondBandLimits[1] = 20; freqParams.secondBandLimits[2]  = 30;  freqParams.secondBandLimits[3]  = 50;
        freqParams.secondRateCount = 4; freqParams.secondRates[0] = 1250;  freqParams.secondRates[1] = 1600;
        freqParams.secondRates[2] = 1600*2;   freqParams.secondRates[3] = 1600*5/2;
        freqParams.secondStep = 8; freqParams.secondScale = 5;
        freqParams.secondOffsetCount = 3; freqParams.secondOffsets[0] = 0;  freqParams.secondOffsets[1] = 7;
        freqParams.secondOffsets[2] = -7;
        freqParams.levelCount = 3; freqParams.levels[0]= 255;  freqParams.levels[1] = 128;
        freqParams.levels[2] = 64;
        freqParams.firstEnabled=true; freqParams.secondEnabled = true;

        ProfileBuilder.BufferParams buffParams = new ProfileBuilder.BufferParams();
        buffParams.lineCount = 256; buffParams.columns = 128;
        buffParams.rows =32; buffParams.secondColumns = 128; buffParams.secondRows = 32;

        PageFactory fab1 = new PageFactory();
        fab1.general = paramData; fab1.generalEnabled = true;
        fab1.gain = gainParams; fab1.gainEnabled = true;
        fab1.band = freqParams; fab1.bandEnabled = true;
        fab1.buffer = buffParams; fab1.bufferEnabled = true;
        ProbePreset presetData =fab1.createPage(aptId);
        // This is skipped when there is no COMPOUND node or the node has no parent. Otherwise the
        // parent must be a FlagArraySetting, or the cast throws ClassCastException.
        ScanNode s4 = presetData.settings.nodes.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(s4!=null && s4.getParent()!=null)   ((SettingTypes.FlagArraySetting)s4.getParent()).setActive(true);
        ImageProcessor imgUnit = new RawDataProcessor();
        SampleBuffer rollDisplay = new SampleBuffer(); // the buffers for the incoming signal processing flow
        // B and BM get 256 for the third argument, the same as buffParams.lineCount. The other
        // three modes use paramData.lineCount (128) with 32 as the last argument.
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_B.toString(), paramData.sampleCount, 256, 0);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BM.toString(), paramData.sampleCount, 256, 0);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BC.toString(), paramData.sampleCount, paramData.lineCount, 32);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BP.toString(), paramData.sampleCount, paramData.lineCount, 32);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BD.toString(), paramData.sampleCount, paramData.lineCount, 32);

        imgUnit.sampleBuffer = rollDisplay;
        CaptureOptions scot = new CaptureOptions();
        imgUnit.filter = FilterAdapter.of(scot);
        imgUnit.lens = LensProcessor.of(scot);
        imgUnit.splitter = new FrameSplitter();
        imgUnit.frameBuilder = new FrameBuilder();
        imgUnit.scheduler = new DelayScheduler(0);
        BeaconSet beaconSet = new BeaconSet();
        // Each ratio is 770000 / frequency, e.g. 770000 / 10e6 = 0.077 and 770000 / 5e6 = 0.154.
        // The array length of 4 matches the four frequencies set above.
        float[] colorRatios = new float[4]; {
            for (int j = 0; j < colorRatios.length; j++)
                colorRatios[j] = (float) (770000. / paramData.frequencies[j]);
        }
        // The default chain uses paramData.lineCount (128). filters2 uses buffParams.lineCount
        // (256) and is set only for B and BM, matching their 256 buffers.
        FilterChain filters = new FilterChain(paramData.lineCount,paramData.sampleCount,paramData.span, paramData.angle,  7f,colorRatios, 1);
        FilterChain filters2 = new FilterChain(buffParams.lineCount,paramData.sampleCount,paramData.span, paramData.angle,   7f,colorRatios, 1);
        beaconSet.setDefault(filters);

        beaconSet.setForMode(filters2,ConfigNode.ImagingMode.MODE_B.toString());
        beaconSet.setForMode(filters2,ConfigNode.ImagingMode.MODE_BM.toString());
        imgUnit.beacons = beaconSet;
        presetData.processor = imgUnit;



        return  presetData;

    }
    /**
     * Link B preset with the same page layout as link A. It differs in a fixed angle with
     * angleEnabled false, band mode 0, a single offset, and no beacon set on the processor.
     */
    public ProbePreset buildFastPipeline(String aptId) {

        ProfileBuilder.GeneralSettings paramData = new ProfileBuilder.GeneralSettings();
        int mIndex = 0;
        paramData.span = 10;

        paramData.angle = 2.6354473f;
        paramData.angleEnabled = false;
        paramData.lineCount = 128;
        paramData.sampleCount = 512;
        paramData.frequencies[mIndex] = 10000000f;
        paramData.frequencies[mIndex + 1] = 10000000f * 2 / 3;
        paramData.frequencies[mIndex + 2] = 10000000f / 2;
        paramData.frequencies[mIndex + 3] = 10000000f / 5 * 2;
        paramData.pointCounts[0] = 512;
        paramData.pointCounts[1] = 512;
        paramData.pointCounts[2] = 512;
        paramData.pointCounts[3] = 512;
        paramData.levels[0] = 40;
        paramData.levels[1] = 60;
        paramData.levels[2] = 80;
        paramData.levels[3] = 100;
        paramData.baseClock = 40000000;
        paramData.clockDividers[0] = 4;
        paramData.clockDividers[1] = 6;
        paramData.clockDividers[2] = 8;
        paramData.clockDividers[3] = 10;
        paramData.table = new TableBuilder(4).build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.mode = 1;
        gainParams.firstColumns = 2;
        gainParams.firstTable[0][0] = 6;
        gainParams.firstTable[0][1] = 15;
        gainParams.firstTable[1][0] = 12;
        gainParams.firstTable[1][1] = 25;
        gainParams.firstTable[2][0] = 15;
        gainParams.firstTable[2][1] = 30;
        gainParams.firstTable[3][0] = 20;
        gainParams.firstTable[3][1] = 50;
        gainParams.secondColumns = 2;
        gainParams.secondTable[0][0] = 6;
        gainParams.secondTable[0][1] = 15;
        gainParams.secondTable[1][0] = 12;
        gainParams.secondTable[1][1] = 25;
        gainParams.secondTable[2][0] = 15;
        gainParams.secondTable[2][1] = 30;
        gainParams.secondTable[3][0] = 20;
        gainParams.secondTable[3][1] = 50;
        gainParams.offsetCount = 1;
        gainParams.offsets[0] = 0;
        gainParams.firstFactor = 6.5f;
        gainParams.secondFactor = 8f;

        ProfileBuilder.BandParams freqParams = new ProfileBuilder.BandParams();
        freqParams.mode = 0;
        freqParams.bandCount = 4;
        freqParams.bandLimits[0] = 12;
        freqParams.bandLimits[1] = 20;
        freqParams.bandLimits[2] = 30;
        freqParams.bandLimits[3] = 50;
        freqParams.step = 10;
        freqParams.width = 16;
        // Integer division: 512 / 3 = 170.
        freqParams.sampleCount = paramData.sampleCount / 3;
        freqParams.depth = 16;
        freqParams.height = 64;
        freqParams.rateCount = 4;
        freqParams.rates[0] = 1250;
        freqParams.rates[1] = 2000;
        freqParams.rates[2] = 1600 * 2;
        freqParams.rates[3] = 1600 * 5 / 2;
        freqParams.firstScale = 8;
        freqParams.secondWidth = 16;
        freqParams.offsetCount = 1;
        freqParams.offsets[0] = 0;
        freqParams.secondBandCount = 4;
        freqParams.secondBandLimits[0] = 12;
        freqParams.secondBandLimits[1] = 20;
        freqParams.secondBandLimits[2] = 30;
        freqParams.secondBandLimits[3] = 50;
        freqParams.secondRateCount = 4;
        freqParams.secondRates[0] = 1250;
        freqParams.secondRates[1] = 2000;
        freqParams.secondRates[2] = 1600 * 2;
        freqParams.secondRates[3] = 1600 * 5 / 2;
        freqParams.secondStep = 8;
        freqParams.secondScale = 8;
        freqParams.secondOffsetCount = 1;
        freqParams.secondOffsets[0] = 0;
        freqParams.levelCount = 3;
        freqParams.levels[0] = 255;
        freqParams.levels[1] = 128;
        freqParams.levels[2] = 64;
        freqParams.firstEnabled = true;
        freqParams.secondEnabled = true;

        ProfileBuilder.BufferParams buffParams = new ProfileBuilder.BufferParams();
        buffParams.lineCount = 256;
        buffParams.columns = 128;
        buffParams.rows = 32;
        buffParams.secondColumns = 128;
        buffParams.secondRows = 32;

        PageFactory fab1 = new PageFactory();
        fab1.general = paramData;
        fab1.generalEnabled = true;
        fab1.gain = gainParams;
        fab1.gainEnabled = true;
        fab1.band = freqParams;
        fab1.bandEnabled = true;
        fab1.buffer = buffParams;
        fab1.bufferEnabled = true;
        ProbePreset presetData = fab1.createPage(aptId);


        ImageProcessor imgUnit = new RawDataProcessor();
        SampleBuffer rollDisplay = new SampleBuffer(); // the buffers for the incoming signal processing flow
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_B.toString(), paramData.sampleCount, 256, 0);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BM.toString(), paramData.sampleCount, 256, 0);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BC.toString(), paramData.sampleCount, paramData.lineCount, 32);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BP.toString(), paramData.sampleCount, paramData.lineCount, 32);
        rollDisplay.addBuffer(ConfigNode.ImagingMode.MODE_BD.toString(), paramData.sampleCount, paramData.lineCount, 32);
        imgUnit.sampleBuffer = rollDisplay;
        CaptureOptions scot = new CaptureOptions();
        imgUnit.filter = FilterAdapter.of(scot);
        imgUnit.lens = LensProcessor.of(scot);
        imgUnit.splitter = new FrameSplitter();
        imgUnit.frameBuilder = new FrameBuilder();
        imgUnit.scheduler = new DelayScheduler(0);
        presetData.processor = imgUnit;

        return presetData;

    }

    /**
     * Wraps the link A preset in a built-in preset option. The preset key has the form
     * "<inst2c1>.<DEFAULT>".
     */
    public ProbeChannel openLinkA(String inst2c1)
    {
        String presetName = inst2c1 + "." + ProbePreset.PresetKey.DEFAULT.toString();

        String pptName = ProbePreset.PresetKey.BUILD_IN_PA.toString();
        ProbePreset presetData1 = buildWifiPipeline(presetName);

        SettingGroup optPreset = presetData1.settings;
        List<ProbePreset> presetSet1 = new ArrayList<>();    presetSet1.add(presetData1);
        ScanNode presetOpt =  new Settings2.BuildInPaOption(true, false, presetSet1,false);
        ItemGroup chl3 = new ItemGroup();chl3.putStream(optPreset, ItemGroup.PresetKey.DEFAULT.toString());
        presetOpt.addChild(chl3);
        SettingGroup optd1 = SettingGroup.of(presetOpt);

        ProbeChannel retChannel =  new ProbeChannel(inst2c1, optd1,presetData1);
        return  retChannel;

    }


    public ProbeChannel openLinkB(String inst2c1)
    {

        // Same key form as openLinkA; the enum is converted by string concatenation.
        ProbePreset presetData1 = buildFastPipeline(inst2c1 + "." + ProbePreset.PresetKey.DEFAULT);
        SettingGroup optPreset = presetData1.settings;
        List<ProbePreset> presetSet1 = new ArrayList<>();    presetSet1.add(presetData1);
        ScanNode presetOpt =  new Settings2.BuildInPaOption(false, false, presetSet1,false);
        ItemGroup chl3 = new ItemGroup();chl3.putStream(optPreset, ItemGroup.PresetKey.DEFAULT.toString());
        presetOpt.addChild(chl3);
        SettingGroup optd1 = SettingGroup.of(presetOpt);

        ProbeChannel retChannel =  new ProbeChannel(inst2c1, optd1,presetData1);
        return  retChannel;

    }

    /**
     * The color argument is ignored. Attenuation 129 gives 7, 131 gives -7, and every other value
     * gives 0.
     */
    public static class FixedGainCurve implements GainCurve {

        @Override
        public float gainAt(int color, int attn) {
            if(attn == 129) return 7;
            if(attn == 131) return -7;
            return 0;
        }
    }

    /**
     * Example: "X AB123" gives startIndex 1, channelCode 'A' and deviceId "UXC123". substring
     * throws when the name is shorter than startIndex + 3. With no space, indexOf returns -1 and
     * the first character becomes channelCode.
     */
    public WifiProbeDevice2(String name) {
        int startIndex =  name.indexOf(" ");
        this.deviceId = ("UXC"+ name.substring(startIndex+3)).toUpperCase();
        this.modelName = "UX-2CS";
        channelCode     = name.charAt(startIndex+1);
        rawName=name;
        // modelName is assigned above, so getModelName already returns it here.
        String inst1 =  ProbeBase.ProbeType.PROBE_WIFI+"." +this.getModelName() +"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String inst2 =  ProbeBase.ProbeType.PROBE_WIFI+"." +this.getModelName() +"."+ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel linkA = openLinkA(inst1);
        ProbeChannel linkB = openLinkB(inst2);
        this.links   = new ArrayList<>();                links.add(linkA); links.add(linkB);
        // Must stay last, after links and rawName are set.
        pipeline  = createPipeline();
    }
}
