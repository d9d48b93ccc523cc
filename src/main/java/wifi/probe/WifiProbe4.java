package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

public class WifiProbe4 extends ProbeBase {

	public WifiProbe4(String name) {
		// The text after the first space is read by position: the character right after the space
		// becomes the channel, and everything from two characters later forms the label. For "P
		// A-7" the label is "WLP7" and the channel is 'A'. With no space, pos is -1, so the label
		// starts at index 2 and the channel is the first character.
		int pos=name.indexOf(" ");
		label=("WLP"+name.substring(pos+3)).toUpperCase();
		model="SL-6C";
		channel=name.charAt(pos+1);
		fullName=name;
		
		//init channels
		ProbeChannel ch=createProbe(ProbeType.PROBE_WIFI+"."+getCode()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT);
		// The channel list and fullName must be filled before buildConfig runs, because it reads
		// channels.get(0) and fullName.
		channels=new ArrayList<ProbeChannel>();
		channels.add(ch);
		
		//create base config
		config=buildConfig();
	}

	@Override
	public SettingGroup buildConfig() {
		//create channel related sub settings
		ItemGroup chSetting=new Settings2.TransducerOption(false,false,channels,0);
		ChannelSelector selector=new ChannelSelector();
		chSetting.addChild(selector);
		// The first channel is selected by name, so an empty channel list makes this throw.
		selector.putStream(channels.get(0).settings,ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
		Settings2.LiveOption scan=new Settings2.LiveOption(true,true,false);
		SettingGroup probeSetting=SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),ProbeBase.buildLabel(fullName)),scan,chSetting);
		
		return probeSetting;
	}

	@Override
	public BaseDevice createSession(Transport transport) {
		ScanSession session=new ScanSession(transport);
		// Each session gets a new settings tree from buildConfig rather than the config field.
		session.setNodeTree(NodeRegistry.fromTree(buildConfig()));
		ConfigHolder handler=ProfileFactoryWifi.create();
		handler.gainCurve=new UsbGainTable();
		session.setDataHandler(handler);
		session.owner=this;
		return session;
	}
	
	@Override
	public Transport createTransport()
	{
		return new DefaultTransport();
	}

	public ProbeChannel createProbe(String prefix)
	{
		// The profile name is the channel prefix with the DEFAULT mode appended after a dot.
		ProbePreset profile=buildProfile(prefix+"."+ProbePreset.Mode.DEFAULT);

		//config for profile
		SettingGroup probe_config=profile.probeSettings;
		
		List<ProbePreset> profileList=new ArrayList<ProbePreset>();
		profileList.add(profile);
		// The list has one preset, so the selector offers only this profile.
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
		gs.steps[0]=2;gs.steps[1]=4;gs.steps[2]=6;gs.steps[3]=8;
		gs.table=new TableBuilder(sg_command_num).build();
		
		/*
		 * gain settings
		 */
		ProfileBuilder.GainParams gs2=new ProfileBuilder.GainParams();
		gs2.startIndex=0;
		gs2.gainRangeCount=2;
		
		gs2.gainRanges[0][0]=6;gs2.gainRanges[0][1]=15;
		gs2.gainRanges[1][0]=9;gs2.gainRanges[1][1]=20;
		gs2.gainRanges[2][0]=12;gs2.gainRanges[2][1]=25;
		gs2.gainRanges[3][0]=15;gs2.gainRanges[3][1]=30;
		gs2.rangeCount=2;
		
		gs2.levelRanges[0][0]=4;gs2.levelRanges[0][1]=9;
		gs2.levelRanges[1][0]=9;gs2.levelRanges[1][1]=15;
		gs2.levelRanges[2][0]=9;gs2.levelRanges[2][1]=20;
		gs2.levelRanges[3][0]=12;gs2.levelRanges[3][1]=25;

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
		// 512 / 2 = 256. It is derived from sampleCount so the two stay consistent.
		bs.halfSamples=gs.sampleCount/2;
		bs.binHeight=16;
		bs.binLimit=64;
		bs.binStep=16/4;
		
		bs.frequencies[0]=1250;
		bs.frequencies[1]=2000;
		bs.frequencies[2]=3200;
		bs.frequencies[3]=4000;
		
		bs.gain=6.6666665f;
		bs.ceiling=16;
		
		bs.offsetCount=5;
		bs.offsets[0]=0;bs.offsets[1]=7;bs.offsets[2]=12;
		bs.offsets[3]=-7;bs.offsets[4]=-12;

		bs.bandWeightCount=4;
		// The weights copy the edge values at this point. Later changes to edges do not carry
		// over.
		bs.weights[0]=bs.edges[0];bs.weights[1]=bs.edges[1];
		bs.weights[2]=bs.edges[2];bs.weights[3]=bs.edges[3];
		
		bs.codeTotal=8;
		bs.codes[0]=bs.frequencies[0];bs.codes[1]=bs.frequencies[1];bs.codes[2]=bs.frequencies[2];bs.codes[3]=bs.frequencies[3];
		// The second four codes double the first four: 2500, 4000, 6400, 8000.
		bs.codes[4]=bs.frequencies[0]*2;bs.codes[5]=bs.frequencies[1]*2;bs.codes[6]=bs.frequencies[2]*2;bs.codes[7]=bs.frequencies[3]*2;
		bs.codeCount=8;
		
		bs.zGain=6.6666665f;
		bs.zCount=4;
		bs.zWeights[0]=5f;bs.zWeights[1]=5f;
		bs.zWeights[2]=5f;bs.zWeights[3]=4.4444447f;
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
		// 512 / 16 = 32, and pitch copies it.
		rs.stride=gs.sampleCount/16;
		rs.size=rs.width;
		rs.pitch=rs.stride;
		
		/*
		 * build
		 */
		ProfileBuilder builder=new ProfileBuilder();
		builder.general=gs;builder.hasGeneral=true;
		builder.gain=gs2;builder.hasGain=true;
		builder.band=bs;builder.hasBand=true;
		builder.buffer=rs;builder.hasBuffer=true;
			
		ProbePreset profile=builder.build(prefix);
		
		//setup compound
		ItemGroup compound=profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// The parent is switched on only when the compound item and its parent both exist. A
		// parent that is not a FlagArraySetting throws ClassCastException.
		if(compound!=null&&compound.getParent()!=null) ((SettingTypes.FlagArraySetting)compound.getParent()).setValue(true);
		
		//filter
		ImageProcessor pipeline=new ImageProcessor();
		ModeTable src=new ModeTable();
		// B and BM are sized by rs.depth (256). BC, BP and BD use lineCount (128) and 32.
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
		// Both wrappers receive the same CaptureOptions object, configured and disabled above.
		pipeline.sink=NadaLimiter.of(sink);
		pipeline.compounder=CloudSync.of(sink);
		pipeline.output=new FrameSplitter();
		pipeline.filter=new ControlPacketBuilder();
		pipeline.scanConverter=new DelayScheduler(1);
		
		//filter
		BeaconSet filter=new BeaconSet();
		float[] tgcs=new float[sg_freq_num];
		// This is computed in double, then narrowed: 100e3 * 7.7 / 20e6 = 0.0385, then 0.077,
		// 0.1155 and 0.1925 for the other frequencies. frequencies must hold at least sg_freq_num
		// entries.
		for(int i=0;i<tgcs.length;i++) tgcs[i]=(float)(gs.pulseRate*7.7/gs.frequencies[i]);
		
		FilterChain mainFilter=new FilterChain(gs.lineCount,gs.sampleCount,gs.pulseRate,gs.angle,7f,tgcs,1f);
		// This matches mainFilter but uses rs.depth (256) lines instead of lineCount (128).
		FilterChain modeMFilter=new FilterChain(rs.depth,gs.sampleCount,gs.pulseRate,gs.angle,7f,tgcs,1f);
		filter.add(mainFilter);
		// One modeMFilter instance serves both B and BM. mainFilter is added without a mode key.
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_B.toString());
		filter.put(modeMFilter, ConfigNode.ImagingMode.MODE_BM.toString());
		
		//set filter
		pipeline.encoder=filter;

		//set pipeline
		profile.pipeline=pipeline;

		return profile;
	}
	
	/**
	 * The offset depends only on the channel code: 0x90 gives +7, 0xA0 gives -7, and any other
	 * code gives 0. The band is ignored.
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
