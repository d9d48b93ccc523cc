package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

public class UsbProbe3 extends ProbeBase {

	public UsbProbe3(String name)
	{
		// The text after the first space is read by position: the next character is the channel,
		// and the label starts two characters after it. For "P A-7" the label is "ULC7" and the
		// channel is 'A'. With no space, pos is -1, the label starts at index 2 and the channel is
		// the first character.
		int pos=name.indexOf(" ");
		label=("ULC"+name.substring(pos+3)).toUpperCase();
		model="UL-1HS";
		channel=name.charAt(pos+1);
		fullName=name;
		//init channels
		ProbeChannel ch=createProbe(ProbeType.PROBE_USB+"."+getCode()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT);
		// buildConfig reads channels.get(0) and fullName, so both must be set before config is
		// built.
		channels=new ArrayList<ProbeChannel>();
		channels.add(ch);
		
		//create base config
		config=buildConfig();
	}
	
	@Override
	public SettingGroup buildConfig()
	{
		//create channel related sub settings
		ItemGroup chSetting=new ModeStates.NotifyingCount(false,false,channels,0);
		ChannelSelector selector=new ChannelSelector();
		chSetting.addChild(selector);
		// The first channel is selected by name, so an empty channel list makes this throw.
		selector.putStream(channels.get(0).settings,ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
		ModeStates.NotifyingFlag scan=new ModeStates.NotifyingFlag(true,true,false);
		SettingGroup probeSetting=SettingGroup.of(new WifiChannels.WifiModule(true, false,  ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),ProbeBase.buildLabel(fullName)),scan,chSetting);
		
		return probeSetting;
	}

	@Override
	public BaseDevice createSession(Transport transport) {
		ScanSession session=new ScanSession(transport);
		// A new settings tree is built on each call instead of reusing the config field.
		session.setNodeTree(NodeRegistry.fromTree(buildConfig()));
		ConfigHolder handler=ConfigFactory.create();
		handler.gainCurve=new UsbGainTable();
		session.setDataHandler(handler);
		session.owner=this;
		return session;
	}
	
	@Override
	public Transport createTransport()
	{
		ProbeSession session=new ProbeSession();
		// Every call creates a new ProbeSession with its own TcpSocket.
		session.attachSocket(new TcpSocket());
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
		ItemGroup profileSelector=new Settings2.BuildInPaOption(false,false,profileList,false);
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
		gs.pulseRate=100e3f;
		gs.sampleRate=38.4f;
		gs.angle=AngleMath.computeAngle(gs.sampleRate);
		gs.useAngle=true;
		gs.lineCount=128;
		gs.sampleCount=512;
		gs.frequencies[0]=20e6f;
		gs.frequencies[1]=10e6f;
		gs.frequencies[2]=20e6f/3;
		gs.frequencies[3]=4e6f;
		gs.counts[0]=502;
		gs.counts[1]=502;
		gs.counts[2]=502;
		gs.counts[3]=502;
		// 4e6 * 10 = 40e6.
		gs.maxFrequency=gs.frequencies[3]*10;
		gs.depths[0]=20f;gs.depths[1]=40f;gs.depths[2]=60f;gs.depths[3]=100f;
		gs.steps[0]=2;gs.steps[1]=4;gs.steps[2]=6;gs.steps[3]=10;
		gs.table=new TableBuilder(sg_command_num).build();
		
		/*
		 * gain settings
		 */
		ProfileBuilder.GainParams gs2=new ProfileBuilder.GainParams();
		gs2.startIndex=0;
		// Only the first column of each row is set, and rangeCount is 1.
		gs2.gainRanges[0][0]=6; gs2.gainRanges[1][0]=12; gs2.gainRanges[2][0]=20; gs2.gainRanges[3][0]=25;
		gs2.rangeCount=1;
		gs2.levelRanges[0][0]=6; gs2.levelRanges[1][0]=12; gs2.levelRanges[2][0]=20; gs2.levelRanges[3][0]=25;
		gs2.slope=0.5f*15;
		gs2.offset=10;
		gs2.count=3;
		gs2.offsets[0]=0;gs2.offsets[1]=7;gs2.offsets[2]=-7;

		/*
		 * band settings
		 */
		ProfileBuilder.BandParams bs=new ProfileBuilder.BandParams();
		bs.startBand=0;
		bs.edgeCount=4;
		bs.edges[0]=6;bs.edges[1]=12;bs.edges[2]=20;bs.edges[3]=25;
		bs.binCount=10;
		bs.binWidth=16;
		// 512 / 2 = 256, derived from sampleCount.
		bs.halfSamples=gs.sampleCount/2;
		bs.binHeight=16;
		bs.binLimit=64;
		bs.binStep=16/4;
		
		bs.frequencies[0]=1250;
		bs.frequencies[1]=2000;
		bs.frequencies[2]=3200;
		bs.frequencies[3]=4000;
		
		bs.gain=6.6666665f;
		bs.gainWeightCount=4;
		bs.gainWeights[0]=6.6666665f;bs.gainWeights[1]=6.6666665f;
		bs.gainWeights[2]=6.6666665f;bs.gainWeights[3]=5f;
		bs.ceiling=16;

		bs.offsetCount=5;
		bs.offsets[0]=0;bs.offsets[1]=7;bs.offsets[2]=12;
		bs.offsets[3]=-7;bs.offsets[4]=-12;

		bs.bandWeightCount=4;
		// The weights take the edge values as they stand here. Later edits to edges are not
		// reflected.
		bs.weights[0]=bs.edges[0];bs.weights[1]=bs.edges[1];bs.weights[2]=bs.edges[2];bs.weights[3]=bs.edges[3];
		
		bs.codeTotal=8;
		bs.codes[0]=bs.frequencies[0];bs.codes[1]=bs.frequencies[1];bs.codes[2]=bs.frequencies[2];bs.codes[3]=bs.frequencies[3];
		// The upper four codes double the lower four: 2500, 4000, 6400, 8000.
		bs.codes[4]=bs.frequencies[0]*2;bs.codes[5]=bs.frequencies[1]*2;bs.codes[6]=bs.frequencies[2]*2;bs.codes[7]=bs.frequencies[3]*2;
		bs.codeCount=8;
		
		bs.zGain=8f;
		bs.zCount=4;
		bs.zWeights[0]=6.6666665f;bs.zWeights[1]=6.6666665f;
		bs.zWeights[2]=6.6666665f;bs.zWeights[3]=5f;
		
		bs.zOffsetCount=5;
		bs.zOffsets[0]=0;bs.zOffsets[1]=7;bs.zOffsets[2]=12;
		bs.zOffsets[3]=-7;bs.zOffsets[4]=-12;
		bs.zCodeCount=3;
		bs.zCodes[0]=255;bs.zCodes[1]=128;bs.zCodes[2]=64;
		bs.enabledA=true;
		bs.enabledB=true;

		/*
		 * buffer settings
		 */
		ProfileBuilder.BufferParams rs=new ProfileBuilder.BufferParams();
		rs.depth=256;
		rs.width=128;
		// 512 / 16 = 32, and pitch repeats this value.
		rs.stride=gs.sampleCount/16;
		rs.size=rs.width;
		rs.pitch=rs.stride;
		
		/*
		 * build
		 */
		UsbProfileBuilder builder=new UsbProfileBuilder();
		builder.general=gs;builder.hasGeneral=true;
		builder.gain=gs2;builder.hasGain=true;
		builder.band=bs;builder.hasBand=true;
		builder.buffer=rs;builder.hasBuffer=true;
			
		ProbePreset profile=builder.build(prefix);
		
		//setup compound
		ItemGroup compound=profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// The parent is set only when the compound item and its parent exist. A parent that is not
		// a FlagArraySetting throws ClassCastException.
		if(compound!=null&&compound.getParent()!=null) ((SettingTypes.FlagArraySetting)compound.getParent()).setValue(true);

		//filter
		ImageProcessor pipeline=new UsbImageProcessor();
		ModeTable src=new ModeTable();
		// B and BM are sized by rs.depth (256). The other three modes use lineCount (128) and 32.
		src.add(ConfigNode.ImagingMode.MODE_B.toString(), gs.sampleCount, rs.depth, 0);
		src.add(ConfigNode.ImagingMode.MODE_BM.toString(), gs.sampleCount, rs.depth, 0);
		src.add(ConfigNode.ImagingMode.MODE_BC.toString(), gs.sampleCount, gs.lineCount, 32);
		src.add(ConfigNode.ImagingMode.MODE_BP.toString(), gs.sampleCount, gs.lineCount, 32);
		src.add(ConfigNode.ImagingMode.MODE_BD.toString(), gs.sampleCount, gs.lineCount, 32);
		pipeline.source=src;
		CaptureOptions sink=new CaptureOptions();
		sink.columns=2;sink.rows=2;
		sink.configure(false, -1);
		sink.enabled=false;
		// The limiter and the compounder are given the same CaptureOptions object.
		pipeline.sink=NadaLimiter.of(sink);
		pipeline.compounder=CloudSync.of(sink);
		pipeline.output=new FrameSplitter();
		pipeline.filter=new ByteSource();
		pipeline.scanConverter=new DelayScheduler(1);
		
		//filter
		BeaconSet filter=new BeaconSet();
		float[] tgcs=new float[sg_freq_num];
		// This is done in double before the float cast: 100e3 * 7.7 / 20e6 = 0.0385, then 0.077,
		// 0.1155 and 0.1925.
		for(int i=0;i<tgcs.length;i++) tgcs[i]=(float)(gs.pulseRate*7.7/gs.frequencies[i]);
		
		FilterChain mainFilter=new FilterChain(gs.lineCount,gs.sampleCount,gs.pulseRate,gs.angle,7f,tgcs,1f);
		FilterChain modeMFilter=new FilterChain(rs.depth,gs.sampleCount,gs.pulseRate,gs.angle,7f,tgcs,1f);
		filter.add(mainFilter);
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_B.toString());
		// A single modeMFilter is registered for both B and BM. mainFilter has no mode key.
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_BM.toString());
		
		//set filter
		pipeline.encoder=filter;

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
