package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

public class WbWifiDevice extends ProbeBase {
   public WbWifiDevice(String rawName) {
      // The revision letter follows the first space; the suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      // The revision letter follows the first space and the suffix starts two characters after it,
      // so "ab c-12" gives revision 'c' and name "WBP12". With no space, indexOf is -1, so the
      // suffix starts at index 2. A name too short for these offsets throws
      // StringIndexOutOfBoundsException.
      this.name = ("WBP" + rawName.substring(spaceIndex + 3)).toUpperCase();
      this.model = "WB-2";
      this.revision = rawName.charAt(spaceIndex + 1);
      this.rawName = rawName;
      // The session key is the probe type, label and transport kind joined by dots.
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getLabel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      // This must run after the channel is added, because buildStream reads channels.get(0).
      this.settings = this.buildStream();
   }

   @Override
   public SettingGroup buildStream() {
      ScanNode transducer = new Settings2.TransducerOption(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      // This needs at least one channel; an empty list throws IndexOutOfBoundsException.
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
      channelConfig.enabled = true;
      session.setDataHandler(channelConfig);
      session.setProbe(this);
      return session;
   }

   @Override
   public Transport defaultAddress() {
      return new ProbeConnection2("203.0.113.1");
   }

   public ProbeChannel createSession(String key) {
      String presetKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
      ProbePreset preset = this.buildProbeRecord(presetKey);
      SettingGroup presetSettings = preset.probeSettings;
      List<ProbePreset> presets = new ArrayList<>();
      presets.add(preset);
      ScanNode paOption = new Settings2.BuildInPaOption(false, false, presets, false);
      ItemGroup itemGroup = new ItemGroup();
      itemGroup.putStream(presetSettings, ItemGroup.PresetKey.DEFAULT.toString());
      paOption.addChild(itemGroup);
      SettingGroup channelSettings = SettingGroup.of(paOption);
      return new ProbeChannel(key, channelSettings, preset);
   }

   /**
    * In the four parallel arrays, each frequency equals maxFrequency divided by the matching delay
    * (4.0E7 / 16 = 2.5E6), and each depth is ten times its delay. angleRad is about 110°.
    */
   public ProbePreset buildProbeRecord(String key) {
      ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
      general.range = 20.0F;
      general.angleRad = 1.9198622F;
      general.invert = false;
      general.lineCount = 128;
      general.sampleCount = 512;
      general.frequencies[0] = 2500000.0F;
      general.frequencies[1] = 2.2222222E6F;
      general.frequencies[2] = 2000000.0F;
      general.frequencies[3] = 1.8181819E6F;
      general.sampleRates[0] = 512;
      general.sampleRates[1] = 512;
      general.sampleRates[2] = 512;
      general.sampleRates[3] = 512;
      general.depths[0] = 160.0F;
      general.depths[1] = 180.0F;
      general.depths[2] = 200.0F;
      general.depths[3] = 220.0F;
      general.maxFrequency = 4.0E7F;
      general.delays[0] = 16;
      general.delays[1] = 18;
      general.delays[2] = 20;
      general.delays[3] = 22;
      general.table = (new TableBuilder(0)).build();
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.gainMode = 1;
      gain.enabled = 1;
      gain.gainTableA[0][0] = 30.0F;
      gain.gainTableA[1][0] = 50.0F;
      gain.gainTableA[2][0] = 70.0F;
      gain.gainTableA[3][0] = 100.0F;
      gain.gainTableCount = 1;
      gain.gainTableB[0][0] = 30.0F;
      gain.gainTableB[1][0] = 50.0F;
      gain.gainTableB[2][0] = 70.0F;
      gain.gainTableB[3][0] = 100.0F;
      gain.minGain = 3.2F;
      gain.maxGain = 5.0F;
      gain.count = 1;
      gain.offsets[0] = 0;
      ProfileBuilder builder = new ProfileBuilder();
      builder.general = general;
      builder.generalEnabled = true;
      builder.harmonic = gain;
      builder.harmonicEnabled = true;
      ProbePreset preset = builder.build(key);
      ImageProcessor processor = new ImageProcessor();
      // The source is sized from the settings above: 512 samples by 128 lines.
      processor.source = ModeTable.create(general.sampleCount, general.lineCount, 32);
      processor.filter = new FrameEncoder();
      processor.scanConverter = new DelayScheduler(0);
      preset.pipeline = processor;
      return preset;
   }
}
