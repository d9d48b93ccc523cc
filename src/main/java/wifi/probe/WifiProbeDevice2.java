/*
 * Defines a two-link Wi-Fi probe device. The constructor derives id and variant from the name and
 * builds one ProbeChannel per link, each from a preset: buildWifiPipeline for A and
 * buildFastPipeline for B. It stores the channels in order, then builds tree. Each preset couples
 * page settings from PageFactory with an ImageProcessor whose mode buffers and stages are set
 * here. createConnection wraps a Transport in an ImageUnitSession with a freshly built node tree
 * and a ConfigHolder using FixedGainCurve, and createTransport supplies a ProbeSession.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device with two transport links, A and B. The constructor must fill channels before buildTree
 * runs, because buildTree reads channels.get(0) and channels.get(1).
 */
public class WifiProbeDevice2 extends ProbeBase {

    @Override
    public SettingGroup buildTree() {
        // Indices 0 and 1 select the two entries of channels, the same ones bound to TRANS_A and
        // TRANS_B below.
        List<Integer> ds = new ArrayList<>();
        ds.add(0);ds.add(1);
        // ImageUnitSet gets the whole channels list plus the index list ds, and the
        // ChannelSelector under it maps each link's settings to a transport key.
        ScanNode scanOpt1 = new ImageUnitSet(true,true, channels, ds);
        ChannelSelector chl = new ChannelSelector(); // channel selector
        scanOpt1.addChild(chl);
        // Both lookups throw IndexOutOfBoundsException if channels holds fewer than two entries.
        SettingGroup c1 = this.channels.get(0).settings;
        SettingGroup c2 = this.channels.get(1).settings;
        // c1 comes from channels.get(0), so TRANS_A binds to the channel from openLinkA. Reordering
        // channels in the constructor would swap these bindings.
        chl.putStream( c1, ChannelSelector.ChannelType.TRANS_A.toString());
        chl.putStream( c2, ChannelSelector.ChannelType.TRANS_B.toString());

        ModeStates.NotifyingFlag illustrateOptions = new ModeStates.NotifyingFlag(true,true,false);
        // This reads name, so the constructor sets name before calling this method.
        return  SettingGroup.of( new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)),  illustrateOptions, scanOpt1,
                 SnProbeMessage.create(true, false)
        );
    }
    @Override
    public BaseDevice createConnection(Transport link) {
        // Each call builds a new node tree from buildTree, separate from the tree the constructor
        // stored.
        ImageUnitSession imagePump = new ImageUnitSession(link);
        imagePump.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder cfg6 = ConfigHolder.create();
        // With FixedGainCurve, this holder gets 7 at attn 129, -7 at 131 and 0 everywhere else.
        cfg6.gainCurve = new FixedGainCurve();
        imagePump.setDataHandler(cfg6);
        // The session keeps a reference back to this device as its state.
        imagePump.setState(this);
        return imagePump;
    }
    @Override
    public Transport createTransport() {
        ProbeSession settins = new ProbeSession();
        // Each call returns a new ProbeSession with its own DeviceProfile.
        settins.attachSocket(new DeviceProfile());

        return settins;
    }

    public ProbePreset buildWifiPipeline(String aptId)
    {
        ProfileBuilder.GeneralSettings paramData = new ProfileBuilder.GeneralSettings();
        // mIndex 0 makes the next lines fill gains[0] to gains[3].
        int mIndex=0;
        paramData.sampleRate= 100000f;
        // frequency repeats the 64 passed to computeAngle, so change both together.
        paramData.angle = AngleMath.computeAngle(64);
        paramData.enabled=true;
        paramData.txFrequency=64;
        paramData.width = 128;
        paramData.height =512;
        // Gives 10,000,000, about 6,666,667, 5,000,000 and 4,000,000; colorRatios below divides
        // 770000 by each.
        paramData.gains[mIndex]=10000000f; paramData.gains[mIndex+1] = 10000000f*2/3; paramData.gains[mIndex+2] = 10000000f/2; paramData.gains[mIndex+3]=10000000f/5*2;
        // Link A uses a delay of 502 for all four entries, where link B uses 512.
        paramData.delays[0] = 502; paramData.delays[1] = 502; paramData.delays[2] = 502; paramData.delays[3] = 502;
        paramData.scales[0] = 40; paramData.scales[1] = 60; paramData.scales[2]=80; paramData.scales[3] = 100;
        paramData.clockHz = 40000000;
        // Over the 40 MHz base clock these give 40/4 = 10, 40/6 ≈ 6.67, 40/8 = 5 and 40/10 = 4
        // MHz, the same four values as gains.
        paramData.ratios[0] = 4; paramData.ratios[1] = 6; paramData.ratios[2] = 8;paramData.ratios[3] = 10;
        // TableBuilder gets 5 here and 4 for link B.
        paramData.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex=1; gainParams.endIndex = 2;
        gainParams.primaryTable[0][0]=10; gainParams.primaryTable[0][1] = 20;
        gainParams.primaryTable[1][0]=10; gainParams.primaryTable[1][1] = 30;
        gainParams.primaryTable[2][0]=15; gainParams.primaryTable[2][1] = 40;
        gainParams.primaryTable[3][0]=15; gainParams.primaryTable[3][1] = 70;
        gainParams.tableCount = 2;
        gainParams.secondaryTable[0][0] = 10; gainParams.secondaryTable[0][1] = 20;
        gainParams.secondaryTable[1][0] = 10; gainParams.secondaryTable[1][1] = 25;
        gainParams.secondaryTable[2][0] = 15; gainParams.secondaryTable[2][1] = 30;
        gainParams.secondaryTable[3][0] = 15; gainParams.secondaryTable[3][1] = 40;
        // variant 3 matches the three variantValues set: 0, 7 and -7.
        gainParams.variant = 3;
        gainParams.variantValues[0] = 0; gainParams.variantValues[1] = 7; gainParams.variantValues[2] = -7;
        gainParams.harmonicLow = 6.5f; gainParams.harmonicHigh = 8f;

        ProfileBuilder.BandParams freqParams = new ProfileBuilder.BandParams();
        // levelCount 4 matches the four levels set; sideCount and bandCount below follow the same
        // count-then-entries pattern.
        freqParams.minIndex  =1; freqParams.levelCount = 4;
        freqParams.levels[0] = 10; freqParams.levels[1] = 20; freqParams.levels[2]  = 30;  freqParams.levels[3]  = 50;
        freqParams.spacing = 10;
        // This midHeight is derived: 512 / 2 = 256. Changing paramData.height changes it
        // too.
        freqParams.minSpacing = 16; freqParams.midHeight = paramData.height/2; freqParams.maxSpacing = 16; freqParams.maxLimit = 64;
        freqParams.sampleCount=4; freqParams.frequencies[0] = 1250;  freqParams.frequencies[1] = 1600;
        // Integer arithmetic: frequencies become 1250, 1600, 3200 and 4000, and bandFrequencies
        // repeats them.
        freqParams.frequencies[2] = 1600*2;   freqParams.frequencies[3] = 1600*5/2;
        freqParams.ratio = 5;
        // order 3 and weightCount 3 each match three entries of 0, 7 and -7.
        freqParams.tapCount = 16; freqParams.order = 3; freqParams.offsets[0] = 0;  freqParams.offsets[1] = 7;
        freqParams.offsets[2] = -7;
        // thresholds repeat the levels 10, 20, 30 and 50.
        freqParams.sideCount=4; freqParams.thresholds[0] = 10; freqParams.thresholds[1] = 20; freqParams.thresholds[2]  = 30;  freqParams.thresholds[3]  = 50;
        freqParams.bandCount = 4; freqParams.bandFrequencies[0] = 1250;  freqParams.bandFrequencies[1] = 1600;
        freqParams.bandFrequencies[2] = 1600*2;   freqParams.bandFrequencies[3] = 1600*5/2;
        freqParams.bandDivider = 8; freqParams.gainScale = 5;
        freqParams.weightCount = 3; freqParams.angles[0] = 0;  freqParams.angles[1] = 7;
        freqParams.angles[2] = -7;
        // phaseCount 3 matches the three tones 255, 128 and 64.
        freqParams.phaseCount = 3; freqParams.tones[0]= 255;  freqParams.tones[1] = 128;
        freqParams.tones[2] = 64;
        freqParams.enabledA=true; freqParams.enabledB = true;

        ProfileBuilder.BufferParams buffParams = new ProfileBuilder.BufferParams();
        buffParams.a = 256; buffParams.b = 128;
        buffParams.c =32; buffParams.d = 128; buffParams.e = 32;

        PageFactory fab1 = new PageFactory();
        // Both links set flagB, simpleMode, fullMode and omitBase the same way; only the four
        // parameter groups differ.
        fab1.core = paramData; fab1.flagB = true;
        fab1.shortSettings = gainParams; fab1.simpleMode = true;
        fab1.longSettings = freqParams; fab1.fullMode = true;
        fab1.extraSettings = buffParams; fab1.omitBase = true;
        // aptId goes straight to createPage; openLinkA and openLinkB pass the instance name, a dot
        // and the DEFAULT mode.
        ProbePreset presetData =fab1.createPage(aptId);
        // When the COMPOUND feature node exists and has a parent, that parent is activated. The
        // cast throws ClassCastException if the parent is not a FlagArraySetting.
        ScanNode s4 = presetData.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(s4!=null && s4.getParent()!=null)   ((SettingTypes.FlagArraySetting)s4.getParent()).setActive(true);
        ImageProcessor imgUnit = new RawDataProcessor();
        ModeTable rollDisplay = new ModeTable(); // the buffers for the incoming signal processing flow
        // B and BM get 256 for the third argument, the same as buffParams.a. The other
        // three modes use paramData.width (128) with 32 as the last argument.
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_B.toString(), paramData.height, 256, 0);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), paramData.height, 256, 0);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), paramData.height, paramData.width, 32);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), paramData.height, paramData.width, 32);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), paramData.height, paramData.width, 32);

        imgUnit.source = rollDisplay;
        // scot is shared, so FilterAdapter and LensProcessor both wrap this one CaptureOptions.
        CaptureOptions scot = new CaptureOptions();
        imgUnit.sink = FilterAdapter.of(scot);
        imgUnit.camera = LensProcessor.of(scot);
        imgUnit.output = new FrameSplitter();
        imgUnit.filter = new FrameBuilder();
        imgUnit.scanConverter = new DelayScheduler(0);
        BeaconSet beaconSet = new BeaconSet();
        // colorRatios are 770000 / gains: 0.077, 0.1155, 0.154 and 0.1925.
        float[] colorRatios = new float[4]; {
            for (int j = 0; j < colorRatios.length; j++)
                colorRatios[j] = (float) (770000. / paramData.gains[j]);
        }
        // The default chain uses paramData.width (128). filters2 uses buffParams.a
        // (256) and is set only for B and BM, matching their 256 buffers.
        FilterChain filters = new FilterChain(paramData.width,paramData.height,paramData.sampleRate, paramData.angle,  7f,colorRatios, 1);
        FilterChain filters2 = new FilterChain(buffParams.a,paramData.height,paramData.sampleRate, paramData.angle,   7f,colorRatios, 1);
        beaconSet.add(filters);

        beaconSet.put(filters2,ConfigNode.ImagingMode.MODE_B.toString());
        beaconSet.put(filters2,ConfigNode.ImagingMode.MODE_BM.toString());
        imgUnit.compounder = beaconSet;
        presetData.pipeline = imgUnit;



        return  presetData;

    }
    /**
     * Link B preset with the same page layout as link A. It differs in a fixed angle with
     * linear false, band mode 0, a single offset, and no beacon set on the processor.
     */
    public ProbePreset buildFastPipeline(String aptId) {

        ProfileBuilder.GeneralSettings paramData = new ProfileBuilder.GeneralSettings();
        int mIndex = 0;
        // sampleRate is 10 here, against 100000 for link A, and txFrequency is not set.
        paramData.sampleRate = 10;

        paramData.angle = 2.6354473f;
        paramData.enabled = false;
        paramData.width = 128;
        paramData.height = 512;
        paramData.gains[mIndex] = 10000000f;
        paramData.gains[mIndex + 1] = 10000000f * 2 / 3;
        paramData.gains[mIndex + 2] = 10000000f / 2;
        paramData.gains[mIndex + 3] = 10000000f / 5 * 2;
        paramData.delays[0] = 512;
        paramData.delays[1] = 512;
        paramData.delays[2] = 512;
        paramData.delays[3] = 512;
        paramData.scales[0] = 40;
        paramData.scales[1] = 60;
        paramData.scales[2] = 80;
        paramData.scales[3] = 100;
        paramData.clockHz = 40000000;
        paramData.ratios[0] = 4;
        paramData.ratios[1] = 6;
        paramData.ratios[2] = 8;
        paramData.ratios[3] = 10;
        paramData.grayMap = new TableBuilder(4).build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex = 1;
        gainParams.endIndex = 2;
        // The primary and secondary tables hold the same pairs here: (6,15), (12,25), (15,30),
        // (20,50).
        gainParams.primaryTable[0][0] = 6;
        gainParams.primaryTable[0][1] = 15;
        gainParams.primaryTable[1][0] = 12;
        gainParams.primaryTable[1][1] = 25;
        gainParams.primaryTable[2][0] = 15;
        gainParams.primaryTable[2][1] = 30;
        gainParams.primaryTable[3][0] = 20;
        gainParams.primaryTable[3][1] = 50;
        gainParams.tableCount = 2;
        gainParams.secondaryTable[0][0] = 6;
        gainParams.secondaryTable[0][1] = 15;
        gainParams.secondaryTable[1][0] = 12;
        gainParams.secondaryTable[1][1] = 25;
        gainParams.secondaryTable[2][0] = 15;
        gainParams.secondaryTable[2][1] = 30;
        gainParams.secondaryTable[3][0] = 20;
        gainParams.secondaryTable[3][1] = 50;
        // variant 1 pairs with the single variantValues entry 0.
        gainParams.variant = 1;
        gainParams.variantValues[0] = 0;
        gainParams.harmonicLow = 6.5f;
        gainParams.harmonicHigh = 8f;

        ProfileBuilder.BandParams freqParams = new ProfileBuilder.BandParams();
        freqParams.minIndex = 0;
        freqParams.levelCount = 4;
        // levels and thresholds start at 12 here instead of 10.
        freqParams.levels[0] = 12;
        freqParams.levels[1] = 20;
        freqParams.levels[2] = 30;
        freqParams.levels[3] = 50;
        freqParams.spacing = 10;
        freqParams.minSpacing = 16;
        // Integer division: 512 / 3 = 170, against 256 for link A.
        freqParams.midHeight = paramData.height / 3;
        freqParams.maxSpacing = 16;
        freqParams.maxLimit = 64;
        freqParams.sampleCount = 4;
        freqParams.frequencies[0] = 1250;
        // frequencies become 1250, 2000, 3200 and 4000, and bandFrequencies repeats them.
        freqParams.frequencies[1] = 2000;
        freqParams.frequencies[2] = 1600 * 2;
        freqParams.frequencies[3] = 1600 * 5 / 2;
        // ratio and gainScale are both 8 here, and 5 for link A.
        freqParams.ratio = 8;
        freqParams.tapCount = 16;
        // order 1 and weightCount 1 each pair with one entry, set to 0.
        freqParams.order = 1;
        freqParams.offsets[0] = 0;
        freqParams.sideCount = 4;
        freqParams.thresholds[0] = 12;
        freqParams.thresholds[1] = 20;
        freqParams.thresholds[2] = 30;
        freqParams.thresholds[3] = 50;
        freqParams.bandCount = 4;
        freqParams.bandFrequencies[0] = 1250;
        freqParams.bandFrequencies[1] = 2000;
        freqParams.bandFrequencies[2] = 1600 * 2;
        freqParams.bandFrequencies[3] = 1600 * 5 / 2;
        freqParams.bandDivider = 8;
        freqParams.gainScale = 8;
        freqParams.weightCount = 1;
        freqParams.angles[0] = 0;
        freqParams.phaseCount = 3;
        freqParams.tones[0] = 255;
        freqParams.tones[1] = 128;
        freqParams.tones[2] = 64;
        freqParams.enabledA = true;
        freqParams.enabledB = true;

        ProfileBuilder.BufferParams buffParams = new ProfileBuilder.BufferParams();
        buffParams.a = 256;
        buffParams.b = 128;
        buffParams.c = 32;
        buffParams.d = 128;
        buffParams.e = 32;

        PageFactory fab1 = new PageFactory();
        fab1.core = paramData;
        fab1.flagB = true;
        fab1.shortSettings = gainParams;
        fab1.simpleMode = true;
        fab1.longSettings = freqParams;
        fab1.fullMode = true;
        fab1.extraSettings = buffParams;
        fab1.omitBase = true;
        // Unlike link A, the COMPOUND node's parent is not activated after createPage.
        ProbePreset presetData = fab1.createPage(aptId);


        ImageProcessor imgUnit = new RawDataProcessor();
        ModeTable rollDisplay = new ModeTable(); // the buffers for the incoming signal processing flow
        // The mode table matches link A's: B and BM are 256 wide with 0, and the others use width
        // 128 with 32.
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_B.toString(), paramData.height, 256, 0);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), paramData.height, 256, 0);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), paramData.height, paramData.width, 32);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), paramData.height, paramData.width, 32);
        rollDisplay.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), paramData.height, paramData.width, 32);
        imgUnit.source = rollDisplay;
        CaptureOptions scot = new CaptureOptions();
        imgUnit.sink = FilterAdapter.of(scot);
        imgUnit.camera = LensProcessor.of(scot);
        imgUnit.output = new FrameSplitter();
        imgUnit.filter = new FrameBuilder();
        imgUnit.scanConverter = new DelayScheduler(0);
        presetData.pipeline = imgUnit;

        return presetData;

    }

    public ProbeChannel openLinkA(String inst2c1)
    {
        // presetName is inst2c1, a dot, then the string of the DEFAULT mode.
        String presetName = inst2c1 + "." + ProbePreset.Mode.DEFAULT.toString();

        String pptName = ProbePreset.Mode.BUILD_IN_PA.toString();
        // Builds the full image pipeline, so each openLinkA call creates a new preset.
        ProbePreset presetData1 = buildWifiPipeline(presetName);

        SettingGroup optPreset = presetData1.probeSettings;
        List<ProbePreset> presetSet1 = new ArrayList<>();    presetSet1.add(presetData1);
        // The preset list holds only this preset; the first argument is true here and false in
        // openLinkB.
        ScanNode presetOpt =  new Settings2.BuildInPaOption(true, false, presetSet1,false);
        // The preset's own settings group is registered under the DEFAULT key, so the option node
        // and the preset share it.
        ItemGroup chl3 = new ItemGroup();chl3.putStream(optPreset, ItemGroup.PresetKey.DEFAULT.toString());
        presetOpt.addChild(chl3);
        SettingGroup optd1 = SettingGroup.of(presetOpt);

        // The channel bundles the name, the option group and the preset; buildTree later reads its
        // settings field.
        ProbeChannel retChannel =  new ProbeChannel(inst2c1, optd1,presetData1);
        return  retChannel;

    }


    public ProbeChannel openLinkB(String inst2c1)
    {

        // Concatenating the enum calls its toString, giving the same name form as openLinkA.
        ProbePreset presetData1 = buildFastPipeline(inst2c1 + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup optPreset = presetData1.probeSettings;
        List<ProbePreset> presetSet1 = new ArrayList<>();    presetSet1.add(presetData1);
        ScanNode presetOpt =  new Settings2.BuildInPaOption(false, false, presetSet1,false);
        ItemGroup chl3 = new ItemGroup();chl3.putStream(optPreset, ItemGroup.PresetKey.DEFAULT.toString());
        presetOpt.addChild(chl3);
        SettingGroup optd1 = SettingGroup.of(presetOpt);

        ProbeChannel retChannel =  new ProbeChannel(inst2c1, optd1,presetData1);
        return  retChannel;

    }

    public static class FixedGainCurve implements GainCurve {

        @Override
        public float gainAt(int color, int attn) {
            // color is ignored; only attn 129 and 131 give nonzero values.
            if(attn == 129) return 7;
            if(attn == 131) return -7;
            return 0;
        }
    }

    /**
     * Example: "X AB123" gives startIndex 1, variant 'A' and id "UXC123". substring
     * throws when the name is shorter than startIndex + 3. With no space, indexOf returns -1 and
     * the first character becomes variant.
     */
    public WifiProbeDevice2(String name) {
        int startIndex =  name.indexOf(" ");
        this.id = ("UXC"+ name.substring(startIndex+3)).toUpperCase();
        // model is fixed to "UX-2CS" whatever the name.
        this.model = "UX-2CS";
        variant     = name.charAt(startIndex+1);
        this.name=name;
        // model is assigned above, so getModel already returns it here.
        String inst1 =  ProbeBase.ProbeType.PROBE_WIFI+"." +this.getModel() +"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String inst2 =  ProbeBase.ProbeType.PROBE_WIFI+"." +this.getModel() +"."+ProbeChannel.TransportKind.TRANS_B.toString();
        // Both links build their presets here, so constructing a device runs both pipeline
        // builders once.
        ProbeChannel linkA = openLinkA(inst1);
        ProbeChannel linkB = openLinkB(inst2);
        // A new list replaces any earlier value of channels.
        this.channels   = new ArrayList<>();                channels.add(linkA); channels.add(linkB);
        // Must stay last, after channels and name are set.
        tree  = buildTree();
    }
}
