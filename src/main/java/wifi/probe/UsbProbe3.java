package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UsbProbe3 extends ProbeBase {

	public UsbProbe3(String name)
	{
		// The text after the first space is read by position: the next character is the channel,
		// and the label starts two characters after it. For "P A-7" the label is "ULC7" and the
		// channel is 'A'. With no space, pos is -1, the label starts at index 2 and the channel is
		// the first character.
		int pos=name.indexOf(" ");
		id=("ULC"+name.substring(pos+3)).toUpperCase();
		model="UL-1HS";
		variant=name.charAt(pos+1);
		this.name=name;
		//init channels
		ProbeChannel ch=createProbe(ProbeType.PROBE_USB+"."+getId()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT);
		// buildTree reads channels.get(0) and name, so both must be set before tree is
		// built.
		channels=new ArrayList<ProbeChannel>();
		channels.add(ch);
		
		//create base config
		tree=buildTree();
	}
	
	@Override
	public SettingGroup buildTree()
	{
		//create channel related sub settings
		ScanNode chSetting=new ModeStates.NotifyingCount(false,false,channels,0);
		ChannelSelector selector=new ChannelSelector();
		chSetting.addChild(selector);
		// The first channel's settings are selected, so an empty channel list makes this throw.
		selector.putStream(channels.get(0).settings,ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
		ModeStates.NotifyingFlag scan=new ModeStates.NotifyingFlag(true,true,false);
		SettingGroup probeSetting=SettingGroup.of(new WifiChannels.WifiModule(true, false,  ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),ProbeBase.probeTag(name)),scan,chSetting);
		
		return probeSetting;
	}

	@Override
	public BaseDevice createConnection(Transport transport) {
		ScanSession session=new ScanSession(transport);
		// A new settings tree is built on each call instead of reusing the tree field.
		session.setNodeTree(NodeRegistry.fromTree(buildTree()));
		ConfigHolder handler=ConfigHolder.create();
		handler.gainCurve=new UsbGainTable();
		session.setDataHandler(handler);
		session.setState(this);
		return session;
	}
	
	@Override
	public Transport createTransport()
	{
		ProbeSession session=new ProbeSession();
		// Every call creates a new ProbeSession with its own TcpSocket.
		session.attachSocket(new DeviceProfile());
		return session;
	}
	
	public ProbeChannel createProbe(String prefix)
	{
		// The profile name is the channel prefix plus the DEFAULT mode after a dot.
		ProbePreset profile=buildProfile(prefix+"."+ProbePreset.Mode.DEFAULT);

		//config for profile
		SettingGroup probe_config=profile.probeSettings;
		
		List<ProbePreset> profileList=new ArrayList<ProbePreset>();
		profileList.add(profile);
		ScanNode profileSelector=new Settings2.BuildInPaOption(false,false,profileList,false);
		ItemGroup profileGroup=new ItemGroup();
		profileGroup.putStream(probe_config, ItemGroup.PresetKey.DEFAULT.toString());
		profileSelector.addChild(profileGroup);
		SettingGroup probeSettings=SettingGroup.of(profileSelector);

		ProbeChannel probe=new ProbeChannel(prefix,probeSettings,profile);
		
		return probe;
	}

	public ProbePreset buildProfile(String prefix)
	{
		int sg_freq_num=4;
		int sg_command_num=5;
		
		/*
		 * base settings
		 */
		ProfileBuilder.GeneralSettings gs=new ProfileBuilder.GeneralSettings();
		gs.sampleRate=100e3f;
		gs.txFrequency=38.4f;
		gs.angle=AngleMath.computeAngle(gs.txFrequency);
		gs.enabled=true;
		gs.width=128;
		gs.height=512;
		gs.gains[0]=20e6f;
		gs.gains[1]=10e6f;
		gs.gains[2]=20e6f/3;
		gs.gains[3]=4e6f;
		gs.delays[0]=502;
		gs.delays[1]=502;
		gs.delays[2]=502;
		gs.delays[3]=502;
		// 4e6 * 10 = 40e6.
		gs.clockHz=gs.gains[3]*10;
		gs.scales[0]=20f;gs.scales[1]=40f;gs.scales[2]=60f;gs.scales[3]=100f;
		gs.ratios[0]=2;gs.ratios[1]=4;gs.ratios[2]=6;gs.ratios[3]=10;
		gs.grayMap=new TableBuilder(sg_command_num).build();
		
		/*
		 * gain settings
		 */
		ProfileBuilder.GainParams gs2=new ProfileBuilder.GainParams();
		gs2.startIndex=0;
		// Only the first column of each row is set, and tableCount is 1.
		gs2.primaryTable[0][0]=6; gs2.primaryTable[1][0]=12; gs2.primaryTable[2][0]=20; gs2.primaryTable[3][0]=25;
		gs2.tableCount=1;
		gs2.secondaryTable[0][0]=6; gs2.secondaryTable[1][0]=12; gs2.secondaryTable[2][0]=20; gs2.secondaryTable[3][0]=25;
		gs2.harmonicLow=0.5f*15;
		gs2.harmonicHigh=10;
		gs2.variant=3;
		gs2.variantValues[0]=0;gs2.variantValues[1]=7;gs2.variantValues[2]=-7;

		/*
		 * band settings
		 */
		ProfileBuilder.BandParams bs=new ProfileBuilder.BandParams();
		bs.minIndex=0;
		bs.levelCount=4;
		bs.levels[0]=6;bs.levels[1]=12;bs.levels[2]=20;bs.levels[3]=25;
		bs.spacing=10;
		bs.minSpacing=16;
		// 512 / 2 = 256, derived from height.
		bs.midHeight=gs.height/2;
		bs.maxSpacing=16;
		bs.maxLimit=64;
		bs.sampleCount=16/4;
		
		bs.frequencies[0]=1250;
		bs.frequencies[1]=2000;
		bs.frequencies[2]=3200;
		bs.frequencies[3]=4000;
		
		bs.ratio=6.6666665f;
		bs.ratioChoiceCount=4;
		bs.ratioChoices[0]=6.6666665f;bs.ratioChoices[1]=6.6666665f;
		bs.ratioChoices[2]=6.6666665f;bs.ratioChoices[3]=5f;
		bs.tapCount=16;

		bs.order=5;
		bs.offsets[0]=0;bs.offsets[1]=7;bs.offsets[2]=12;
		bs.offsets[3]=-7;bs.offsets[4]=-12;

		bs.sideCount=4;
		// The thresholds take the levels values as they stand here. Later edits to levels are not
		// reflected.
		bs.thresholds[0]=(int)bs.levels[0];bs.thresholds[1]=(int)bs.levels[1];bs.thresholds[2]=(int)bs.levels[2];bs.thresholds[3]=(int)bs.levels[3];
		
		bs.bandCount=8;
		bs.bandFrequencies[0]=bs.frequencies[0];bs.bandFrequencies[1]=bs.frequencies[1];bs.bandFrequencies[2]=bs.frequencies[2];bs.bandFrequencies[3]=bs.frequencies[3];
		// The upper four bandFrequencies double the lower four: 2500, 4000, 6400, 8000.
		bs.bandFrequencies[4]=bs.frequencies[0]*2;bs.bandFrequencies[5]=bs.frequencies[1]*2;bs.bandFrequencies[6]=bs.frequencies[2]*2;bs.bandFrequencies[7]=bs.frequencies[3]*2;
		bs.bandDivider=8;
		
		bs.gainScale=8f;
		bs.gainCount=4;
		bs.weights[0]=6.6666665f;bs.weights[1]=6.6666665f;
		bs.weights[2]=6.6666665f;bs.weights[3]=5f;
		
		bs.weightCount=5;
		bs.angles[0]=0;bs.angles[1]=7;bs.angles[2]=12;
		bs.angles[3]=-7;bs.angles[4]=-12;
		bs.phaseCount=3;
		bs.tones[0]=255;bs.tones[1]=128;bs.tones[2]=64;
		bs.enabledA=true;
		bs.enabledB=true;

		/*
		 * buffer settings
		 */
		ProfileBuilder.BufferParams rs=new ProfileBuilder.BufferParams();
		rs.a=256;
		rs.b=128;
		// 512 / 16 = 32, and e repeats this value.
		rs.c=gs.height/16;
		rs.d=rs.b;
		rs.e=rs.c;
		
		/*
		 * build
		 */
		ProfileBuilder builder=new PageFactory();
		builder.core=gs;builder.flagB=true;
		builder.shortSettings=gs2;builder.simpleMode=true;
		builder.longSettings=bs;builder.fullMode=true;
		builder.extraSettings=rs;builder.omitBase=true;
			
		ProbePreset profile=builder.createPage(prefix);
		
		//setup compound
		ScanNode compound=profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// The parent is set only when the compound item and its parent exist. A parent that is not
		// a FlagArraySetting throws ClassCastException.
		if(compound!=null&&compound.getParent()!=null) ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

		//filter
		ImageProcessor pipeline=new ImageRenderer();
		ModeTable src=new ModeTable();
		// B and BM are sized by rs.a (256). The other three modes use width (128) and 32.
		src.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gs.height, rs.a, 0);
		src.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gs.height, rs.a, 0);
		src.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gs.height, gs.width, 32);
		src.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gs.height, gs.width, 32);
		src.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gs.height, gs.width, 32);
		pipeline.source=src;
		CaptureOptions sink=new CaptureOptions();
		sink.rows=2;sink.cols=2;
		sink.configure(false, -1);
		sink.enabled=false;
		// The sink and the camera are given the same CaptureOptions object.
		pipeline.sink=FilterAdapter.of(sink);
		pipeline.camera=LensProcessor.of(sink);
		pipeline.output=new FrameSplitter();
		pipeline.filter=new ByteSource();
		pipeline.scanConverter=new DelayScheduler(1);
		
		//filter
		BeaconSet filter=new BeaconSet();
		float[] tgcs=new float[sg_freq_num];
		// This is done in double before the float cast: 100e3 * 7.7 / 20e6 = 0.0385, then 0.077,
		// 0.1155 and 0.1925.
		for(int i=0;i<tgcs.length;i++) tgcs[i]=(float)(gs.sampleRate*7.7/gs.gains[i]);
		
		FilterChain mainFilter=new FilterChain(gs.width,gs.height,gs.sampleRate,gs.angle,7f,tgcs,1f);
		FilterChain modeMFilter=new FilterChain(rs.a,gs.height,gs.sampleRate,gs.angle,7f,tgcs,1f);
		filter.add(mainFilter);
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_B.toString());
		// A single modeMFilter is registered for both B and BM. mainFilter has no mode key.
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_BM.toString());
		
		//set filter
		pipeline.compounder=filter;

		//set pipeline
		profile.pipeline=pipeline;

		return profile;
	}
	
	 /**
	  * Only the channel code matters: 0x90 gives +7, 0xA0 gives -7, and any other code gives 0.
	  */
	 public static class UsbGainTable implements GainCurve {
	        @Override
	        public float gainAt(int band, int channel) {
	            // gain offset in dB for the given code
	            if (channel == 0x90) return  7.0f;
	            if (channel == 0xA0) return -7.0f;
	            return 0.0f;
	        }
	    }
}
