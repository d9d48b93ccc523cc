/*
 * Provides setting nodes whose setters, when the node is terminal, write the value into a pair of
 * fields, call activate, and may then refresh children and tell the ChangeListener held in filter.
 * The classes differ in when they notify. NotifyingCounter does so on every setLimit call that
 * finds a listener, NotifyingCount and NotifyingFlag only when terminal with flagB set, and
 * NotifyingLevels only when terminal with flagB unset. Most remaining overrides delegate straight
 * to super.
 */
package wifi.probe;

import java.util.List;

public class ModeStates {
   public static class NotifyingCounter extends Settings2.ZoomOption {
      public NotifyingCounter(int count, float[] floatValues, int[] intValues, float[] moreFloatValues, boolean firstFlag, boolean secondFlag, int initialValue) {
         super(count, floatValues, intValues, moreFloatValues, firstFlag, secondFlag, initialValue);
      }

      @Override
      public void setLimit(int value) {
         // When terminal, the value goes into both fields and the node is marked dirty. The
         // recalculation and notification below run even when the node is not terminal.
         if (this.terminal) {
            // Both zoom fields take the value, so the stored and bound zoom agree after a terminal
            // call.
            this.storedZoom = value;
            this.boundZoom = value;
            this.activate();
         }

         this.refreshChildren();
         // filter is read once into a local and null-checked, so a node without a listener just
         // skips the callback.
         ChangeListener listener = this.filter;
         if (listener != null) {
            listener.onBlockChanged(this);
         }

      }
   }

   /**
    * Of its overrides only setMode adds behaviour; the getters and setBoundIndex call super
    * unchanged.
    */
   public static class NotifyingCount extends Settings2.TransducerOption implements Accessors.SupportQuery, Settings2.MutableTransducer {
      public NotifyingCount(boolean firstFlag, boolean secondFlag, List<ProbeChannel> channels, int index) {
         super(firstFlag, secondFlag, channels, index);
      }

      @Override
      public int getMode() {
         return super.getMode();
      }

      @Override
      public boolean isSupported(int value) {
         return super.isSupported(value);
      }

      @Override
      public int getBoundIndex() {
         return super.getBoundIndex();
      }

      @Override
      public Settings2.MutableTransducer asMutableTransducer() {
         return super.asMutableTransducer();
      }

      @Override
      public void setMode(int value) {
         // On a non-terminal node neither branch runs, so the call changes nothing and notifies no
         // one.
         if (this.terminal) {
            // These are the same two fields that setCountRaw writes, but only this path activates
            // the node.
            this.storedIndex = value;
            this.boundIndex = value;
            this.activate();
         }

         // The listener is notified only when the node is both terminal and flagB. NotifyingLevels
         // does the reverse and notifies only when flagB is unset.
         if (this.terminal && this.flagB) {
            ChangeListener listener = this.filter;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      /**
       * This sets both fields without marking the node dirty or notifying the listener, even when
       * the node is not terminal.
       */
      public void setCountRaw(int value) {
         this.storedIndex = value;
         this.boundIndex = value;
      }

      @Override
      public int getCountValue() {
         return super.getCountValue();
      }

      @Override
      public String getNameAt(int index) {
         return super.getNameAt(index);
      }

      @Override
      public int getLevelValue() {
         return super.getLevelValue();
      }

      @Override
      public int getTotal() {
         return super.getTotal();
      }

      @Override
      public void setBoundIndex(int index) {
         super.setBoundIndex(index);
      }
   }

   /**
    * setEnabled writes the same value to liveValue and frozenValue and notifies on the same
    * terminal-and-flagB condition as NotifyingCount.setMode.
    */
   public static class NotifyingFlag extends Settings2.LiveOption {
      public NotifyingFlag(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
         super(firstFlag, secondFlag, thirdFlag);
      }

      @Override
      public void setEnabled(boolean value) {
         if (this.terminal) {
            this.liveValue = value;
            this.frozenValue = value;
            this.activate();
         }

         if (this.terminal && this.flagB) {
            ChangeListener listener = this.filter;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }
   }

   /**
    * Each setter writes one auto/manual pair: setLimit the left pair, setGain the right pair and
    * setMode the third pair. None of them does anything for a non-terminal node.
    */
   public static class NotifyingLevels extends PulseParams.VolumeParam {
      public NotifyingLevels(int[] intValues, float[] floatValues, int first, int second, int third, int fourth, int fifth, int sixth, boolean firstFlag, boolean secondFlag, float scale, int seventh, int eighth, int ninth) {
         super(intValues, floatValues, first, second, third, fourth, fifth, sixth, firstFlag, secondFlag, scale, seventh, eighth, ninth);
      }

      @Override
      public void setGain(int value) {
         if (this.terminal) {
            this.rightAuto = value;
            this.rightManual = value;
            this.activate();
         }

         // Children are refreshed before the listener is notified, so the listener sees derived
         // values that are already up to date.
         if (this.terminal && !this.flagB) {
            this.refreshChildren();
            ChangeListener listener = this.filter;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      @Override
      public void setMode(int value) {
         if (this.terminal) {
            this.thirdAuto = value;
            this.thirdManual = value;
            this.activate();
         }

         // Unlike setGain and setLimit, this notifies without refreshing children first.
         if (this.terminal && !this.flagB) {
            ChangeListener listener = this.filter;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      @Override
      public void setLimit(int value) {
         if (this.terminal) {
            this.leftAuto = value;
            this.leftManual = value;
            this.activate();
         }

         // With flagB set, the left pair is still written and the node activated, but children are
         // not refreshed and no listener is told.
         if (this.terminal && !this.flagB) {
            this.refreshChildren();
            ChangeListener listener = this.filter;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }
   }
}
