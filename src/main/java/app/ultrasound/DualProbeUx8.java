package app.ultrasound;

public class DualProbeUx8 extends SwitchableProbe {
   public DualProbeUx8() {
   }

   /**
    * The copy takes the switch index and both channels' own selections before selectProbe is
    * called, so it ends up in the same selected state as the original.
    */
   @Override
   public BaseCamera copy() {
      SwitchableProbe copy = new DualProbeUx8(this.presetName);
      copy.switchIndex = this.switchIndex;
      ((IndexedProfile)copy.probeA).setIndex(((IndexedProfile)this.probeA).profileIndex);
      ((IndexedProfile)copy.probeB).setIndex(((IndexedProfile)this.probeB).profileIndex);
      copy.selectProbe(copy.switchIndex);
      return copy;
   }

   @Override
   public boolean supportsSelection() {
      return true;
   }

   @Override
   public boolean isMultiProbe() {
      return true;
   }

   /**
    * Wraps the active channel's scan. The parameters and processors are shared by reference, and
    * profile points at this dual probe rather than at the channel.
    */
   @Override
   public ImageMode createImageMode() {
      PaScanMode scan = new PaScanMode();
      ImageMode source = this.activeProbe.createImageMode();
      scan.frameBuffer = source.frameBuffer;
      scan.imageProcessor = source.imageProcessor;
      scan.frameProcessor = source.frameProcessor;
      scan.displaySettings = source.displaySettings;
      scan.setSampleDepth(source.getSampleDepth());
      scan.profile = this;
      // Half the active channel's lines; for example, 128 lines give an offset of 64.
      scan.setDepth(this.activeProbe.gainCurve.curveSize / 2);
      return scan;
   }

   public DualProbeUx8(String model) {
      super(model);
      // Only models starting with "UX-8P " get channel probes. The split position comes from
      // this.presetName, so its first space must match model's.
      if (model.startsWith("UX-8P ")) {
         this.buildDisplayName("UXC");
         int space = this.presetName.indexOf(" ");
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
         this.probeA = new IndexedProfile(nameA);
         this.probeB = new IndexedProfile(nameB);
         this.selectProbe(0);
      }

   }
}
