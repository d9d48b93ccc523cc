package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.scheduling.DelayScheduler;

public  class WhpDevice3 extends ProbeBase
{     
    /**
     * Parses the spec the same way as the WAP device: the suffix is the character after the first
     * space, and the name is the text three characters past it, uppercased.
     */
    public WhpDevice3(String s)
    {
        int i = s.indexOf(" ");
        name = ("WHP" + s.substring(i + 3)).toUpperCase();
        model = "SH-2R";
        suffix = s.charAt(i + 1);
        spec = s;
        ProbeChannel workChannel = createSession("" + ProbeType.PROBE_WIFI + "." + getKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT);
        // The channel must be in the list before buildSettings, which reads channels.get(0).
        channels = new ArrayList();
        channels.add(workChannel);
        settings = buildSettings();
    }   
    
    @Override
    public SettingGroup buildSettings()
    {
        Settings2.TransducerOption counting = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector chooser = new ChannelSelector();    
        counting.addChild(chooser);
        chooser.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        
        Settings2.LiveOption active = new Settings2.LiveOption(true, true, false);
    
    
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), parseAddress(spec));
    
        return SettingGroup.of(module, active, counting);
    }
   

    @Override
    public BaseDevice createController(Transport channel)
    {
        ScanSession session = new ScanSession(channel);
        
        // The session receives a fresh settings tree, separate from the settings field.
        session.setNodeTree(NodeRegistry.fromTree(buildSettings()));
         
        
        ConfigHolder dataMgr = ProfileFactoryWifi.create();
        GainCurve levelTable = new WhpLevelTable();
        dataMgr.levelTable = levelTable;

        session.setDataHandler(dataMgr);
        session.probe = this;
  
        return session;
    }

    @Override
    public Transport createTransport()
    {
        return new HostTransport();
    }
    
    public ProbeChannel createSession(String s)
    {
        ProbePreset config = createStation(s + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup channelSettings = config.probeSettings;
        List<ProbePreset> cfgList = new ArrayList();
        cfgList.add(config);
        ScanNode profileSelector = new Settings2.BuildInPaOption(false, false, cfgList,false);
        ItemGroup node = new ItemGroup();
        node.putStream(channelSettings, ItemGroup.PresetKey.DEFAULT.toString());
        profileSelector.addChild(node);
        SettingGroup defaultStream = SettingGroup.of(profileSelector);
        return new ProbeChannel(s, defaultStream, config);
    }
    
    public ProbePreset createStation(String s)
    {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.angle = 30F;
        general.angleRadians = 0.6401868F;
        general.flipped = false;
        int lines = 128;
        int samples = 512;
        general.lineCount = lines;
        general.sampleCount = samples;
                        
        // Each frequency equals sampleRate divided by the matching channelCounts entry. For
        // example, 80000000 / 2 = 40000000 and 80000000 / 6 = 13333333.
        general.frequencies[0] = 40000000F;
        general.frequencies[1] = 20000000F;
        general.frequencies[2] = 13333333F;
        general.frequencies[3] = 10000000F;
        
        general.sampleCounts[0] = 502;
        general.sampleCounts[1] = 502;        
        general.sampleCounts[2] = 502;
        general.sampleCounts[3] = 502;
        
        general.depthLimits[0] = 10F;
        general.depthLimits[1] = 20F;
        general.depthLimits[2] = 30F;
        general.depthLimits[3] = 40F;
        general.sampleRate = 80000000F;
        general.channelCounts[0] = 2;
        general.channelCounts[1] = 4;
        general.channelCounts[2] = 6;
        general.channelCounts[3] = 8;
        general.tables = (new TableBuilder(5)).build();
        
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.depthRows[0][0] = 3F;
        gainParams.depthRows[1][0] = 6F;
        gainParams.depthRows[2][0] = 12F;
        gainParams.depthRows[3][0] = 20F;
        gainParams.levelRows[0][0] = 3F;
        gainParams.levelRows[1][0] = 6F;
        gainParams.levelRows[2][0] = 12F;
        gainParams.levelRows[3][0] = 20F;
        gainParams.startIndex = 0;
        gainParams.stepCount = 1;
        gainParams.rowCount = 1;
        gainParams.maxGain = 16F;
        gainParams.minGain = 20F;
        // Nine curve offsets are filled to match curveType 9, and each nonzero offset appears with
        // both signs.
        gainParams.curveType = 9;
        gainParams.offsets[0] = 0;
        gainParams.offsets[1] = 7;
        gainParams.offsets[2] = 12;
        gainParams.offsets[3] = -7;
        gainParams.offsets[4] = -12;
        gainParams.offsets[5] = 18;
        gainParams.offsets[6] = -18;
        gainParams.offsets[7] = 24;
        gainParams.offsets[8] = -24;             
        
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.bandIndex = 0;
        bandParams.bandCount = 4;        
        bandParams.bandLevels[0] = 3F;
        bandParams.bandLevels[1] = 6F;
        bandParams.bandLevels[2] = 12F;
        bandParams.bandLevels[3] = 20F;
        bandParams.lowLevel = 10;
        bandParams.blockSize = 16;
        // Integer division gives 256 samples.
        bandParams.windowSize = samples / 2;
        bandParams.stride = 16;
        bandParams.depth = 4*16;
        bandParams.lineCount = 4;
        bandParams.bandFrequencies[0] = 1000;
        bandParams.bandFrequencies[1] = 1600;
        bandParams.bandFrequencies[2] = 2500; 
        bandParams.bandFrequencies[3] = 4000;
        bandParams.scale = 10F;
        bandParams.sampleCount = 16;
        // Five levels, matching the five bandOffsets and the five shifts entries.
        bandParams.levelCount = 5;        
        bandParams.bandOffsets[0] = 0;
        bandParams.bandOffsets[1] = 7;
        bandParams.bandOffsets[2] = 12;
        bandParams.bandOffsets[3] = -7;
        bandParams.bandOffsets[4] = -12;
        bandParams.channelCount = 4;
                
        bandParams.thresholds[0] = 3F;
        bandParams.thresholds[1] = 6F;
        bandParams.thresholds[2] = 12F;
        bandParams.thresholds[3] = 20F;
        // Eight steps, matching the eight rates entries.
        bandParams.stepCount = 8;
        bandParams.rates[0] = 1250;
        bandParams.rates[1] = 2000;
        bandParams.rates[2] = 3200; 
        bandParams.rates[3] = 4000;                
        bandParams.rates[4] = 2500;
        bandParams.rates[5] = 4000;        
        bandParams.rates[6] = 6400; 
        bandParams.rates[7] = 8000;
        bandParams.repeat = 8;
        bandParams.ratio = 10F;
        bandParams.shift = 5;        
        bandParams.shifts[0] = 0;
        bandParams.shifts[1] = 7;
        bandParams.shifts[2] = 12;
        bandParams.shifts[3] = -7;
        bandParams.shifts[4] = -12;
        bandParams.gainSteps = 3;

        bandParams.palette[0] = 255;
        bandParams.palette[1] = 128;
        bandParams.palette[2] = 64;
        
        bandParams.enabled = true;
        bandParams.active = true;
        
        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        // With 512 samples, this gives a depth of 256, and both bufferLines and batchSize are 512
        // / 16 = 32.
        bufferParams.sampleDepth = samples / 2;
        bufferParams.lineLength = lines;
        bufferParams.bufferLines = samples / 16;
        
        bufferParams.frameLength = lines;
        bufferParams.batchSize = samples / 16;
        
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gainParams;
        builder.gainEnabled = true;
        builder.band = bandParams;
        builder.bandEnabled = true;
        builder.bufferEnabled = true;
        builder.buffer = bufferParams;
        
        ProbePreset config = builder.build(s);
        
        ScanNode potentialNode = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Only a terminal, unsuppressed node returns a parent. The cast throws ClassCastException
        // if that node is not a FlagArraySetting.
        if(potentialNode != null && potentialNode.getParent() != null) 
            ((SettingTypes.FlagArraySetting)potentialNode.getParent()).setActive(true);
        
        ImageProcessor dataPipeline = new ImageProcessor();
        
        ModeTable table = new ModeTable();
        
        // B and BM use 256 rows with 0 as the last argument, which matches the 256-sample f2 chain
        // attached to those modes below. The remaining modes use 128 lines with 32.
        table.add(ConfigNode.ImagingMode.MODE_B.toString(), samples, 256, 0); 
        table.add(ConfigNode.ImagingMode.MODE_BM.toString(), samples, 256, 0);
        table.add(ConfigNode.ImagingMode.MODE_BC.toString(), samples, lines, 32);
        table.add(ConfigNode.ImagingMode.MODE_BP.toString(), samples, lines, 32);
        table.add(ConfigNode.ImagingMode.MODE_BD.toString(), samples, lines, 32);
            
        dataPipeline.source = table;
        
        CaptureOptions captureBuilder = new CaptureOptions();
        captureBuilder.frameCount = 2;
        captureBuilder.channelCount = 2;
        captureBuilder.configure(false, -1);
        
        captureBuilder.enabled = false;
        dataPipeline.sink = FilterAdapter.of(captureBuilder);

        dataPipeline.camera = LensProcessor.of(captureBuilder);
        dataPipeline.output = new FrameSplitter();
        dataPipeline.filter = new ControlPacketBuilder();
        dataPipeline.scanConverter = new DelayScheduler(1);
              
        BeaconSet compound = new BeaconSet();
        float[] tmp = new float[4];
               
        // scale factor for each transmit frequency
        for(int j=0;j < 4;j++)
        {
            float freq = general.frequencies[j];
            // With these frequencies, the factors are 0.01925, 0.0385, about 0.05775 and 0.077.
            // The loop bound 4 must not exceed the tmp or frequencies length.
            tmp[j] = (float)(770000.0D/freq);
        }
         
        // f1 uses 128 lines and f2 uses the 256 buffer depth, so the two chains differ only in
        // their first argument.
        FilterChain f1 = new FilterChain(general.lineCount, general.sampleCount, general.angle, general.angleRadians,7F, tmp,0.4F);
        FilterChain f2 = new FilterChain(bufferParams.sampleDepth, general.sampleCount, general.angle, general.angleRadians,7F, tmp,0.4F);
        
        // f1 is the default for every mode. f2 replaces it only for modes B and BM.
        compound.add(f1);                                                               
        compound.addFor(f2, "" + ConfigNode.ImagingMode.MODE_B);
        compound.addFor(f2, "" + ConfigNode.ImagingMode.MODE_BM);
        dataPipeline.compounder = compound;         
        config.pipeline = dataPipeline;    
        
        return config;        
    }
    public static class WhpLevelTable implements GainCurve
    {
        public WhpLevelTable()
        {
        }

        @Override
        public float gainAt(int row, int code)
        {
            // The row is ignored. Only codes 0x90 and 0xa0 give a nonzero gain of +7 and -7; every
            // other code gives 0.
            if(code == 0x90)
                return 7.0F;
            if(code == 0xa0)
                return -7.0F;
        
            return 0.0F;
        }
    }
}
