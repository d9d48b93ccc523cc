package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WbWifiDevice extends ProbeBase {
   public WbWifiDevice(String rawName) {
      // The revision letter follows the first space; the suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      // The revision letter follows the first space and the suffix starts two characters after it,
      // so "ab c-12" gives variant 'c' and id "WBP12". With no space, indexOf is -1, so the
      // suffix starts at index 2. A name too short for these offsets throws
      // StringIndexOutOfBoundsException.
      this.id = ("WBP" + rawName.substring(spaceIndex + 3)).toUpperCase();
      this.model = "WB-2";
      this.variant = rawName.charAt(spaceIndex + 1);
      this.name = rawName;
      // The session key is the probe type, id and transport kind joined by dots.
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      // This must run after the channel is added, because buildTree reads channels.get(0).
      this.tree = this.buildTree();
   }

   @Override
   public SettingGroup buildTree() {
      ScanNode transducer = new Settings2.TransducerOption(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      // This needs at least one channel; an empty list throws IndexOutOfBoundsException.
      selector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
      Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
      WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.name));
      return SettingGroup.of(module, live, transducer);
   }

   @Override
   public BaseDevice createConnection(Transport transport) {
      ScanSession session = new ScanSession(transport);
      session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
      session.settings = new FrameEncoder();
      ConfigHolder channelConfig = new ConfigHolder();
      channelConfig.settings.enabled = true;
      session.setDataHandler(channelConfig);
      session.setState(this);
      return session;
   }

   @Override
   public Transport createTransport() {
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
    * In the four parallel arrays, each gain equals clockHz divided by the matching ratio
    * (4.0E7 / 16 = 2.5E6), and each scale is ten times its ratio. angle is about 110°.
    */
   public ProbePreset buildProbeRecord(String key) {
      ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
      general.sampleRate = 20.0F;
      general.angle = 1.9198622F;
      general.enabled = false;
      general.width = 128;
      general.height = 512;
      general.gains[0] = 2500000.0F;
      general.gains[1] = 2.2222222E6F;
      general.gains[2] = 2000000.0F;
      general.gains[3] = 1.8181819E6F;
      general.delays[0] = 512;
      general.delays[1] = 512;
      general.delays[2] = 512;
      general.delays[3] = 512;
      general.scales[0] = 160.0F;
      general.scales[1] = 180.0F;
      general.scales[2] = 200.0F;
      general.scales[3] = 220.0F;
      general.clockHz = 4.0E7F;
      general.ratios[0] = 16;
      general.ratios[1] = 18;
      general.ratios[2] = 20;
      general.ratios[3] = 22;
      general.grayMap = (new TableBuilder(0)).build();
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.startIndex = 1;
      gain.endIndex = 1;
      gain.primaryTable[0][0] = 30.0F;
      gain.primaryTable[1][0] = 50.0F;
      gain.primaryTable[2][0] = 70.0F;
      gain.primaryTable[3][0] = 100.0F;
      gain.tableCount = 1;
      gain.secondaryTable[0][0] = 30.0F;
      gain.secondaryTable[1][0] = 50.0F;
      gain.secondaryTable[2][0] = 70.0F;
      gain.secondaryTable[3][0] = 100.0F;
      gain.harmonicLow = 3.2F;
      gain.harmonicHigh = 5.0F;
      gain.variant = 1;
      gain.variantValues[0] = 0;
      ProfileBuilder builder = new PageFactory();
      builder.core = general;
      builder.flagB = true;
      builder.shortSettings = gain;
      builder.simpleMode = true;
      ProbePreset preset = builder.createPage(key);
      ImageProcessor processor = new ImageProcessor();
      // The source is sized from the settings above: 512 samples by 128 lines.
      processor.source = ModeTable.create(general.height, general.width, 32);
      processor.filter = new FrameEncoder();
      processor.scanConverter = new DelayScheduler(0);
      preset.pipeline = processor;
      return preset;
   }
}
