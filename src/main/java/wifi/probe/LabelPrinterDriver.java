package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scheduling.DelayScheduler;

public class LabelPrinterDriver extends ProbeBase {

    public LabelPrinterDriver(String spec) {
        int sep = spec.indexOf(" ");
        // The spec's first space splits it: the character after the space becomes deviceType, and
        // the text from two characters past the space becomes the ID. For example, "abc d-12"
        // gives sep 3, deviceType 'd' and deviceId "WLP12". The spec needs at least sep + 3
        // characters, or substring/charAt throw.
        this.deviceId = ("WLP" + spec.substring(sep + 3)).toUpperCase() ;
        this.model = "SL-3H";
        this.deviceType = spec.charAt(sep + 1);
        this.spec = spec;
        ProbeChannel probeChannel = buildProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getLabel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // probeList must be filled before createConfig runs, because createConfig reads
        // probeList.get(0).
        this.probeList = new ArrayList<>() ;
        this.probeList.add(probeChannel) ;
        this.config = this.createConfig() ;
    }


    @Override
    public SettingGroup createConfig() {
        ScanNode channelsOption = new Settings2.TransducerOption(false, false, this.probeList, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        channelsOption.addChild(channelSelector);
        // This binds to the first probe only, so probeList must not be empty.
        channelSelector.putStream(this.probeList.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString()) ;

        Settings2.LiveOption displayOption = new Settings2.LiveOption(true, true, false);
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.describe(this.spec)),
                displayOption,
                channelsOption
        );
    }

    @Override
    public BaseDevice createDevice(Transport transport) {
        // Each device gets a fresh node tree from a new createConfig call, not this.config.
        ScanSession scanSession = new ScanSession(transport) ;
        scanSession.setNodeTree(NodeRegistry.fromTree(this.createConfig())) ;
        ConfigHolder configHolder = ProfileFactoryWifi.create() ;
        configHolder.gainCurve = new LabelPrinterDriver.SteerDegreeLookup() ;
        configHolder.statusSource = new LabelPrinterDriver.CompoundParamsBuilder() ;
        scanSession.setDataHandler(configHolder) ;
        scanSession.probe = this ;
        return scanSession ;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport() ;
    }

    public ProbeChannel buildProbe(String label) {
        ProbePreset probePreset = this.createPrintConfig(label + "." + ProbePreset.Mode.DEFAULT.toString()) ;
        SettingGroup probeConfig = probePreset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>() ;
        presets.add(probePreset) ;
        ScanNode waveformOption = new Settings2.BuildInPaOption(false, false, presets, false) ;
        ItemGroup waveformRegistry = new ItemGroup() ;
        waveformRegistry.putStream(probeConfig, ItemGroup.PresetKey.DEFAULT.toString()) ;
        waveformOption.addChild(waveformRegistry) ;
        SettingGroup channelConfig = SettingGroup.of(waveformOption) ;
        return new ProbeChannel(label, channelConfig, probePreset) ;
    }

    public ProbePreset createPrintConfig(String label) {

        ProfileBuilder.GeneralSettings generalParam = new ProfileBuilder.GeneralSettings() ;
        generalParam.clockRate = 100000.0F ;
        generalParam.angle = AngleMath.computeAngle(25.6F) ;
        generalParam.enabled = true ;
        generalParam.width = 25.6F ;
        generalParam.lineCount = 128 ;
        generalParam.sampleCount = 512 ;
        generalParam.sampleRates[0] = 20000000.0F ;
        generalParam.sampleRates[1] = 13333333.0F ;
        generalParam.sampleRates[2] = 10000000.0F ;
        generalParam.sampleRates[3] = 6666666.5F ;
        generalParam.pointCounts[0] = 502 ;
        generalParam.pointCounts[1] = 502 ;
        generalParam.pointCounts[2] = 502 ;
        generalParam.pointCounts[3] = 502 ;
        generalParam.depths[0] = 20.0F ;
        generalParam.depths[1] = 30.0F ;
        generalParam.depths[2] = 40.0F ;
        generalParam.depths[3] = 60.0F ;
        // each sample rate is the base clock divided by the matching divider
        generalParam.baseClock = 40000000.0F ;
        generalParam.clockDividers[0] = 2 ;
        generalParam.clockDividers[1] = 3 ;
        generalParam.clockDividers[2] = 4 ;
        generalParam.clockDividers[3] = 6 ;

        // The clock math behind the rates above is 40e6/2 = 20e6, 40e6/3 ≈ 13333333, 40e6/4 = 10e6
        // and 40e6/6 ≈ 6666666.5 in float. Rates and dividers must change in pairs.
        generalParam.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.mode = 0;
        gainParam.primaryColumns = 1;
        // The depths 6/12/20/30 here match bandParam.focusDepths and bandParam.depths, so keep
        // them in step.
        gainParam.primaryTable[0][0] = 6.0F;
        gainParam.primaryTable[1][0] = 12.0F;
        gainParam.primaryTable[2][0] = 20.0F;
        gainParam.primaryTable[3][0] = 30.0F;
        gainParam.secondaryColumns = 1;
        gainParam.secondaryTable[0][0] = 4.0F;
        gainParam.secondaryTable[1][0] = 9.0F;
        gainParam.secondaryTable[2][0] = 15.0F;
        gainParam.secondaryTable[3][0] = 25.0F;
        gainParam.minValue = 10.0F;
        gainParam.maxValue = 13.2F;
        gainParam.angleCount = 3;
        // The angles 0/7/-7 are a subset of bandParam.steerAngles.
        gainParam.angles[0] = 0;
        gainParam.angles[1] = 7;
        gainParam.angles[2] = -7;

        ProfileBuilder.BandParams bandParam = new ProfileBuilder.BandParams();
        bandParam.mode = 0;
        bandParam.focusCount = 4;
        bandParam.focusDepths[0] = 6.0F;
        bandParam.focusDepths[1] = 12.0F;
        bandParam.focusDepths[2] = 20.0F;
        bandParam.focusDepths[3] = 30.0F;
        bandParam.minLines = 10;
        bandParam.maxLines = 16;
        // With sampleCount 512 this gives 256, and it follows any change to sampleCount.
        bandParam.halfSamples = generalParam.sampleCount / 2;
        bandParam.blockSize = 16;
        bandParam.bufferSize = 64;
        bandParam.pulseCount = 8;
        bandParam.pulseValues[0] = 1250;
        bandParam.pulseValues[1] = 1600;
        bandParam.pulseValues[2] = 3200;
        bandParam.pulseValues[3] = 4000;
        bandParam.pulseValues[4] = 2500;
        bandParam.pulseValues[5] = 3200;
        bandParam.pulseValues[6] = 4000;
        bandParam.pulseValues[7] = 6400;
        // This is the same value as ratios[3] and altRatio.
        bandParam.ratio = 6.6666665F;
        bandParam.ratioCount = 4;
        bandParam.ratios[0] = 8.0F;
        bandParam.ratios[1] = 8.0F;
        bandParam.ratios[2] = 8.0F;
        bandParam.ratios[3] = 6.6666665F;
        bandParam.segmentCount = 16;
        bandParam.steerCount = 5;
        // The steer list 0, 7, 12, -7, -12 matches CompoundParamsBuilder indices 0 to 4; ±18 and
        // ±24 are not listed here.
        bandParam.steerAngles[0] = 0;
        bandParam.steerAngles[1] = 7;
        bandParam.steerAngles[2] = 12;
        bandParam.steerAngles[3] = -7;
        bandParam.steerAngles[4] = -12;
        bandParam.depthCount = 4;
        bandParam.depths[0] = 6.0F;
        bandParam.depths[1] = 12.0F;
        bandParam.depths[2] = 20.0F;
        bandParam.depths[3] = 30.0F;
        bandParam.altPulseCount = 8;
        bandParam.altPulseValues[0] = 1250;
        bandParam.altPulseValues[1] = 2000;
        bandParam.altPulseValues[2] = 3200;
        bandParam.altPulseValues[3] = 4000;
        bandParam.altPulseValues[4] = 2500;
        bandParam.altPulseValues[5] = 4000;
        bandParam.altPulseValues[6] = 6400;
        bandParam.altPulseValues[7] = 8000;
        bandParam.altBlockCount = 8;
        bandParam.altRatio = 6.6666665F;
        bandParam.altSteerCount = 5;
        bandParam.altSteerAngles[0] = 0;
        bandParam.altSteerAngles[1] = 7;
        bandParam.altSteerAngles[2] = 12;
        bandParam.altSteerAngles[3] = -7;
        bandParam.altSteerAngles[4] = -12;
        bandParam.levelCount = 3;
        bandParam.levels[0] = 0xff;
        bandParam.levels[1] = 0x80;
        bandParam.levels[2] = 0x40;
        bandParam.primaryEnabled = true;
        bandParam.secondaryEnabled = true;

        ProfileBuilder.BufferParams bufferParam = new ProfileBuilder.BufferParams();
        bufferParam.lineCount = 256;
        bufferParam.primarySize = 128;
        bufferParam.primaryStep = 32;
        bufferParam.secondarySize = 128;
        bufferParam.secondaryStep = 32;

        ProfileBuilder prebuild = new ProfileBuilder() ;
        prebuild.general = generalParam ;
        prebuild.generalEnabled = true ;
        prebuild.gain = gainParam ;
        prebuild.gainEnabled = true ;
        prebuild.band = bandParam ;
        prebuild.bandEnabled = true ;
        prebuild.buffer = bufferParam ;
        prebuild.bufferEnabled = true ;
        ProbePreset probePreset = prebuild.build(label) ;
        ScanNode compoundNode = probePreset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString()) ;
        // Both null checks are needed because a preset without a compound node is allowed. The
        // cast throws ClassCastException if the parent is not a FlagArraySetting.
        if (compoundNode != null && compoundNode.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) compoundNode.getParent() ;
            parent.setActive(true) ;
        }
        ImageProcessor imageProcessor = new ImageProcessor() ;
        ModeTable pipeTable = new ModeTable() ;
        // B and BM use 256 lines here, matching bufferParam.lineCount used by the long-axis chain.
        // The other modes use lineCount 128 with the 32 argument.
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalParam.sampleCount,256, 0) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalParam.sampleCount,256, 0) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalParam.sampleCount, generalParam.lineCount, 32) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalParam.sampleCount, generalParam.lineCount, 32) ;
        pipeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalParam.sampleCount, generalParam.lineCount, 32) ;
        imageProcessor.source = pipeTable ;
        CaptureOptions crsOption = new CaptureOptions() ;
        crsOption.frameCount = 2 ;
        crsOption.bufferCount = 2 ;
        crsOption.configure(false, -1) ;
        // This is set after configure(...), so the final value is false whatever configure left.
        crsOption.enabled = false ;
        // The sink and the camera are built from the same CaptureOptions instance.
        imageProcessor.sink = FilterAdapter.of(crsOption) ;
        imageProcessor.camera = LensProcessor.of(crsOption) ;
        imageProcessor.output = new FrameSplitter() ;
        imageProcessor.filter = new ControlPacketBuilder() ;
        imageProcessor.scanConverter = new DelayScheduler(1) ;

        BeaconSet compounder = new BeaconSet() ;
        float[] bandFocus = new float[4] ;
        // There is one value per sample rate, so the bound 4 must match the rate entries. For
        // example, 770000/20e6 = 0.0385 and 770000/6666666.5 ≈ 0.1155.
        for (int i = 0; i < 4; i++) {
            bandFocus[i] = (float)(770000.0 / generalParam.sampleRates[i]) ;
        }
        FilterChain compoundBeacon = new FilterChain(generalParam.lineCount, generalParam.sampleCount, generalParam.clockRate, generalParam.angle, 7.0F, bandFocus, 1.0F) ;
        FilterChain compoundBeaconLongAxis = new FilterChain(bufferParam.lineCount, generalParam.sampleCount, generalParam.clockRate, generalParam.angle, 7.0F, bandFocus, 1.0F, 0.15F, false) ;

        // compoundBeacon is added without a mode key, while B and BM are mapped explicitly to the
        // long-axis chain.
        compounder.add(compoundBeacon) ;
        compounder.put(compoundBeaconLongAxis, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(compoundBeaconLongAxis, ConfigNode.ImagingMode.MODE_BM.toString()) ;

        imageProcessor.compounder = compounder ;
        probePreset.pipeline = imageProcessor ;
        return probePreset ;
    }

    /**
     * This turns a status word into compound settings. For example, status 0x88 sets bit 7 and
     * gives index (0x88 & 0x3c) >> 2 = 2, so the result is enabled with 12 degrees.
     */
    public static class CompoundParamsBuilder implements StatusSource {
        @Override
        public Map<String,Object> query(int status, int isWordSwap) {
            Map<String, Object> compoundConfig = new HashMap<>() ;
            boolean compoundOn = false ;
            // When bit 7 is clear, "compound_enabled" is absent rather than false, but the steer
            // degree is still put as 0.
            if ((status & 0x80) > 0) {
                compoundOn = true ;
                compoundConfig.put("compound_enabled", Boolean.TRUE) ;
            }
            float compoundSteerDegree = 0 ;
            if (compoundOn) {
                // bits 2..5 of the status select the steering angle
                int steerIndex = (status & 0x3c) >> 2 ;
                // Index 0 and indices 9 to 15 match no case and leave the degree at 0.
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
            // The float is autoboxed, so callers get a Float.
            compoundConfig.put("compound_steer_degree", compoundSteerDegree) ;

            return compoundConfig ;
        }
    }

    /**
     * This maps a raw value to a steer degree; any value not listed returns 0, and roundIndex is
     * not read.
     */
    public static class SteerDegreeLookup implements GainCurve {
        @Override
        public float gainAt(int roundIndex, int value) {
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
