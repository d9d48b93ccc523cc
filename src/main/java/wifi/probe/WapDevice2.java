package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.scheduling.DelayScheduler;

public class WapDevice2 extends ProbeBase
{  
    /**
     * Splits the spec at its first space. The suffix is the character right after the space, and
     * the name is built from the text starting three characters after it. For example, "ab c-xy"
     * gives suffix 'c' and name "WAPXY". A spec shorter than the space index plus two throws.
     */
    public WapDevice2(String s)
    {
        int i = s.indexOf(" ");
        name = ("WAP" + s.substring(i + 3)).toUpperCase();
        model = "SS-6H";
        suffix = s.charAt(i + 1);
        spec = s;
        ProbeChannel workChannel = createSession("" + ProbeType.PROBE_USB + "." + getKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT);
        // The channel list is filled here, before buildSettings, because buildSettings reads
        // channels.get(0).
        channels = new ArrayList();
        channels.add(workChannel);
        settings = buildSettings(); 
    }   

    @Override
    public SettingGroup buildSettings()
    {
        ModeStates.NotifyingCount counting = new ModeStates.NotifyingCount(false, false, channels,0);
        ChannelSelector chooser = new ChannelSelector();    
        counting.addChild(chooser);
        chooser.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
   
        Settings2.LiveOption active = new Settings2.LiveOption(true, true, false);
      
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), parseAddress(spec));
        
      
        return SettingGroup.of(module, active, counting);
    }

    @Override
    public Transport createTransport()
    {
        ProbeSession controlSession = new ProbeSession();
        controlSession.attachSocket(new Ss6hProfile());
        return controlSession;
    }

    @Override
    public BaseDevice createController(Transport channel)
    {
        // Builds a new settings tree rather than reusing the settings field, so each controller
        // gets its own nodes.
        ScanSession session = new ScanSession(channel);

        session.setNodeTree(NodeRegistry.fromTree(buildSettings()));
        
        ConfigHolder dataMgr = ConfigFactory.create();
        GainCurve levelTable = new WapLevelTable();
        dataMgr.levelTable = levelTable;

        session.setDataHandler(dataMgr);
        session.probe = this;
  
        return session;
    }
    
    public ProbeChannel createSession(String s)
    {
        ProbePreset config = createStation(s + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup channelSettings = config.probeSettings;
        List<ProbePreset> cfgList = new ArrayList();
        cfgList.add(config);
        ScanNode profileSelector = new Settings2.BuildInPaOption(true, false, cfgList,false);
        ItemGroup node = new ItemGroup();
        node.putStream(channelSettings, ItemGroup.PresetKey.DEFAULT.toString());
        profileSelector.addChild(node);
        SettingGroup defaultStream = SettingGroup.of(profileSelector);
        return new ProbeChannel(s, defaultStream, config);
    }
   
    public ProbePreset createStation(String s)
    {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.angle = 60F;
        // Always 60 degrees expressed in radians, about 1.0472.
        general.angleRadians = (float)Math.toRadians(60D);
        general.flipped = false;
        int lines = 128;
        int samples = 512;
        general.lineCount = lines;
        general.sampleCount = samples;
        
        // Each frequency equals sampleRate divided by the channelCounts entry at the same index.
        // For example, 40000000 / 9 = 4444444.5 and 40000000 / 16 = 2500000.
        general.frequencies[0] = 4444444.5F;
        general.frequencies[1] = 2500000F;
        general.frequencies[2] = 1666666.6F;
        general.frequencies[3] = 1333333.4F;
        
        general.sampleCounts[0] = samples;
        general.sampleCounts[1] = samples;        
        general.sampleCounts[2] = samples;
        general.sampleCounts[3] = samples;
        
        general.depthLimits[0] = 90F;
        general.depthLimits[1] = 160F;
        general.depthLimits[2] = 240F;
        general.depthLimits[3] = 300F;
        general.sampleRate = 40000000F;
        general.channelCounts[0] = 9;
        general.channelCounts[1] = 16;
        general.channelCounts[2] = 24;
        general.channelCounts[3] = 30;
        general.tables = (new TableBuilder(5)).build();
        
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.depthRows[0][0] = 20F;
        gainParams.depthRows[1][0] = 60F;
        gainParams.depthRows[2][0] = 100F;
        gainParams.depthRows[3][0] = 140F;
        gainParams.levelRows[0][0] = 20F;
        gainParams.levelRows[1][0] = 60F;
        gainParams.levelRows[2][0] = 100F;
        gainParams.levelRows[3][0] = 140F;
        gainParams.startIndex = 1;
        gainParams.stepCount = 1;
        gainParams.rowCount = 1;
        gainParams.maxGain = 3.2F;
        gainParams.minGain = 5F;
        // Only offsets[0] is set, matching this single-entry curve. The other device uses 9
        // offsets with curveType 9.
        gainParams.curveType = 1 ;
        gainParams.offsets[0] = 0;
        
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.bandIndex = 1;
        bandParams.bandCount = 4; 
        
        bandParams.bandLevels[0] = 20F;
        bandParams.bandLevels[1] = 60F;
        bandParams.bandLevels[2] = 100F;
        bandParams.bandLevels[3] = 140F;
        
        bandParams.lowLevel = 20;
        bandParams.blockSize = 16;
        // Integer division: 512 * 2 / 5 = 204.
        bandParams.windowSize = samples * 2 / 5;
        bandParams.stride = 16;
        bandParams.depth = 4*16;
        bandParams.lineCount = 4;
        bandParams.bandFrequencies[0] = 800;
        bandParams.bandFrequencies[1] = 1250;
        bandParams.bandFrequencies[2] = 1600;
        bandParams.bandFrequencies[3] = 2500; 
        bandParams.scale = 2.5F;
        bandParams.sampleCount = 16;
        // Three levels, matching the three bandOffsets and the three shifts entries.
        bandParams.levelCount = 3;        
        bandParams.bandOffsets[0] = 0;
        bandParams.bandOffsets[1] = 12;
        bandParams.bandOffsets[2] = -12;
        bandParams.channelCount = 4;
                
        bandParams.thresholds[0] = 20F;
        bandParams.thresholds[1] = 60F;
        bandParams.thresholds[2] = 100F;
        bandParams.thresholds[3] = 140F;
        // Four steps, matching the four rates entries.
        bandParams.stepCount = 4;
        bandParams.rates[0] = 1250;
        bandParams.rates[1] = 1600;
        bandParams.rates[2] = 2000;
        bandParams.rates[3] = 2500; 
        bandParams.repeat = 8;
        bandParams.ratio = 2.5F;
        bandParams.shift = 3;        
        bandParams.shifts[0] = 0;
        bandParams.shifts[1] = 12;
        bandParams.shifts[2] = -12;
        bandParams.gainSteps = 3;

        bandParams.palette[0] = 255;
        bandParams.palette[1] = 128;
        bandParams.palette[2] = 64;
        
        bandParams.enabled = true;
        bandParams.active = true;
        
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gainParams;
        builder.gainEnabled = true;
        builder.band = bandParams;
        builder.bandEnabled = true;
        
        ProbePreset config = builder.build(s);
        
        ScanNode potentialNode = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // getParent is non-null only for a terminal, unsuppressed node. The cast throws
        // ClassCastException if that node is not a FlagArraySetting.
        if(potentialNode != null && potentialNode.getParent() != null) 
            ((SettingTypes.FlagArraySetting)potentialNode.getParent()).setActive(true);   
    
        CaptureOptions captureBuilder = new CaptureOptions();
        captureBuilder.frameCount = 2;
        captureBuilder.channelCount = 2;
        captureBuilder.configure(false, -1);
        
        captureBuilder.enabled = false;
        ImageProcessor dataPipeline = new ImageRenderer();
        
        // The 128-line, 512-sample grid with 32 as its last argument. Here it is built by a
        // factory, not per mode.
        ModeTable table = ModeTable.create(samples, lines, 32);
        
        dataPipeline.source = table;
        dataPipeline.sink = FilterAdapter.of(captureBuilder);
        dataPipeline.camera = LensProcessor.of(captureBuilder);
        dataPipeline.output = new FrameSplitter();
        dataPipeline.filter = new WapByteEncoder();
        dataPipeline.scanConverter = new DelayScheduler(0);
        
        config.pipeline = dataPipeline;    
        
        return config;                
    }
    
    public static class WapByteEncoder extends ByteSource
    {
        public WapByteEncoder()
        {
            super();       
        }

        @Override
        public byte[] encodeRow(ScanSession session, int row)
        {
            // Passes the base encoding through unchanged.
            byte[] rows = super.encodeRow(session, row);
            return rows;
        }
    }
      
    public static class WapLevelTable implements GainCurve
    {
        public WapLevelTable()
        {
        }

        @Override
        public float gainAt(int row, int code)
        {
            // The row is ignored. Only codes 0x81 and 0x83 give a nonzero gain of +7 and -7; every
            // other code gives 0.
            if(code == 0x81)
                return 7.0F;
            if(code == 0x83)
                return -7.0F;
        
            return 0.0F;
        }
    }
}
