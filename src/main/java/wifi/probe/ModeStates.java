package wifi.probe;

import java.util.List;

/**
 * Subclasses that write each new value to both backing fields and report changes to the node's
 * ChangeListener.
 */
public class ModeStates {
   public static class NotifyingCounter extends ScanOptions.ZoomOption {
      public NotifyingCounter(int count, float[] floatValues, int[] intValues, float[] moreFloatValues, boolean firstFlag, boolean secondFlag, int initialValue) {
         super(count, floatValues, intValues, moreFloatValues, firstFlag, secondFlag, initialValue);
      }

      @Override
      public void setLimit(int value) {
         // When active, the value goes into both fields and the node is marked dirty. The
         // recalculation and notification below run even when the node is inactive.
         if (this.active) {
            this.storedZoom = value;
            this.boundZoom = value;
            this.markDirty();
         }

         this.recalculate();
         // The listener is read once, so the null check and the call use the same reference.
         ChangeListener listener = this.listener;
         if (listener != null) {
            listener.onBlockChanged(this);
         }

      }
   }

   public static class NotifyingCount extends ScanOptions.TransducerOption implements Accessors.SupportQuery, ScanOptions.MutableTransducer {
      public NotifyingCount(boolean firstFlag, boolean secondFlag, List<ProbeChannel> channels, int index) {
         super(firstFlag, secondFlag, channels, index);
      }

      /**
       * These overrides only pass through to the superclass.
       */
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
      public ScanOptions.MutableTransducer asMutableTransducer() {
         return super.asMutableTransducer();
      }

      @Override
      public void setMode(int value) {
         if (this.active) {
            this.storedIndex = value;
            this.boundIndex = value;
            this.markDirty();
         }

         // The listener is notified only when the node is both active and locked. NotifyingLevels
         // does the reverse and notifies only when the node is not locked.
         if (this.active && this.locked) {
            ChangeListener listener = this.listener;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      /**
       * This sets both fields without marking the node dirty or notifying the listener, even when
       * the node is inactive.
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

   public static class NotifyingFlag extends ScanOptions.LiveOption {
      public NotifyingFlag(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
         super(firstFlag, secondFlag, thirdFlag);
      }

      @Override
      public void setEnabled(boolean value) {
         if (this.active) {
            this.liveValue = value;
            this.frozenValue = value;
            this.markDirty();
         }

         if (this.active && this.locked) {
            ChangeListener listener = this.listener;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }
   }

   public static class NotifyingLevels extends ImagingParams.VolumeParam {
      public NotifyingLevels(int[] intValues, float[] floatValues, int first, int second, int third, int fourth, int fifth, int sixth, boolean firstFlag, boolean secondFlag, float scale, int seventh, int eighth, int ninth) {
         super(intValues, floatValues, first, second, third, fourth, fifth, sixth, firstFlag, secondFlag, scale, seventh, eighth, ninth);
      }

      @Override
      public void setGain(int value) {
         if (this.active) {
            this.rightAuto = value;
            this.rightManual = value;
            this.markDirty();
         }

         // The node is recalculated before the listener is notified, so the listener sees derived
         // values that are already up to date.
         if (this.active && !this.locked) {
            this.recalculate();
            ChangeListener listener = this.listener;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      @Override
      public void setMode(int value) {
         if (this.active) {
            this.thirdAuto = value;
            this.thirdManual = value;
            this.markDirty();
         }

         // Unlike setGain and setLimit, this notifies without recalculating first.
         if (this.active && !this.locked) {
            ChangeListener listener = this.listener;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }

      @Override
      public void setLimit(int value) {
         if (this.active) {
            this.leftAuto = value;
            this.leftManual = value;
            this.markDirty();
         }

         if (this.active && !this.locked) {
            this.recalculate();
            ChangeListener listener = this.listener;
            if (listener != null) {
               listener.onBlockChanged(this);
            }
         }

      }
   }
}
