package app.ultrasound;

public class DualProbeSx7 extends SwitchableProbe {
   public DualProbeSx7() {
   }

   @Override
   public boolean isMultiProbe() {
      return true;
   }

   /**
    * Only models starting with "SX-7L " get channel probes. For any other model, probeA and probeB
    * are never set here.
    */
   public DualProbeSx7(String model) {
      super(model);
      if (model.startsWith("SX-7L ")) {
         this.buildDisplayName("WXP");
         // The split position is taken from this.presetName but applied to model, so both must have
         // their first space in the same place.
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
