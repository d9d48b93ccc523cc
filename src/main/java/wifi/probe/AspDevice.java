package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

public class AspDevice extends ProbeBase {
   public AspDevice(String rawName) {
      // The revision letter follows the first space; the suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      // The suffix keeps its case here, so "ab c-x1" gives "ASPx1".
      this.name = "ASP" + rawName.substring(spaceIndex + 3);
      this.model = "AS200";
      this.revision = rawName.charAt(spaceIndex + 1);
      this.rawName = rawName;
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getLabel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      // This must come after the channel is added, because buildStream reads channels.get(0).
      this.settings = this.buildStream();
   }

   @Override
   public SettingGroup buildStream() {
      ScanNode transducer = new Settings2.TransducerOption(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      selector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
      Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
      WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.rawName));
      return SettingGroup.of(module, live, transducer);
   }

   @Override
   public BaseDevice createConnection(Transport transport) {
      ScanSession session = new ScanSession(transport);
      session.setNodeTree(NodeRegistry.fromTree(this.buildStream()));
      session.settings = new FrameEncoder();
      ChannelConfig channelConfig = new ChannelConfig();
      session.setDataHandler(channelConfig);
      session.setProbe(this);
      return session;
   }

   @Override
   public Transport defaultAddress() {
      return new ProbeConnection2("203.0.113.2");
   }

   /**
    * This is final because the constructor calls it, which keeps a subclass override from running
    * before the subclass has been constructed.
    */
   public final ProbeChannel createSession(String key) {
      String presetKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
      ProbePreset preset = this.buildProbeRecord(presetKey);
      SettingGroup presetSettings = preset.probeSettings;
      List<ProbePreset> presets = new ArrayList<>();
      presets.add(preset);
      ScanNode paOption = new Settings2.BuildInPaOption(false, false, presets, false);
      ItemGroup itemGroup = new ItemGroup();
      itemGroup.putStream(presetSettings, ItemGroup.PresetKey.DEFAULT.toString());
      paOption.addChild(itemGroup);
      SettingGroup channelSettings = SettingGroup.of(paOption, null);
      return new ProbeChannel(key, channelSettings, preset);
   }

   /**
    * Each frequency equals maxFrequency divided by its delay (4.0E7 / 9 ≈ 4444444.5), and each
    * depth is ten times its delay. angleRad is about 60°.
    */
   public final ProbePreset buildProbeRecord(String key) {
      ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
      general.range = 60.0F;
      general.angleRad = 1.0471976F;
      general.invert = false;
      general.lineCount = 160;
      general.sampleCount = 512;
      general.frequencies[0] = 4444444.5F;
      general.frequencies[1] = 2857142.8F;
      general.frequencies[2] = 2500000.0F;
      general.frequencies[3] = 2.2222222E6F;
      general.sampleRates[0] = 512;
      general.sampleRates[1] = 512;
      general.sampleRates[2] = 512;
      general.sampleRates[3] = 512;
      general.depths[0] = 90.0F;
      general.depths[1] = 140.0F;
      general.depths[2] = 160.0F;
      general.depths[3] = 180.0F;
      general.maxFrequency = 4.0E7F;
      general.delays[0] = 9;
      general.delays[1] = 14;
      general.delays[2] = 16;
      general.delays[3] = 18;
      TableBuilder tableBuilder = new TableBuilder(5);
      // This copies 256 entries into the existing general.table array. Both arrays must hold at
      // least 256 entries, or ArrayIndexOutOfBoundsException is thrown.
      System.arraycopy(tableBuilder.build(), 0, general.table, 0, 256);
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.gainMode = 1;
      gain.enabled = 1;
      gain.gainTableA[0][0] = 20.0F;
      gain.gainTableA[1][0] = 40.0F;
      gain.gainTableA[2][0] = 60.0F;
      gain.gainTableA[3][0] = 80.0F;
      gain.gainTableCount = 1;
      gain.gainTableB[0][0] = 20.0F;
      gain.gainTableB[1][0] = 40.0F;
      gain.gainTableB[2][0] = 60.0F;
      gain.gainTableB[3][0] = 80.0F;
      gain.count = 1;
      gain.offsets[0] = 0;
      gain.minGain = 3.5F;
      gain.maxGain = 5.0F;
      ProfileBuilder builder = new ProfileBuilder();
      builder.general = general;
      builder.generalEnabled = true;
      builder.harmonic = gain;
      builder.harmonicEnabled = true;
      ProbePreset preset = builder.build(key);
      ImageProcessor processor = new ImageProcessor();
      // The source is sized 512 samples by 160 lines, from the settings above.
      processor.source = ModeTable.create(general.sampleCount, general.lineCount, 32);
      processor.filter = new FrameEncoder();
      processor.scanConverter = new DelayScheduler(0);
      preset.pipeline = processor;
      return preset;
   }
}
