/*
 * Describes a second probe model built the same way as the WAP device: parse the spec, build one
 * channel through createSession and createStation, then build the settings tree from that channel.
 * It differs in its WiFi probe type, its ProbeConnection2 transport and its WhpLevelTable. It also
 * differs in createStation, which supplies buffer settings, a per-mode table and a BeaconSet of
 * two FilterChain instances for the pipeline. channels must be set before buildTree, which reads
 * its first entry.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public  class WhpDevice3 extends ProbeBase
{     
    /**
     * Parses the spec the same way as the WAP device: the variant is the character after the first
     * space, and the id is the text three characters past it, uppercased.
     */
    public WhpDevice3(String s)
    {
        // With no space, indexOf gives -1, so the id then starts at the third character and the
        // variant is the first.
        int i = s.indexOf(" ");
        id = ("WHP" + s.substring(i + 3)).toUpperCase();
        model = "SH-2R";
        variant = s.charAt(i + 1);
        name = s;
        // createSession runs before channels is assigned; neither it nor createStation reads
        // channels.
        ProbeChannel workChannel = createSession("" + ProbeType.PROBE_WIFI + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT);
        // The channel must be in the list before buildTree, which reads channels.get(0).
        channels = new ArrayList();
        channels.add(workChannel);
        tree = buildTree();
    }   
    
    @Override
    public SettingGroup buildTree()
    {
        // A TransducerOption takes the counting role here. Every call builds new nodes, so the
        // tree built in createConnection is separate from the tree field.
        Settings2.TransducerOption counting = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector chooser = new ChannelSelector();    
        counting.addChild(chooser);
        chooser.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        
        Settings2.LiveOption active = new Settings2.LiveOption(true, true, false);
    
    
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name));
    
        return SettingGroup.of(module, active, counting);
    }
   

    @Override
    public BaseDevice createConnection(Transport channel)
    {
        // A new tree is built per connection rather than reusing the tree field, so sessions do
        // not share nodes.
        ScanSession session = new ScanSession(channel);
        
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
         
        
        ConfigHolder dataMgr = ConfigHolder.create();
        // Sessions of this device look up levels through WhpLevelTable.
        GainCurve levelTable = new WhpLevelTable();
        dataMgr.gainCurve = levelTable;

        session.setDataHandler(dataMgr);
        session.setState(this);
  
        return session;
    }

    @Override
    public Transport createTransport()
    {
        // Unlike the WAP device, the transport is a ProbeConnection2 with no socket attached here.
        return new ProbeConnection2();
    }
    
    public ProbeChannel createSession(String s)
    {
        ProbePreset config = createStation(s + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup channelSettings = config.probeSettings;
        List<ProbePreset> cfgList = new ArrayList();
        cfgList.add(config);
        // The first flag is false here, where the WAP device passes true.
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
        // Half the sample rate of the WAP device; the angle is a literal rather than a toRadians
        // result.
        general.sampleRate = 30F;
        general.angle = 0.6401868F;
        general.enabled = false;
        int lines = 128;
        int samples = 512;
        general.width = lines;
        general.height = samples;
                        
        // Each gain equals clockHz divided by the matching ratios entry. For
        // example, 80000000 / 2 = 40000000 and 80000000 / 6 = 13333333.
        general.gains[0] = 40000000F;
        general.gains[1] = 20000000F;
        general.gains[2] = 13333333F;
        general.gains[3] = 10000000F;
        
        // All four delays are 502, not the sample count used by the WAP device.
        general.delays[0] = 502;
        general.delays[1] = 502;        
        general.delays[2] = 502;
        general.delays[3] = 502;
        
        general.scales[0] = 10F;
        general.scales[1] = 20F;
        general.scales[2] = 30F;
        general.scales[3] = 40F;
        general.clockHz = 80000000F;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;
        general.grayMap = (new TableBuilder(5)).build();
        
        // The rows repeat 3, 6, 12 and 20, the same four values set for levels and thresholds
        // below.
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.primaryTable[0][0] = 3F;
        gainParams.primaryTable[1][0] = 6F;
        gainParams.primaryTable[2][0] = 12F;
        gainParams.primaryTable[3][0] = 20F;
        gainParams.secondaryTable[0][0] = 3F;
        gainParams.secondaryTable[1][0] = 6F;
        gainParams.secondaryTable[2][0] = 12F;
        gainParams.secondaryTable[3][0] = 20F;
        // Unlike the WAP device, startIndex is 0 while endIndex stays 1.
        gainParams.startIndex = 0;
        gainParams.endIndex = 1;
        gainParams.tableCount = 1;
        gainParams.harmonicHigh = 16F;
        gainParams.harmonicLow = 20F;
        // Nine curve offsets are filled to match variant 9, and each nonzero offset appears with
        // both signs.
        gainParams.variant = 9;
        gainParams.variantValues = new int[9];
        gainParams.variantValues[0] = 0;
        gainParams.variantValues[1] = 7;
        gainParams.variantValues[2] = 12;
        gainParams.variantValues[3] = -7;
        gainParams.variantValues[4] = -12;
        gainParams.variantValues[5] = 18;
        gainParams.variantValues[6] = -18;
        gainParams.variantValues[7] = 24;
        gainParams.variantValues[8] = -24;             
        
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 0;
        bandParams.levelCount = 4;        
        bandParams.levels[0] = 3F;
        bandParams.levels[1] = 6F;
        bandParams.levels[2] = 12F;
        bandParams.levels[3] = 20F;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // 512 / 2 = 256, where the WAP device uses two fifths of the samples.
        bandParams.midHeight = samples / 2;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 4*16;
        bandParams.sampleCount = 4;
        bandParams.frequencies[0] = 1000;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 2500; 
        bandParams.frequencies[3] = 4000;
        bandParams.ratio = 10F;
        bandParams.tapCount = 16;
        // Five levels (order), matching the five offsets and the five angles entries.
        bandParams.order = 5;        
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 7;
        bandParams.offsets[2] = 12;
        bandParams.offsets[3] = -7;
        bandParams.offsets[4] = -12;
        bandParams.sideCount = 4;
                
        bandParams.thresholds[0] = 3;
        bandParams.thresholds[1] = 6;
        bandParams.thresholds[2] = 12;
        bandParams.thresholds[3] = 20;
        // Eight steps (bandCount), matching the eight bandFrequencies entries.
        bandParams.bandCount = 8;
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 2000;
        bandParams.bandFrequencies[2] = 3200; 
        bandParams.bandFrequencies[3] = 4000;                
        bandParams.bandFrequencies[4] = 2500;
        bandParams.bandFrequencies[5] = 4000;        
        bandParams.bandFrequencies[6] = 6400; 
        bandParams.bandFrequencies[7] = 8000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 10F;
        // weightCount equals the five angles entries filled below, while phaseCount stays 3 to
        // match the three tones entries.
        bandParams.weightCount = 5;        
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 7;
        bandParams.angles[2] = 12;
        bandParams.angles[3] = -7;
        bandParams.angles[4] = -12;
        bandParams.phaseCount = 3;

        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        
        bandParams.enabledA = true;
        bandParams.enabledB = true;
        
        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        // With 512 samples, this gives a depth of 256, and both c and e are 512
        // / 16 = 32.
        bufferParams.a = samples / 2;
        // b and d both take lines, 128.
        bufferParams.b = lines;
        bufferParams.c = samples / 16;
        
        bufferParams.d = lines;
        bufferParams.e = samples / 16;
        
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gainParams;
        builder.simpleMode = true;
        builder.longSettings = bandParams;
        builder.fullMode = true;
        // omitBase and extraSettings are set only in this device's builder.
        builder.omitBase = true;
        builder.extraSettings = bufferParams;
        
        ProbePreset config = builder.createPage(s);
        
        // This is the same COMPOUND activation as in the WAP device: it happens only when the node
        // exists and its getParent is non-null, meaning terminal and not suppressed. The cast
        // throws ClassCastException for any other node type.
        ScanNode potentialNode = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(potentialNode != null && potentialNode.getParent() != null) 
            ((SettingTypes.FlagArraySetting)potentialNode.getParent()).setActive(true);
        
        ImageProcessor dataPipeline = new ImageProcessor();
        
        ModeTable table = new ModeTable();
        
        // MODE_B and MODE_BM take 256 and 0, where the other three modes take lines (128) and 32.
        // The value 256 equals bufferParams.a, the width later given to f2, which is put under
        // these same two mode names.
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), samples, 256, 0); 
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), samples, 256, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), samples, lines, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), samples, lines, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), samples, lines, 32);
            
        dataPipeline.source = table;
        
        CaptureOptions captureBuilder = new CaptureOptions();
        captureBuilder.rows = 2;
        captureBuilder.cols = 2;
        captureBuilder.configure(false, -1);
        
        // Set after configure, so enabled ends false whatever configure did with it.
        captureBuilder.enabled = false;
        dataPipeline.sink = FilterAdapter.of(captureBuilder);

        dataPipeline.camera = LensProcessor.of(captureBuilder);
        dataPipeline.output = new FrameSplitter();
        dataPipeline.filter = new ControlPacketBuilder();
        // The scheduler argument is 1 here and 0 in the WAP device.
        dataPipeline.scanConverter = new DelayScheduler(1);
              
        BeaconSet compound = new BeaconSet();
        float[] tmp = new float[4];
               
        // scale factor for each transmit frequency
        for(int j=0;j < 4;j++)
        {
            float freq = general.gains[j];
            // With these frequencies, the factors are 0.01925, 0.0385, about 0.05775 and 0.077.
            // The loop bound 4 must not exceed the tmp or gains length.
            tmp[j] = (float)(770000.0D/freq);
        }
         
        // Both chains get the same tmp array and the same height, rate, angle and constants. They
        // differ only in width: general.width (128) for f1 and bufferParams.a (256) for f2.
        FilterChain f1 = new FilterChain(general.width, general.height, general.sampleRate, general.angle,7F, tmp,0.4F);
        FilterChain f2 = new FilterChain(bufferParams.a, general.height, general.sampleRate, general.angle,7F, tmp,0.4F);
        
        // f1 is added without a mode key, while f2 is registered under MODE_B and MODE_BM, the two
        // modes whose table entries use 256.
        compound.add(f1);                                                               
        compound.put(f2, "" + ConfigNode.ImagingMode.MODE_B);
        compound.put(f2, "" + ConfigNode.ImagingMode.MODE_BM);
        // The WAP pipeline sets no compounder; only this device assigns one.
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
            // The row is ignored. For example, gainAt(0, 0x90) gives 7.0 and gainAt(0, 0xa0) gives
            // -7.0, while any other code, including the WAP codes 0x81 and 0x83, gives 0.0.
            if(code == 0x90)
                return 7.0F;
            if(code == 0xa0)
                return -7.0F;
        
            return 0.0F;
        }
    }
}
