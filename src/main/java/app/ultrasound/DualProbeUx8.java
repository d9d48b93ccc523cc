package app.ultrasound;

public class DualProbeUx8 extends SwitchableProbe {
   public DualProbeUx8() {
   }

   /**
    * The copy takes the switch index and channel A's own selection before selectProbe is called,
    * so it ends up in the same selected state as the original.
    */
   @Override
   public BaseProbe duplicate() {
      SwitchableProbe copy = new DualProbeUx8(this.name);
      copy.switchIndex = this.switchIndex;
      ((ProbeChannelA8)copy.probeA).selectProbe(((ProbeChannelA8)this.probeA).switchIndex);
      copy.selectProbe(copy.switchIndex);
      return copy;
   }

   @Override
   public boolean supportsCombinedScan() {
      return true;
   }

   @Override
   public boolean isMultiChannel() {
      return true;
   }

   /**
    * Wraps the active channel's scan. The parameters and processors are shared by reference, and
    * probe points at this dual probe rather than at the channel.
    */
   @Override
   public ImageMode createScan() {
      PaScanMode scan = new PaScanMode();
      ImageSequence source = (ImageSequence)this.activeProbe.createScan();
      scan.scanParameters = source.scanParameters;
      scan.imageProcessor = source.imageProcessor;
      scan.frameProcessor = source.frameProcessor;
      scan.displaySettings = source.displaySettings;
      scan.setLayoutFlag(source.getLayoutFlag());
      scan.probe = this;
      // Half the active channel's lines; for example, 128 lines give an offset of 64.
      scan.setLineOffset(this.activeProbe.config.lineCount / 2);
      return scan;
   }

   public DualProbeUx8(String model) {
      super(model);
      // Only models starting with "UX-8P " get channel probes. The split position comes from
      // this.name, so its first space must match model's.
      if (model.startsWith("UX-8P ")) {
         this.setTypeCode("UXC");
         int space = this.name.indexOf(" ");
         String prefix = model.substring(0, space);
         String suffix = model.substring(space);
         // channel names insert "A" or "B" before the first space
         StringBuilder builder = new StringBuilder();
         builder.append(prefix);
         builder.append("A");
         builder.append(suffix);
         String nameA = builder.toString();
         builder = new StringBuilder();
         builder.append(prefix);
         builder.append("B");
         builder.append(suffix);
         String nameB = builder.toString();
         this.probeA = new ProbeChannelA8(nameA);
         this.probeB = new ProbeChannelB8(nameB);
         this.selectProbe(0);
      }

   }
}
