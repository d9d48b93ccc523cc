/*
 * Defines a USB-typed probe. The constructor derives an upper-cased id and a variant from the raw
 * name, builds one channel through createSession and buildProbeRecord, and only then builds the
 * tree, because buildTree reads that channel. buildProbeRecord fills general, gain, band and
 * buffer parameters, has PageFactory create the preset in full mode, activates the parent of the
 * compound node, and attaches an ImageRenderer pipeline with a per-mode table and two filter
 * chains. createConnection pairs a newly built node tree with a ConfigHolder holding
 * ToneOffsetTable, and createTransport returns a ProbeSession.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WhpDevice5 extends ProbeBase {
   public WhpDevice5(String rawName) {
      // The variant letter follows the first space; the id suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      // With "ab x-9z" the space is at 2, the suffix is substring(5), "9z", and id becomes "WHP9Z"
      // with variant 'x'. With no space, indexOf is -1 and the suffix starts at 2. A name too
      // short for the offsets throws StringIndexOutOfBoundsException.
      this.id = ("WHP" + rawName.substring(spaceIndex + 3)).toUpperCase();
      this.model = "SH-2S";
      this.variant = rawName.charAt(spaceIndex + 1);
      this.name = rawName;
      // The key starts with the USB probe type, so the channel and preset keys both carry that
      // prefix.
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      // This must follow the add, because buildTree reads channels.get(0).
      this.tree = this.buildTree();
   }

   @Override
   public SettingGroup buildTree() {
      // Notifying subclasses replace the plain transducer and live nodes, so mode and live changes
      // reach a listener when the node is terminal and flagB is set.
      ScanNode transducer = new ModeStates.NotifyingCount(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      selector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
      ModeStates.NotifyingFlag live = new ModeStates.NotifyingFlag(true, true, false);
      WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name));
      return SettingGroup.of(module, live, transducer);
   }

   @Override
   public BaseDevice createConnection(Transport transport) {
      ScanSession session = new ScanSession(transport);
      // The tree is rebuilt per connection, so the session holds new node objects rather than
      // this.tree.
      session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
      // This probe gets a ConfigHolder carrying ToneOffsetTable.
      ConfigHolder config = ConfigHolder.create();
      // gainAt returns 7 for code 129, -7 for code 131 and 0 otherwise.
      config.gainCurve = new ToneOffsetTable();
      session.setDataHandler(config);
      session.setState(this);
      return session;
   }

   @Override
   public Transport createTransport() {
      // The transport is a new ProbeSession with a new SettingsTable attached before it is
      // returned.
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
      general.sampleRate = 100000.0F;
      // The same 19.2 sets both the computed angle and frequency, so change them together.
      general.angle = AngleMath.computeAngle(19.2F);
      general.enabled = true;
      general.txFrequency = 19.2F;
      general.width = 128;
      general.height = 512;
      // Each gain equals clockHz divided by its ratio (8.0E7 / 6 ≈ 1.3333333E7), and
      // each scale is five times its ratio.
      general.gains[0] = 4.0E7F;
      general.gains[1] = 2.0E7F;
      general.gains[2] = 1.3333333E7F;
      general.gains[3] = 1.0E7F;
      general.delays[0] = 502;
      general.delays[1] = 502;
      general.delays[2] = 502;
      general.delays[3] = 502;
      general.scales[0] = 10.0F;
      general.scales[1] = 20.0F;
      general.scales[2] = 30.0F;
      general.scales[3] = 40.0F;
      general.clockHz = 8.0E7F;
      general.ratios[0] = 2;
      general.ratios[1] = 4;
      general.ratios[2] = 6;
      general.ratios[3] = 8;
      TableBuilder tableBuilder = new TableBuilder(5);
      // The built array is assigned directly, replacing whatever grayMap held.
      general.grayMap = tableBuilder.build();
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.startIndex = 0;
      gain.endIndex = 1;
      gain.primaryTable[0][0] = 3.0F;
      gain.primaryTable[1][0] = 6.0F;
      gain.primaryTable[2][0] = 12.0F;
      gain.primaryTable[3][0] = 20.0F;
      gain.tableCount = 1;
      gain.secondaryTable[0][0] = 3.0F;
      gain.secondaryTable[1][0] = 6.0F;
      gain.secondaryTable[2][0] = 12.0F;
      gain.secondaryTable[3][0] = 20.0F;
      gain.harmonicLow = 16.0F;
      gain.harmonicHigh = 20.0F;
      // variant matches the three variantValues set below.
      gain.variant = 3;
      gain.variantValues[0] = 0;
      gain.variantValues[1] = 7;
      gain.variantValues[2] = -7;
      ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
      band.minIndex = 0;
      band.levelCount = 4;
      band.levels[0] = 3.0F;
      band.levels[1] = 6.0F;
      band.levels[2] = 12.0F;
      band.levels[3] = 20.0F;
      band.spacing = 10;
      band.minSpacing = 16;
      // Integer division gives 512 / 2 = 256.
      band.midHeight = general.height / 2;
      band.maxSpacing = 16;
      band.maxLimit = 64;
      band.sampleCount = 4;
      band.frequencies[0] = 1000;
      band.frequencies[1] = 1600;
      band.frequencies[2] = 2500;
      band.frequencies[3] = 4000;
      band.ratio = 10.0F;
      band.tapCount = 16;
      // order matches the five offsets entries, bandCount matches the eight
      // bandFrequencies, and phaseCount matches the three tones, not the five
      // angles.
      band.order = 5;
      band.offsets[0] = 0;
      band.offsets[1] = 7;
      band.offsets[2] = 12;
      band.offsets[3] = -7;
      band.offsets[4] = -12;
      band.sideCount = 4;
      band.thresholds[0] = 3;
      band.thresholds[1] = 6;
      band.thresholds[2] = 12;
      band.thresholds[3] = 20;
      band.bandDivider = 8;
      // The last four band frequencies are double the first four: 1250 to 2500, 2000 to 4000, 3200
      // to 6400 and 4000 to 8000.
      band.bandFrequencies[0] = 1250;
      band.bandFrequencies[1] = 2000;
      band.bandFrequencies[2] = 3200;
      band.bandFrequencies[3] = 4000;
      band.bandFrequencies[4] = 2500;
      band.bandFrequencies[5] = 4000;
      band.bandFrequencies[6] = 6400;
      band.bandFrequencies[7] = 8000;
      band.bandCount = 8;
      band.gainScale = 10.0F;
      band.weightCount = 5;
      // angles repeats the five offsets values, and weightCount 5 equals their count.
      band.angles[0] = 0;
      band.angles[1] = 7;
      band.angles[2] = 12;
      band.angles[3] = -7;
      band.angles[4] = -12;
      band.phaseCount = 3;
      band.tones[0] = 255;
      band.tones[1] = 128;
      band.tones[2] = 64;
      band.enabledA = true;
      band.enabledB = true;
      ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
      // These sizes reach the page factory as extraSettings, and a is read again when the chains
      // are built.
      buffer.a = 256;
      buffer.b = 128;
      buffer.c = 32;
      buffer.d = 128;
      buffer.e = 32;
      PageFactory pageFactory = new PageFactory();
      pageFactory.core = general;
      pageFactory.flagB = true;
      pageFactory.shortSettings = gain;
      pageFactory.simpleMode = true;
      pageFactory.longSettings = band;
      pageFactory.fullMode = true;
      pageFactory.extraSettings = buffer;
      // createPage reads every settings object assigned to pageFactory above, so they must all be
      // set before this call.
      pageFactory.omitBase = true;
      ProbePreset preset = pageFactory.createPage(key);
      // The compound node is looked up by its feature key. If found with a parent, that parent is
      // cast to FlagArraySetting and made active, and a parent of another type throws
      // ClassCastException. A missing node or parent leaves the preset unchanged.
      ScanNode compoundNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
      if (compoundNode != null && compoundNode.getParent() != null) {
         ((SettingTypes.FlagArraySetting) compoundNode.getParent()).setActive(true);
      }

      ImageProcessor processor = new ImageRenderer();
      ModeTable modeTable = new ModeTable();
      // B and BM use 256 lines with 0. The other modes use width (128) with 32.
      modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
      modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
      modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
      modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
      modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
      processor.source = modeTable;
      // One CaptureOptions instance, a 2 by 2 grid configured and then disabled, is handed to both
      // the sink and the camera wrappers.
      CaptureOptions captureOptions = new CaptureOptions();
      captureOptions.rows = 2;
      captureOptions.cols = 2;
      captureOptions.configure(false, -1);
      captureOptions.enabled = false;
      processor.sink = FilterAdapter.of(captureOptions);
      processor.camera = LensProcessor.of(captureOptions);
      processor.output = new FrameSplitter();
      processor.filter = new PassThroughFrames();
      processor.scanConverter = new DelayScheduler(1);
      BeaconSet beaconSet = new BeaconSet();
      float[] wavelengths = new float[4];

      for(int i = 0; i < 4; ++i) {
         // Each entry is 770000 divided by the matching gain in double precision: 770000 / 4.0E7 =
         // 0.01925 and 770000 / 1.0E7 = 0.077.
         wavelengths[i] = (float)(770000.0 / general.gains[i]);
      }

      // This chain uses general.width (128) lines, with the same height, rate, angle and
      // wavelengths as bufferChain.
      FilterChain primaryChain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0F, wavelengths, 0.4F);
      // This chain uses buffer.a (256) lines, which matches the 256 lines B and BM get in the
      // mode table. Both modes share this one instance.
      FilterChain bufferChain = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0F, wavelengths, 0.4F);
      // primaryChain is added without a mode key, while bufferChain is stored under the B and BM
      // keys.
      beaconSet.add(primaryChain);
      beaconSet.put(bufferChain, ConfigNode.ImagingMode.MODE_B.toString());
      beaconSet.put(bufferChain, ConfigNode.ImagingMode.MODE_BM.toString());
      processor.compounder = beaconSet;
      preset.pipeline = processor;
      return preset;
   }

   /**
    * buildPacket only delegates to ByteSource.
    */
   public static class PassThroughFrames extends ByteSource {
      @Override
      public byte[] buildPacket(ScanSession session, int index) {
         return super.buildPacket(session, index);
      }
   }

   public static class ToneOffsetTable implements GainCurve {
      @Override
      public float gainAt(int index, int code) {
         // index is ignored; only the code selects the offset.
         if (code == 129) {
            return 7.0F;
         } else {
            return code == 131 ? -7.0F : 0.0F;
         }
      }
   }
}
