/*
 * Builds a WiFi probe driver from a spec string, with one probe channel, a settings tree and
 * connection objects. The constructor sets id, variant and name, then builds the single channel
 * through buildProbe and createPrintConfig. createPrintConfig fills fixed general, gain, band and
 * buffer parameters, turns them into a preset through a PageFactory, and attaches an image
 * pipeline with a mode table and compounding filter chains. createConnection wraps a transport in
 * a ScanSession with its own settings tree and a ConfigHolder. That holder carries the two nested
 * lookups, which turn device status bits and raw values into compound steering degrees.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelPrinterDriver extends ProbeBase {

    public LabelPrinterDriver(String spec) {
        int sep = spec.indexOf(" ");
        // The spec's first space splits it: the character after the space becomes variant, and
        // the text from two characters past the space becomes the ID. For example, "abc d-12"
        // gives sep 3, variant 'd' and id "WLP12". The spec needs at least sep + 3
        // characters, or substring/charAt throw.
        this.id = ("WLP" + spec.substring(sep + 3)).toUpperCase() ;
        // The model is fixed for every spec; only id, variant and name come from the spec string.
        this.model = "SL-3H";
        this.variant = spec.charAt(sep + 1);
        this.name = spec;
        // The channel label joins PROBE_WIFI, getLabel() and TRANS_DEFAULT with dots, and
        // buildProbe adds the DEFAULT mode name to it for the preset label. buildProbe runs before
        // channels is assigned and does not read it.
        ProbeChannel probeChannel = buildProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getLabel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be filled before buildTree runs, because buildTree reads
        // channels.get(0).
        this.channels = new ArrayList<>() ;
        this.channels.add(probeChannel) ;
        // The tree kept on the driver is separate from the trees that createConnection builds for
        // each session.
        this.tree = this.buildTree() ;
    }


    @Override
    public SettingGroup buildTree() {
        // The option node holds the whole channels list with index 0, and the ChannelSelector
        // added as its child is bound below to that same first channel's settings.
        ScanNode channelsOption = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        channelsOption.addChild(channelSelector);
        // This binds to the first probe only, so channels must not be empty.
        channelSelector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString()) ;

        Settings2.LiveOption displayOption = new Settings2.LiveOption(true, true, false);
        // The group holds three entries in this order: the WiFi module node tagged through
        // probeTag(name), the live display option, and the channel option carrying its selector.
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name)),
                displayOption,
                channelsOption
        );
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Each device gets a fresh node tree from a new buildTree call, not this.tree.
        ScanSession scanSession = new ScanSession(transport) ;
        scanSession.setNodeTree(NodeRegistry.fromTree(this.buildTree())) ;
        ConfigHolder configHolder = ConfigHolder.create() ;
        // Neither nested lookup class has fields, so new instances per connection share no state.
        configHolder.gainCurve = new LabelPrinterDriver.SteerDegreeLookup() ;
        configHolder.statusSource = new LabelPrinterDriver.CompoundParamsBuilder() ;
        scanSession.setDataHandler(configHolder) ;
        // The session keeps a reference back to this driver as its state.
        scanSession.setState(this) ;
        return scanSession ;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2() ;
    }

    public ProbeChannel buildProbe(String label) {
        // One preset is built for the channel; its label is the channel label plus the DEFAULT
        // mode name.
        ProbePreset probePreset = this.createPrintConfig(label + "." + ProbePreset.Mode.DEFAULT.toString()) ;
        SettingGroup probeConfig = probePreset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>() ;
        presets.add(probePreset) ;
        ScanNode waveformOption = new Settings2.BuildInPaOption(false, false, presets, false) ;
        ItemGroup waveformRegistry = new ItemGroup() ;
        // The preset's probeSettings group is registered under the DEFAULT preset key, so the
        // option tree and the returned ProbeChannel refer to the same settings group.
        waveformRegistry.putStream(probeConfig, ItemGroup.PresetKey.DEFAULT.toString()) ;
        waveformOption.addChild(waveformRegistry) ;
        SettingGroup channelConfig = SettingGroup.of(waveformOption) ;
        return new ProbeChannel(label, channelConfig, probePreset) ;
    }

    public ProbePreset createPrintConfig(String label) {

        ProfileBuilder.GeneralSettings generalParam = new ProfileBuilder.GeneralSettings() ;
        generalParam.sampleRate = 100000.0F ;
        generalParam.angle = AngleMath.computeAngle(25.6F) ;
        generalParam.enabled = true ;
        generalParam.txFrequency = 25.6F ;
        generalParam.width = 128 ;
        generalParam.height = 512 ;
        // These four gains equal clockHz divided by ratios: 40,000,000/2 = 20,000,000, /3 ≈
        // 13,333,333, /4 = 10,000,000 and /6 ≈ 6,666,666.5. They are literals, so changing clockHz
        // or ratios does not update them.
        generalParam.gains[0] = 20000000.0F ;
        generalParam.gains[1] = 13333333.0F ;
        generalParam.gains[2] = 10000000.0F ;
        generalParam.gains[3] = 6666666.5F ;
        generalParam.delays[0] = 502 ;
        generalParam.delays[1] = 502 ;
        generalParam.delays[2] = 502 ;
        generalParam.delays[3] = 502 ;
        generalParam.scales[0] = 20.0F ;
        generalParam.scales[1] = 30.0F ;
        generalParam.scales[2] = 40.0F ;
        generalParam.scales[3] = 60.0F ;
        // each sample rate is the base clock divided by the matching divider
        generalParam.clockHz = 40000000.0F ;
        generalParam.ratios[0] = 2 ;
        generalParam.ratios[1] = 3 ;
        generalParam.ratios[2] = 4 ;
        generalParam.ratios[3] = 6 ;

        generalParam.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.startIndex = 0;
        gainParam.endIndex = 1;
        // The depths 6/12/20/30 here match bandParam.levels and bandParam.thresholds, so keep
        // them in step.
        gainParam.primaryTable[0][0] = 6.0F;
        gainParam.primaryTable[1][0] = 12.0F;
        gainParam.primaryTable[2][0] = 20.0F;
        gainParam.primaryTable[3][0] = 30.0F;
        // Only column 0 of each table is filled, which matches tableCount 1 and the index range 0
        // to 1.
        gainParam.tableCount = 1;
        gainParam.secondaryTable[0][0] = 4.0F;
        gainParam.secondaryTable[1][0] = 9.0F;
        gainParam.secondaryTable[2][0] = 15.0F;
        gainParam.secondaryTable[3][0] = 25.0F;
        gainParam.harmonicLow = 10.0F;
        gainParam.harmonicHigh = 13.2F;
        // variant equals the three variantValues entries set below.
        gainParam.variant = 3;
        // The angles 0/7/-7 are a subset of bandParam.offsets.
        gainParam.variantValues[0] = 0;
        gainParam.variantValues[1] = 7;
        gainParam.variantValues[2] = -7;

        ProfileBuilder.BandParams bandParam = new ProfileBuilder.BandParams();
        bandParam.minIndex = 0;
        // Each count field here equals the number of array entries set after it: levelCount 4,
        // sampleCount 8, ratioChoiceCount 4, order 5 offsets, sideCount 4, bandCount 8,
        // weightCount 5 and phaseCount 3.
        bandParam.levelCount = 4;
        bandParam.levels[0] = 6.0F;
        bandParam.levels[1] = 12.0F;
        bandParam.levels[2] = 20.0F;
        bandParam.levels[3] = 30.0F;
        bandParam.spacing = 10;
        bandParam.minSpacing = 16;
        // With height 512 this gives 256, and it follows any change to height.
        bandParam.midHeight = generalParam.height / 2;
        bandParam.maxSpacing = 16;
        bandParam.maxLimit = 64;
        bandParam.sampleCount = 8;
        // frequencies and bandFrequencies share indices 0, 3 and 4 but differ elsewhere, e.g.
        // index 1 is 1600 here and 2000 in bandFrequencies.
        bandParam.frequencies[0] = 1250;
        bandParam.frequencies[1] = 1600;
        bandParam.frequencies[2] = 3200;
        bandParam.frequencies[3] = 4000;
        bandParam.frequencies[4] = 2500;
        bandParam.frequencies[5] = 3200;
        bandParam.frequencies[6] = 4000;
        bandParam.frequencies[7] = 6400;
        // This is the same value as ratioChoices[3] and gainScale.
        bandParam.ratio = 6.6666665F;
        bandParam.ratioChoiceCount = 4;
        bandParam.ratioChoices[0] = 8.0F;
        bandParam.ratioChoices[1] = 8.0F;
        bandParam.ratioChoices[2] = 8.0F;
        bandParam.ratioChoices[3] = 6.6666665F;
        bandParam.tapCount = 16;
        bandParam.order = 5;
        bandParam.offsets[0] = 0;
        bandParam.offsets[1] = 7;
        bandParam.offsets[2] = 12;
        bandParam.offsets[3] = -7;
        bandParam.offsets[4] = -12;
        bandParam.sideCount = 4;
        bandParam.thresholds[0] = 6;
        bandParam.thresholds[1] = 12;
        bandParam.thresholds[2] = 20;
        bandParam.thresholds[3] = 30;
        bandParam.bandCount = 8;
        bandParam.bandFrequencies[0] = 1250;
        bandParam.bandFrequencies[1] = 2000;
        bandParam.bandFrequencies[2] = 3200;
        bandParam.bandFrequencies[3] = 4000;
        bandParam.bandFrequencies[4] = 2500;
        bandParam.bandFrequencies[5] = 4000;
        bandParam.bandFrequencies[6] = 6400;
        bandParam.bandFrequencies[7] = 8000;
        bandParam.bandDivider = 8;
        bandParam.gainScale = 6.6666665F;
        bandParam.weightCount = 5;
        bandParam.angles[0] = 0;
        bandParam.angles[1] = 7;
        bandParam.angles[2] = 12;
        bandParam.angles[3] = -7;
        bandParam.angles[4] = -12;
        bandParam.phaseCount = 3;
        bandParam.tones[0] = 0xff;
        bandParam.tones[1] = 0x80;
        bandParam.tones[2] = 0x40;
        bandParam.enabledA = true;
        bandParam.enabledB = true;

        ProfileBuilder.BufferParams bufferParam = new ProfileBuilder.BufferParams();
        bufferParam.a = 256;
        bufferParam.b = 128;
        bufferParam.c = 32;
        bufferParam.d = 128;
        bufferParam.e = 32;

        // All four parameter blocks and their mode flags must be set on the builder before
        // createPage reads them.
        ProfileBuilder prebuild = new PageFactory() ;
        prebuild.core = generalParam ;
        prebuild.flagB = true ;
        prebuild.shortSettings = gainParam ;
        prebuild.simpleMode = true ;
        prebuild.longSettings = bandParam ;
        prebuild.fullMode = true ;
        prebuild.extraSettings = bufferParam ;
        prebuild.omitBase = true ;
        ProbePreset probePreset = prebuild.createPage(label) ;
        // The COMPOUND lookup only works after createPage has filled probeSettings. A missing node
        // or a node without a parent is skipped. A parent that is not a FlagArraySetting throws
        // ClassCastException at the cast.
        ScanNode compoundNode = probePreset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString()) ;
        if (compoundNode != null && compoundNode.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) compoundNode.getParent() ;
            parent.setActive(true) ;
        }
        ImageProcessor imageProcessor = new ImageProcessor() ;
        ModeTable pipeTable = new ModeTable() ;
        // B and BM use 256 lines here, matching bufferParam.a used by the long-axis chain.
        // The other modes use width 128 with the 32 argument.
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalParam.height,256, 0) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalParam.height,256, 0) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalParam.height, generalParam.width, 32) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalParam.height, generalParam.width, 32) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalParam.height, generalParam.width, 32) ;
        imageProcessor.source = pipeTable ;
        // A 2 by 2 capture setup is configured and then disabled. Both sink and camera are built
        // from this same crsOption.
        CaptureOptions crsOption = new CaptureOptions() ;
        crsOption.rows = 2 ;
        crsOption.cols = 2 ;
        crsOption.configure(false, -1) ;
        crsOption.enabled = false ;
        imageProcessor.sink = FilterAdapter.of(crsOption) ;
        imageProcessor.camera = LensProcessor.of(crsOption) ;
        imageProcessor.output = new FrameSplitter() ;
        imageProcessor.filter = new ControlPacketBuilder() ;
        imageProcessor.scanConverter = new DelayScheduler(1) ;

        BeaconSet compounder = new BeaconSet() ;
        float[] bandFocus = new float[4] ;
        // Each focus value is 770,000 divided by the matching gain, e.g. 770000/20,000,000 =
        // 0.0385 for index 0 and 770000/10,000,000 = 0.077 for index 2.
        for (int i = 0; i < 4; i++) {
            bandFocus[i] = (float)(770000.0 / generalParam.gains[i]) ;
        }
        FilterChain compoundBeacon = new FilterChain(generalParam.width, generalParam.height, generalParam.sampleRate, generalParam.angle, 7.0F, bandFocus, 1.0F) ;
        // The long-axis chain uses bufferParam.a (256) lines instead of width 128 and takes two
        // extra arguments, 0.15F and false.
        FilterChain compoundBeaconLongAxis = new FilterChain(bufferParam.a, generalParam.height, generalParam.sampleRate, generalParam.angle, 7.0F, bandFocus, 1.0F, 0.15F, false) ;

        // The width-128 chain is added without a mode key, while the long-axis chain is registered
        // under MODE_B and MODE_BM, the same modes that get 256 lines in pipeTable.
        compounder.add(compoundBeacon) ;
        compounder.put(compoundBeaconLongAxis, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(compoundBeaconLongAxis, ConfigNode.ImagingMode.MODE_BM.toString()) ;

        imageProcessor.compounder = compounder ;
        // The pipeline is attached last, so the returned preset already carries both its settings
        // and its image processor.
        probePreset.pipeline = imageProcessor ;
        return probePreset ;
    }

    public static class CompoundParamsBuilder implements StatusSource {
        @Override
        public Map<String,Object> query(int status, int isWordSwap) {
            Map<String, Object> compoundConfig = new HashMap<>() ;
            boolean compoundOn = false ;
            // Bit 7 (0x80) switches compounding on. When it is clear, the map holds only the
            // steering degree, which stays 0.
            if ((status & 0x80) > 0) {
                compoundOn = true ;
                compoundConfig.put("compound_enabled", Boolean.TRUE) ;
            }
            float compoundSteerDegree = 0 ;
            if (compoundOn) {
                // bits 2..5 of the status select the steering angle
                int steerIndex = (status & 0x3c) >> 2 ;
                // Index 1 to 8 map to 7, 12, -7, -12, 18, -18, 24 and -24. For example, status
                // 0x84 gives (0x84 & 0x3c) >> 2 = 1 and so 7 degrees. Index 0 and 9 to 15 leave 0.
                switch (steerIndex) {
                    case 1:
                        compoundSteerDegree = 7 ;
                        break;
                    case 2:
                        compoundSteerDegree = 12 ;
                        break;
                    case 3:
                        compoundSteerDegree = -7 ;
                        break;
                    case 4:
                        compoundSteerDegree = -12 ;
                        break;
                    case 5:
                        compoundSteerDegree = 18 ;
                        break;
                    case 6:
                        compoundSteerDegree = -18 ;
                        break;
                    case 7:
                        compoundSteerDegree = 24 ;
                        break;
                    case 8:
                        compoundSteerDegree = -24 ;
                        break;
                }
            }
            // The steering degree is put in every result, boxed as a Float, even when compounding
            // is off.
            compoundConfig.put("compound_steer_degree", compoundSteerDegree) ;

            return compoundConfig ;
        }
    }

    public static class SteerDegreeLookup implements GainCurve {
        @Override
        public float gainAt(int roundIndex, int value) {
            // Each listed raw value maps to a fixed degree: 128 gives 0, 136 gives -7, 144 gives
            // -12, 152 gives -18, 160 gives 18, 168 gives -24 and 176 gives 24. Any other value
            // returns 0.
            float degree = 0 ;
            if (value == 128) {
                degree = 0 ;
            } else if (value == 136) {
                degree = -7 ;
            } else if (value == 144) {
                degree = -12 ;
            } else if (value == 136) {
                degree = 7 ;
            } else if (value == 144) {
                degree = 12 ;
            } else if (value == 152) {
                degree = -18 ;
            } else if (value == 160) {
                degree = 18 ;
            } else if (value == 168) {
                degree = -24 ;
            } else if (value == 176) {
                degree = 24 ;
            }
            return degree ;
        }
    }

}
