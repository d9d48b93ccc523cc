/*
 * Defines a wifi probe whose constructor derives id and variant from the raw name, builds its one
 * channel through createSession and buildProbeRecord, and only then builds the settings tree from
 * that channel. createConnection wraps a transport in a ScanSession with a newly built node tree,
 * a FrameEncoder and a ConfigHolder. createTransport returns a new ProbeConnection2 for a fixed
 * host string.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class AspDevice extends ProbeBase {
   public AspDevice(String rawName) {
      // The revision letter follows the first space; the suffix starts two characters after it.
      int spaceIndex = rawName.indexOf(" ");
      // With "ab c-12" the space is at 2, so the suffix is substring(5), "12", and id becomes
      // "ASP12"; the suffix keeps its case. With no space, indexOf gives -1 and the suffix starts
      // at 2. A name too short for these offsets throws StringIndexOutOfBoundsException.
      this.id = "ASP" + rawName.substring(spaceIndex + 3);
      this.model = "AS200";
      this.variant = rawName.charAt(spaceIndex + 1);
      this.name = rawName;
      // The key joins the wifi probe type, getId() and the default transport kind with dots.
      // createSession appends the default preset mode to it to name the preset.
      ProbeChannel channel = this.createSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
      this.channels = new ArrayList<>();
      this.channels.add(channel);
      // This must come after the channel is added, because buildTree reads channels.get(0).
      this.tree = this.buildTree();
   }

   @Override
   public SettingGroup buildTree() {
      // Index 0 binds the transducer to the first and only channel, whose settings the selector
      // registers below. Each call builds new nodes.
      ScanNode transducer = new Settings2.TransducerOption(false, false, this.channels, 0);
      ChannelSelector selector = new ChannelSelector();
      transducer.addChild(selector);
      selector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
      Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
      WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.name));
      return SettingGroup.of(module, live, transducer);
   }

   @Override
   public BaseDevice createConnection(Transport transport) {
      ScanSession session = new ScanSession(transport);
      // The tree is rebuilt here instead of reusing this.tree, so each connection starts from new
      // node objects.
      session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
      session.settings = new FrameEncoder();
      ConfigHolder channelConfig = new ConfigHolder();
      session.setDataHandler(channelConfig);
      session.setState(this);
      return session;
   }

   @Override
   public Transport createTransport() {
      return new ProbeConnection2("203.0.113.2");
   }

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
    * Each gain equals clockHz divided by its ratio (4.0E7 / 9 ≈ 4444444.5), and each
    * scale is ten times its ratio. angle is about 60°.
    */
   public final ProbePreset buildProbeRecord(String key) {
      ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
      general.sampleRate = 60.0F;
      general.angle = 1.0471976F;
      general.enabled = false;
      general.width = 160;
      general.height = 512;
      general.gains[0] = 4444444.5F;
      general.gains[1] = 2857142.8F;
      general.gains[2] = 2500000.0F;
      general.gains[3] = 2.2222222E6F;
      general.delays[0] = 512;
      general.delays[1] = 512;
      general.delays[2] = 512;
      general.delays[3] = 512;
      general.scales[0] = 90.0F;
      general.scales[1] = 140.0F;
      general.scales[2] = 160.0F;
      general.scales[3] = 180.0F;
      general.clockHz = 4.0E7F;
      general.ratios[0] = 9;
      general.ratios[1] = 14;
      general.ratios[2] = 16;
      general.ratios[3] = 18;
      TableBuilder tableBuilder = new TableBuilder(5);
      // This copies 256 entries into the existing general.grayMap array. Both arrays must hold at
      // least 256 entries, or ArrayIndexOutOfBoundsException is thrown.
      System.arraycopy(tableBuilder.build(), 0, general.grayMap, 0, 256);
      // Only column 0 of rows 0 to 3 is set in each table, with the same values 20, 40, 60 and 80
      // in both, and tableCount is 1.
      ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
      gain.startIndex = 1;
      gain.endIndex = 1;
      gain.primaryTable[0][0] = 20.0F;
      gain.primaryTable[1][0] = 40.0F;
      gain.primaryTable[2][0] = 60.0F;
      gain.primaryTable[3][0] = 80.0F;
      gain.tableCount = 1;
      gain.secondaryTable[0][0] = 20.0F;
      gain.secondaryTable[1][0] = 40.0F;
      gain.secondaryTable[2][0] = 60.0F;
      gain.secondaryTable[3][0] = 80.0F;
      gain.variant = 1;
      gain.variantValues[0] = 0;
      gain.harmonicLow = 3.5F;
      gain.harmonicHigh = 5.0F;
      ProfileBuilder builder = new PageFactory();
      builder.core = general;
      builder.flagB = true;
      builder.shortSettings = gain;
      builder.simpleMode = true;
      ProbePreset preset = builder.createPage(key);
      ImageProcessor processor = new ImageProcessor();
      // The source table takes height 512, width 160 and 32 from the values above, so changing
      // general.width or general.height also resizes it.
      processor.source = ModeTable.create(general.height, general.width, 32);
      processor.filter = new FrameEncoder();
      processor.scanConverter = new DelayScheduler(0);
      preset.pipeline = processor;
      return preset;
   }
}
