/*
 * Describes one probe model. The constructor parses a spec string into id and variant, builds one
 * channel through createSession and createStation, and then builds the settings tree from that
 * channel. createStation fills ProfileBuilder parameter blocks with fixed values, lets PageFactory
 * create the preset, and attaches an image pipeline. createConnection gives each session a fresh
 * settings tree and a level table, and createTransport supplies its transport. channels must hold
 * the channel before buildTree runs, since buildTree reads its first entry.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WapDevice2 extends ProbeBase
{  
    /**
     * Splits the spec at its first space. The variant is the character right after the space, and
     * the id is built from the text starting three characters after it. For example, "ab c-xy"
     * gives variant 'c' and id "WAPXY". A spec shorter than the space index plus two throws.
     */
    public WapDevice2(String s)
    {
        // With no space, indexOf gives -1, so the id starts at the spec's third character and the
        // variant is its first character.
        int i = s.indexOf(" ");
        id = ("WAP" + s.substring(i + 3)).toUpperCase();
        model = "SS-6H";
        variant = s.charAt(i + 1);
        name = s;
        // The channel name joins probe type, id and transport kind with dots, and createStation
        // appends one more dot-separated mode segment. This runs before channels is assigned;
        // neither createSession nor createStation reads channels.
        ProbeChannel workChannel = createSession("" + ProbeType.PROBE_USB + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT);
        // The channel list is filled here, before buildTree, because buildTree reads
        // channels.get(0).
        channels = new ArrayList();
        channels.add(workChannel);
        tree = buildTree(); 
    }   

    @Override
    public SettingGroup buildTree()
    {
        // Each call builds new nodes. The counting node receives the whole channel list, but the
        // selector is keyed by the default channel type, so only the first channel's settings are
        // wired in here.
        ModeStates.NotifyingCount counting = new ModeStates.NotifyingCount(false, false, channels,0);
        ChannelSelector chooser = new ChannelSelector();    
        counting.addChild(chooser);
        chooser.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
   
        Settings2.LiveOption active = new Settings2.LiveOption(true, true, false);
      
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name));
        
      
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
    public BaseDevice createConnection(Transport channel)
    {
        // Builds a new settings tree rather than reusing the tree field, so each controller
        // gets its own nodes.
        ScanSession session = new ScanSession(channel);

        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        
        ConfigHolder dataMgr = ConfigHolder.create();
        GainCurve levelTable = new WapLevelTable();
        // Level lookups for this device's sessions go through WapLevelTable, whose gain depends
        // only on the code.
        dataMgr.gainCurve = levelTable;

        session.setDataHandler(dataMgr);
        // setState hands this device to the session only after the node tree and data handler are
        // in place.
        session.setState(this);
  
        return session;
    }
    
    public ProbeChannel createSession(String s)
    {
        ProbePreset config = createStation(s + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup channelSettings = config.probeSettings;
        List<ProbePreset> cfgList = new ArrayList();
        cfgList.add(config);
        // The preset list holds just the one default preset, and the item group carries that
        // preset's settings under the DEFAULT key.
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
        general.sampleRate = 60F;
        // The angle is stored in radians: toRadians(60) is about 1.0472.
        general.angle = (float)Math.toRadians(60D);
        general.enabled = false;
        int lines = 128;
        int samples = 512;
        general.width = lines;
        general.height = samples;
        
        // Each gain equals clockHz divided by the ratios entry at the same index.
        // For example, 40000000 / 9 = 4444444.5 and 40000000 / 16 = 2500000.
        general.gains[0] = 4444444.5F;
        general.gains[1] = 2500000F;
        general.gains[2] = 1666666.6F;
        general.gains[3] = 1333333.4F;
        
        // Every delay equals samples, 512, so changing samples changes all four.
        general.delays[0] = samples;
        general.delays[1] = samples;        
        general.delays[2] = samples;
        general.delays[3] = samples;
        
        general.scales[0] = 90F;
        general.scales[1] = 160F;
        general.scales[2] = 240F;
        general.scales[3] = 300F;
        general.clockHz = 40000000F;
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 24;
        general.ratios[3] = 30;
        general.grayMap = (new TableBuilder(5)).build();
        
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        // The rows repeat 20, 60, 100 and 140, the same four values set for levels and thresholds
        // below.
        gainParams.primaryTable[0][0] = 20F;
        gainParams.primaryTable[1][0] = 60F;
        gainParams.primaryTable[2][0] = 100F;
        gainParams.primaryTable[3][0] = 140F;
        gainParams.secondaryTable[0][0] = 20F;
        gainParams.secondaryTable[1][0] = 60F;
        gainParams.secondaryTable[2][0] = 100F;
        gainParams.secondaryTable[3][0] = 140F;
        // startIndex, endIndex and tableCount are all 1, matching the single filled column 0 in
        // each table row.
        gainParams.startIndex = 1;
        gainParams.endIndex = 1;
        gainParams.tableCount = 1;
        gainParams.harmonicLow = 3.2F;
        gainParams.harmonicHigh = 5F;
        // Only variantValues[0] is set, matching this single-entry curve. The other device uses 9
        // variantValues with variant 9.
        gainParams.variant = 1 ;
        gainParams.variantValues[0] = 0;
        
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 1;
        bandParams.levelCount = 4; 
        
        bandParams.levels[0] = 20F;
        bandParams.levels[1] = 60F;
        bandParams.levels[2] = 100F;
        bandParams.levels[3] = 140F;
        
        bandParams.spacing = 20;
        bandParams.minSpacing = 16;
        // Integer division: 512 * 2 / 5 = 1024 / 5 = 204, with the fraction dropped.
        bandParams.midHeight = samples * 2 / 5;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 4*16;
        bandParams.sampleCount = 4;
        bandParams.frequencies[0] = 800;
        bandParams.frequencies[1] = 1250;
        bandParams.frequencies[2] = 1600;
        bandParams.frequencies[3] = 2500; 
        bandParams.ratio = 2.5F;
        bandParams.tapCount = 16;
        // Three levels, matching the three offsets and the three angles entries.
        bandParams.order = 3;        
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 12;
        bandParams.offsets[2] = -12;
        bandParams.sideCount = 4;
                
        bandParams.thresholds[0] = 20;
        bandParams.thresholds[1] = 60;
        bandParams.thresholds[2] = 100;
        bandParams.thresholds[3] = 140;
        // Four steps, matching the four bandFrequencies entries.
        bandParams.bandCount = 4;
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 1600;
        bandParams.bandFrequencies[2] = 2000;
        bandParams.bandFrequencies[3] = 2500; 
        bandParams.bandDivider = 8;
        bandParams.gainScale = 2.5F;
        bandParams.weightCount = 3;        
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 12;
        bandParams.angles[2] = -12;
        bandParams.phaseCount = 3;

        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        
        bandParams.enabledA = true;
        bandParams.enabledB = true;
        
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gainParams;
        builder.simpleMode = true;
        builder.longSettings = bandParams;
        builder.fullMode = true;
        
        ProbePreset config = builder.createPage(s);
        
        // The COMPOUND node is activated only if it is present and its getParent is non-null,
        // which for a ScanNode means terminal and not suppressed. The cast throws
        // ClassCastException if that node is not a FlagArraySetting.
        ScanNode potentialNode = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(potentialNode != null && potentialNode.getParent() != null) 
            ((SettingTypes.FlagArraySetting)potentialNode.getParent()).setActive(true);   
    
        CaptureOptions captureBuilder = new CaptureOptions();
        captureBuilder.rows = 2;
        captureBuilder.cols = 2;
        captureBuilder.configure(false, -1);
        
        // Set after configure, so enabled ends false whatever configure did with it.
        captureBuilder.enabled = false;
        ImageProcessor dataPipeline = new ImageRenderer();
        
        // One table built from samples, lines and 32 serves every mode, unlike the per-mode table
        // of the other device.
        ModeTable table = ModeTable.create(samples, lines, 32);
        
        dataPipeline.source = table;
        // Sink and camera both wrap the same captureBuilder instance.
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
        public byte[] buildPacket(ScanSession session, int row)
        {
            // Returns the ByteSource packet for the row unchanged.
            byte[] rows = super.buildPacket(session, row);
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
            // The row is ignored. For example, gainAt(3, 0x81) is 7.0, gainAt(3, 0x83) is -7.0,
            // and any other code gives 0.0.
            if(code == 0x81)
                return 7.0F;
            if(code == 0x83)
                return -7.0F;
        
            return 0.0F;
        }
    }
}
