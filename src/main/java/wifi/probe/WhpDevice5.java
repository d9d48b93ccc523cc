package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

public class WhpDevice5 extends ProbeBase {
   public WhpDevice5(String rawName) {
      // The revision letter follows the first space; the suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      this.name = ("WHP" + rawName.substring(spaceIndex + 3)).toUpperCase();
      this.model = "SH-2S";
      this.revision = rawName.charAt(spaceIndex + 1);
      this.rawName = rawName;
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getLabel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      this.settings = this.buildStream();
   }

   @Override
   public SettingGroup buildStream() {
      // These notifying subclasses make transducer and live changes reach the node's
      // ChangeListener.
      ScanNode transducer = new ModeStates.NotifyingCount(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      selector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
      ModeStates.NotifyingFlag live = new ModeStates.NotifyingFlag(true, true, false);
      WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.rawName));
      return SettingGroup.of(module, live, transducer);
   }

   @Override
   public BaseDevice createConnection(Transport transport) {
      ScanSession session = new ScanSession(transport);
      session.setNodeTree(NodeRegistry.fromTree(this.buildStream()));
      // This probe gets a ConfigFactory config carrying ToneOffsetTable instead of a
      // ChannelConfig. The probe field is assigned directly.
      ConfigHolder config = ConfigFactory.create();
      config.gainCurve = new ToneOffsetTable();
      session.setDataHandler(config);
      session.probe = this;
      return session;
   }

   @Override
   public Transport defaultAddress() {
      // The default transport is a ProbeSession with a socket attached, not a fixed address.
      ProbeSession probeSession = new ProbeSession();
      probeSession.attachSocket(new SettingsTable());
      return probeSession;
   }

   public ProbeChannel createSession(String key) {
      String presetKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
      ProbePreset.Mode.BUILD_IN_PA.toString();
      ProbePreset preset = this.buildProbeRecord(presetKey);
      SettingGroup presetSettings = preset.probeSettings;
      List<ProbePreset> presets = new ArrayList<>();
      presets.add(preset);
      ScanNode paOption = new Settings2.BuildInPaOption(true, false, presets, false);
      ItemGroup itemGroup = new ItemGroup();
      itemGroup.putStream(presetSettings, ItemGroup.PresetKey.DEFAULT.toString());
      paOption.addChild(itemGroup);
      SettingGroup channelSettings = SettingGroup.of(paOption);
      return new ProbeChannel(key, channelSettings, preset);
   }

   public ProbePreset buildProbeRecord(String key) {
      ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
      general.range = 100000.0F;
      // The same 19.2 sets both the computed angle and scale, so change them together.
      general.angleRad = AngleMath.computeAngle(19.2F);
      general.invert = true;
      general.scale = 19.2F;
      general.lineCount = 128;
      general.sampleCount = 512;
      // Each frequency equals maxFrequency divided by its delay (8.0E7 / 6 ≈ 1.3333333E7), and
      // each depth is five times its delay.
      general.frequencies[0] = 4.0E7F;
      general.frequencies[1] = 2.0E7F;
      general.frequencies[2] = 1.3333333E7F;
      general.frequencies[3] = 1.0E7F;
      general.sampleRates[0] = 502;
      general.sampleRates[1] = 502;
      general.sampleRates[2] = 502;
      general.sampleRates[3] = 502;
      general.depths[0] = 10.0F;
      general.depths[1] = 20.0F;
      general.depths[2] = 30.0F;
      general.depths[3] = 40.0F;
      general.maxFrequency = 8.0E7F;
      general.delays[0] = 2;
      general.delays[1] = 4;
      general.delays[2] = 6;
      general.delays[3] = 8;
      TableBuilder tableBuilder = new TableBuilder(5);
      general.table = tableBuilder.build();
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.gainMode = 0;
      gain.enabled = 1;
      gain.gainTableA[0][0] = 3.0F;
      gain.gainTableA[1][0] = 6.0F;
      gain.gainTableA[2][0] = 12.0F;
      gain.gainTableA[3][0] = 20.0F;
      gain.gainTableCount = 1;
      gain.gainTableB[0][0] = 3.0F;
      gain.gainTableB[1][0] = 6.0F;
      gain.gainTableB[2][0] = 12.0F;
      gain.gainTableB[3][0] = 20.0F;
      gain.minGain = 16.0F;
      gain.maxGain = 20.0F;
      // count matches the three offsets set below.
      gain.count = 3;
      gain.offsets[0] = 0;
      gain.offsets[1] = 7;
      gain.offsets[2] = -7;
      ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
      band.mode = 0;
      band.bandCount = 4;
      band.bandGains[0] = 3.0F;
      band.bandGains[1] = 6.0F;
      band.bandGains[2] = 12.0F;
      band.bandGains[3] = 20.0F;
      band.bandBits = 10;
      band.bandLength = 16;
      // With 512 samples this gives 256.
      band.halfWidth = general.sampleCount / 2;
      band.lineLimit = 16;
      band.bufferSize = 64;
      band.bufferBlocks = 4;
      band.bandFrequencies[0] = 1000;
      band.bandFrequencies[1] = 1600;
      band.bandFrequencies[2] = 2500;
      band.bandFrequencies[3] = 4000;
      band.frequencyScale = 10.0F;
      band.bandOffset = 16;
      // bandTaps matches the five offsetTable entries, filterCount matches the eight
      // filterFrequencies, and harmonicCount matches the three weights, not the five
      // harmonicOffsets.
      band.bandTaps = 5;
      band.offsetTable[0] = 0;
      band.offsetTable[1] = 7;
      band.offsetTable[2] = 12;
      band.offsetTable[3] = -7;
      band.offsetTable[4] = -12;
      band.filterOrder = 4;
      band.filterGains[0] = 3.0F;
      band.filterGains[1] = 6.0F;
      band.filterGains[2] = 12.0F;
      band.filterGains[3] = 20.0F;
      band.filterTaps = 8;
      band.filterFrequencies[0] = 1250;
      band.filterFrequencies[1] = 2000;
      band.filterFrequencies[2] = 3200;
      band.filterFrequencies[3] = 4000;
      band.filterFrequencies[4] = 2500;
      band.filterFrequencies[5] = 4000;
      band.filterFrequencies[6] = 6400;
      band.filterFrequencies[7] = 8000;
      band.filterCount = 8;
      band.filterScale = 10.0F;
      band.filterLength = 5;
      band.harmonicOffsets[0] = 0;
      band.harmonicOffsets[1] = 7;
      band.harmonicOffsets[2] = 12;
      band.harmonicOffsets[3] = -7;
      band.harmonicOffsets[4] = -12;
      band.harmonicCount = 3;
      band.harmonicWeights[0] = 255;
      band.harmonicWeights[1] = 128;
      band.harmonicWeights[2] = 64;
      band.filtered = true;
      band.compensated = true;
      ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
      buffer.bufferLength = 256;
      buffer.bufferWidth = 128;
      buffer.bufferDepth = 32;
      buffer.bufferHeight = 128;
      buffer.bufferStep = 32;
      PageFactory pageFactory = new PageFactory();
      pageFactory.general = general;
      pageFactory.generalEnabled = true;
      pageFactory.harmonic = gain;
      pageFactory.harmonicEnabled = true;
      pageFactory.band = band;
      pageFactory.bandEnabled = true;
      pageFactory.buffer = buffer;
      pageFactory.bufferEnabled = true;
      ProbePreset preset = pageFactory.createPage(key);
      // The compound node may be absent or have no parent, and then nothing is activated. A parent
      // of any type other than FlagArraySetting throws ClassCastException.
      ScanNode compoundNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
      if (compoundNode != null && compoundNode.getParent() != null) {
         ((SettingTypes.FlagArraySetting) compoundNode.getParent()).setActive(true);
      }

      ImageProcessor processor = new ImageRenderer();
      ModeTable modeTable = new ModeTable();
      // B and BM use 256 lines with 0. The other modes use lineCount (128) with 32.
      modeTable.putMode(ConfigNode.ImagingMode.MODE_B.toString(), general.sampleCount, 256, 0);
      modeTable.putMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.sampleCount, 256, 0);
      modeTable.putMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.sampleCount, general.lineCount, 32);
      modeTable.putMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.sampleCount, general.lineCount, 32);
      modeTable.putMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.sampleCount, general.lineCount, 32);
      processor.source = modeTable;
      CaptureOptions captureOptions = new CaptureOptions();
      captureOptions.lineCount = 2;
      captureOptions.frameCount = 2;
      // enabled is set after configure, so it ends up false whatever configure did.
      captureOptions.configure(false, -1);
      captureOptions.enabled = false;
      // The sink and the camera share one CaptureOptions, so a change to it affects both.
      processor.sink = FilterAdapter.of(captureOptions);
      processor.camera = LensProcessor.of(captureOptions);
      processor.output = new FrameSplitter();
      processor.filter = new PassThroughFrames();
      processor.scanConverter = new DelayScheduler(1);
      BeaconSet beaconSet = new BeaconSet();
      float[] wavelengths = new float[4];

      for(int i = 0; i < 4; ++i) {
         // This is computed in double and narrowed to float; 770000 / 4.0E7 gives 0.01925 for
         // index 0.
         wavelengths[i] = (float)(770000.0 / general.frequencies[i]);
      }

      FilterChain primaryChain = new FilterChain(general.lineCount, general.sampleCount, general.range, general.angleRad, 7.0F, wavelengths, 0.4F);
      // This chain uses bufferLength (256) lines, which matches the 256 lines B and BM get in the
      // mode table. Both modes share this one instance.
      FilterChain bufferChain = new FilterChain(buffer.bufferLength, general.sampleCount, general.range, general.angleRad, 7.0F, wavelengths, 0.4F);
      beaconSet.setPrimary(primaryChain);
      beaconSet.put(bufferChain, ConfigNode.ImagingMode.MODE_B.toString());
      beaconSet.put(bufferChain, ConfigNode.ImagingMode.MODE_BM.toString());
      processor.compounder = beaconSet;
      preset.pipeline = processor;
      return preset;
   }

   public static class PassThroughFrames extends ByteSource {
      @Override
      public byte[] frameBytes(ScanSession session, int index) {
         return super.frameBytes(session, index);
      }
   }

   public static class ToneOffsetTable implements GainCurve {
      @Override
      public float gainAt(int index, int code) {
         // index is ignored. Code 129 gives +7 and 131 gives −7; every other code gives 0.
         if (code == 129) {
            return 7.0F;
         } else {
            return code == 131 ? -7.0F : 0.0F;
         }
      }
   }
}
