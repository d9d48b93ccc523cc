/*
 * Defines the concrete ScanNode settings, each with its own label and payload, and the narrow
 * interfaces that reach their alternate values. Every setting keeps two value slots: a primary
 * one, written by its DeviceContracts setter only while terminal is true, and an alternate one,
 * written through its *State interface. Most *State setters act only while flagB is true. The
 * getters that switch on flagB return the alternate slot in alternate mode. Primary setters notify
 * the filter listener, assigned by SettingGroup.dispatch, only for terminal nodes that are not in
 * alternate mode. setParent copies slots from another setting of the same class, gated by the same
 * flags on both sides.
 */
package wifi.probe;

public class SettingTypes {

    // ── 1. ImageSetting ─────────────

    public static class ImageSetting extends ScanNode
            implements DeviceContracts.TripleSource, DeviceContracts.PriorityControl, ImageState {
        /**
         * imageMin and imageMax bound what setParent accepts; imageValue is the primary slot and
         * imageAlt the alternate, and both start at the constructor's v.
         */
        public int imageMax;
        public int imageMin;
        public int imageValue;
        public int imageAlt;

        /**
         * value1 becomes the lower bound and value3 the upper. The label is fixed from
         * IMAGE_ENHANCE, so a SettingGroup keyed by label holds at most one ImageSetting.
         */
        public ImageSetting(int value1, int value3, boolean isTerminal, boolean isAlternate, int v) {
            super();
            this.label = ConfigNode.ImageFeature.IMAGE_ENHANCE.toString();
            this.imageMin = value1;
            this.imageMax = value3;
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.imageValue = v;
            this.imageAlt = v;

            // Only terminal settings are marked active here; the others keep the state ScanNode's
            // constructor gave them.
            if (terminal) {
                active = true;
            }
        }

        @Override
        public void setPriority(int v) {
            // Stores v as given. Only setParent checks a value against imageMin..imageMax.
            if (terminal) {
                imageValue = v;
                activate();
            }
            // Alternate nodes stay silent here, because their output value is imageAlt, which
            // setImageAlt announces instead.
            if (terminal && !flagB && filter != null) filter.onBlockChanged(this);
        }

        @Override
        public int getPriority() {
            return imageValue;
        }

        @Override
        public int getThird() {
            return imageMin;
        }

        @Override
        public int getFirst() {
            return imageMax;
        }

        @Override
        public int getSecond() {
            return flagB ? imageAlt : imageValue;
        }

        /**
         * Returns this only in alternate mode, so callers holding a non-alternate setting get null
         * instead of an ImageState.
         */
        public ImageState asImageState() {
            return flagB ? this : null;
        }

        // ImageState narrow interface
        @Override
        public void setImageAlt(int v) {
            // The equality test makes repeated writes silent: calling setImageAlt(5) twice
            // notifies the listener only once.
            if (flagB && this.imageAlt != v) {
                this.imageAlt = v;
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public int imageAltValue() {
            return imageAlt;
        }

        @Override
        public void setParent(ConfigNode other) {
            // A source of any other ConfigNode class makes the cast below throw
            // ClassCastException.
            if (other == null || other == this) return;
            ImageSetting r = (ImageSetting) other;
            if (terminal && r.terminal) {
                // Bounds are inclusive and are this setting's own, not the source's. With imageMin
                // 0 and imageMax 10, a source value of 10 is copied, while 12 leaves imageValue
                // unchanged.
                if (r.imageValue >= imageMin && r.imageValue <= imageMax) imageValue = r.imageValue;
            }
            if (flagB && r.flagB) {
                if (r.imageAlt >= imageMin && r.imageAlt <= imageMax) imageAlt = r.imageAlt;
            }
            // activate runs even when neither slot was copied.
            activate();
        }
    }

    // ── 2. RangeSetting ────────────────────

    public static class RangeSetting extends ScanNode
            implements DeviceContracts.ChannelSettings, DeviceContracts.CountControl, RangeState {
        /**
         * rangeMin and rangeMax bound what setParent accepts. rangeValue is the primary slot and
         * rangeAlt the alternate, and both start at v.
         */
        public int rangeValue;
        public int rangeMin;
        public int rangeMax;
        public int rangeAlt;

        public RangeSetting(int min, int max, boolean isTerminal, boolean isAlternate, int v) {
            super();
            this.label = ConfigNode.ImageFeature.DYNAMIC_RANGE.toString();
            this.rangeMin = min;
            this.rangeMax = max;
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.rangeValue = v;
            this.rangeAlt = v;

            if (terminal) {
                active = true;
            }
        }

        @Override
        public void setCount(int v) {
            if (terminal) {
                rangeValue = v;
                activate();
            }
            if (terminal && !flagB && filter != null) filter.onBlockChanged(this);
        }

        /**
         * getSaturation and getContrast return the lower and upper bounds, getCount returns the
         * primary slot, and getBrightness returns the slot chosen by flagB.
         */
        @Override
        public int getSaturation() {
            return rangeMin;
        }

        @Override
        public int getContrast() {
            return rangeMax;
        }

        @Override
        public int getCount() {
            return rangeValue;
        }

        @Override
        public int getBrightness() {
            return flagB ? rangeAlt : rangeValue;
        }

        public RangeState asRangeState() {
            return flagB ? this : null;
        }

        // RangeState narrow interface
        @Override
        public void setRangeAlt(int v) {
            if (flagB && rangeAlt != v) {
                rangeAlt = v;
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public int rangeAltValue() {
            return rangeAlt;
        }

        @Override
        public void setParent(ConfigNode other) {
            if (other == null || other == this) return;
            RangeSetting r = (RangeSetting) other;
            if (terminal && r.terminal) {
                int v = r.rangeValue;
                // Same inclusive check as ImageSetting: with bounds 1..5, a source value of 0 or 6
                // is ignored.
                if (v >= rangeMin && v <= rangeMax) rangeValue = v;
            }
            if (flagB && r.flagB) {
                int a = r.rangeAlt;
                if (a >= rangeMin && a <= rangeMax) rangeAlt = a;
            }
            activate();
        }
    }

    // ── 3. HarmonicSetting ────

    public static class HarmonicSetting extends ScanNode
            implements DeviceContracts.RunState, DeviceContracts.PauseControl, HarmonicState {

        public boolean harmonicOn;
        public boolean harmonicAltOn;
        /**
         * harmonicLow and harmonicHigh are only read back through getScaledValue. Unlike the int
         * bounds in the other settings, they do not limit what setParent copies.
         */
        public float harmonicLow;
        public float harmonicHigh;

        public HarmonicSetting(float min, float max, boolean isTerminal, boolean isAlternate, boolean v) {
            super();
            this.label = ConfigNode.ImageFeature.HARMONIC.toString();
            this.harmonicLow = min;
            this.harmonicHigh = max;
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.harmonicOn = v;
            this.harmonicAltOn = v;

            if (terminal) {
                active = true;
            }
        }

        @Override
        public void setPaused(boolean v) {
            if (terminal) {
                harmonicOn = v;
                activate();
            }
            // refreshChildren runs before the listener call, and it runs on every call for
            // terminal, non-alternate nodes, even when v equals the old value.
            if (terminal && !flagB) {
                refreshChildren();
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public boolean isPaused() {
            return harmonicOn;
        }

        @Override
        public boolean isRunning() {
            return flagB ? harmonicAltOn : harmonicOn;
        }

        @Override
        public float getScaledValue(boolean second) {
            if (second) return harmonicHigh;
            return harmonicLow;
        }

        public HarmonicState asHarmonicState() {
            return flagB ? this : null;
        }

        // HarmonicState narrow interface
        @Override
        public void setHarmonicAlt(boolean v) {
            // Only an actual change refreshes children and notifies the listener.
            if (flagB && this.harmonicAltOn != v) {
                this.harmonicAltOn = v;
                refreshChildren();
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public boolean harmonicAltValue() {
            return harmonicAltOn;
        }

        @Override
        public void setParent(ConfigNode other) {
            if (other == null || other == this) return;
            HarmonicSetting r = (HarmonicSetting) other;
            if (terminal && r.terminal) {
                // suppressed on either side blocks copying the primary flag. This is the only
                // setParent in the file that consults suppressed.
                if (!suppressed && !r.suppressed)
                    harmonicOn = r.harmonicOn;
            }
            if (flagB && r.flagB) {
                harmonicAltOn = r.harmonicAltOn;
            }
            activate();
            // Children are refreshed after activate, and even when nothing was copied.
            refreshChildren();
        }
    }

    // ── 4. VectorSetting ─────

    public static class VectorSetting extends ScanNode
            implements DeviceContracts.SampleSource, DeviceContracts.ColorMap, VectorState {
        /**
         * vectorSize, vectorOffset, vectorStep and vectorCount are fixed at construction from
         * sampleCount, offset, stride and blockSize, and are only read back afterward.
         */
        public int[] vectorValues;
        public int vectorSize;
        public int vectorOffset;
        public int vectorStep;
        public int vectorCount;
        public int[] vectorAlt;

        public VectorSetting(int sampleCount, int offset, int stride, int blockSize, boolean isTerminal,
                             boolean isAlternate, int[] v) {
            super();
            this.label = ConfigNode.ImageFeature.VGAIN.toString();
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.vectorSize = sampleCount;
            this.vectorOffset = offset;
            this.vectorStep = stride;
            this.vectorCount = blockSize;
            this.vectorValues = v;
            // Both slots start as the same array object. Writes made by setRange therefore also
            // show through getVectorAlt and getLevels until one slot is reassigned.
            this.vectorAlt = v;

            if (terminal) {
                active = true;
            }
        }

        @Override
        public void setRange(int value, int index) {
            if (terminal) {
                // index must lie within vectorValues, otherwise ArrayIndexOutOfBoundsException is
                // thrown.
                vectorValues[index] = value;
            }
            if (terminal && !flagB && filter != null) filter.onBlockChanged(this);
            // Unlike the other primary setters, activate runs here for non-terminal nodes too, and
            // only after the listener call.
            activate();
        }

        @Override
        public int getSampleCount() {
            return vectorSize;
        }

        @Override
        public int getIndex() {
            return vectorOffset;
        }

        @Override
        public int getStride() {
            return vectorStep;
        }

        @Override
        public int getBlockSize() {
            return vectorCount;
        }

        @Override
        public int[] getTable() {
            return vectorValues;
        }

        @Override
        public int[] getLevels() {
            return flagB ? vectorAlt : vectorValues;
        }

        public VectorState asVectorState() {
            return flagB ? this : null;
        }

        // VectorState narrow interface
        @Override
        public void setVectorAlt(int[] v) {
            // Stores the reference with no flagB check, no change test and no listener call.
            vectorAlt = v;
        }

        @Override
        public int[] getVectorAlt() {
            return vectorAlt;
        }

        @Override
        public void setParent(ConfigNode other) {
            if (other == null || other == this) return;
            VectorSetting r = (VectorSetting) other;
            if (terminal && r.terminal) {
                // Array references are copied, not contents, so afterward both settings share the
                // arrays and a later setRange on either one is seen by both.
                vectorValues = r.vectorValues;
            }
            if (flagB && r.flagB) {
                vectorAlt = r.vectorAlt;
            }
            activate();
        }
    }

    // ── 5. FlagArraySetting (1 int[], boolean toggle) ──

    public static class FlagArraySetting extends ScanNode
            implements DeviceContracts.BufferSource, DeviceContracts.ActiveControl, FlagState {
        /**
         * flagValues is set once and only read through getBuffer. setParent copies the two
         * booleans but leaves the buffer alone.
         */
        public int[] flagValues;
        public boolean flagEnabled;
        public boolean flagAlt;

        public FlagArraySetting(int[] v, boolean isTerminal, boolean isAlternate, boolean flag) {
            super();
            this.label = ConfigNode.ImageFeature.COMPOUND.toString();
            this.flagValues = v;
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.flagEnabled = flag;
            this.flagAlt = flag;

            if (terminal) {
                active = true;
            }
        }

        @Override
        public void setActive(boolean flag) {
            if (terminal) {
                flagEnabled = flag;
                activate();
            }
            if (terminal && !flagB && filter != null) filter.onBlockChanged(this);
        }

        @Override
        public boolean isReady() {
            return flagEnabled;
        }

        @Override
        public boolean isValid() {
            return flagB ? flagAlt : flagEnabled;
        }

        @Override
        public int[] getBuffer() {
            return flagValues;
        }

        public FlagState asFlagState() {
            return flagB ? this : null;
        }

        // FlagState narrow interface
        @Override
        public void setFlagAlt(boolean v) {
            if (flagB && this.flagAlt != v) {
                this.flagAlt = v;
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public boolean flagAltValue() {
            return flagAlt;
        }

        @Override
        public void setParent(ConfigNode other) {
            if (other == null || other == this) return;
            FlagArraySetting r = (FlagArraySetting) other;
            if (terminal && r.terminal) {
                flagEnabled = r.flagEnabled;
            }
            if (flagB && r.flagB) {
                flagAlt = r.flagAlt;
            }
            activate();
        }
    }

    // ── 6. AngleSetting ─────────────

    public static class AngleSetting extends ScanNode implements DeviceContracts.ThresholdSource,
            DeviceContracts.ExposureSink, AngleState {
        public float startAngle;
        public float endAngle;
        public int[] angleValues;
        public float baseAngle;
        public float maxAngle;

        // Result of the nearest-entry search and the last given angle
        public int nearestIndex;
        /**
         * nearestIndex and nearestAngle hold the result of the last terminal setExposure search,
         * and angle holds its measured argument. getMinLevel returns the index widened to float.
         */
        public float nearestAngle;
        public float angle;

        // Alternate values
        public float altAngle;
        /**
         * setAlt writes only angleAlt among these three. getScale reads altAngle in alternate
         * mode.
         */
        public int altIndex;
        public float angleAlt;

        public boolean enabled;
        public float angleLimit;

        public boolean enabledAlt;
        public float limitAlt;

        public AngleSetting(float min, float max, int[] level, float scale, float pivot, boolean isTerminal,
                            boolean isAlternate, boolean angle0, float v) {
            super();

            this.label = ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString();

            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.startAngle = min;
            this.endAngle = max;
            this.angleValues = level;
            this.baseAngle = scale;
            this.maxAngle = pivot;


            // The primary and alternate enable flag and limit both start from angle0 and v. The
            // search results stay 0 until the first terminal setExposure.
            this.enabled = angle0;
            this.angleLimit = v;

            this.enabledAlt = angle0;
            this.limitAlt = v;

            if (terminal) {
                active = true;
            }

        }

        @Override
        public float getOffset() {
            return startAngle;
        }

        @Override
        public float getTargetLevel() {
            return endAngle;
        }

        @Override
        public float getMinLevel() {
            return nearestIndex;
        }

        @Override
        public float getMaxLevel() {
            return angle;
        }
        @Override
        public int getAltIndex() { return altIndex; }
        @Override
        public float getScale() {
            return flagB ? altAngle : nearestAngle;
        }


        @Override
        public float getPeakLevel() { return angleLimit; }

        @Override
        public float getMinThreshold() {
            return flagB ? angleAlt : angle;
        }

        @Override
        public float getMaxThreshold() {
            return maxAngle;
        }

        @Override
        public float getLowLimit() {
            return flagB ? limitAlt : angleLimit;
        }

        @Override
        public float getRatio() {
            return baseAngle;
        }
        @Override
        public float getAltLimit() { return limitAlt; }
        @Override
        public float getAltAngle() { return angleAlt; }

        @Override
        public boolean isEnabled() {
            return flagB ? enabledAlt : enabled;
        }

        @Override
        public boolean isEnabledAlt() { return enabledAlt; }
        @Override
        public boolean isExposing() { return enabled; }

        @Override
        public void setExposure(boolean enable, float limit, float measured) {
            if (terminal) {
                enabled = enable;
                angleLimit = limit;
                angle = measured;

                // Find the entry of opposite (or zero) sign whose magnitude is nearest to the mirrored limit
                float mirrored = (limit < 0) ? Math.abs(90 + limit) : (90 - limit);
                // Example: with angleValues {-60, -45, 20, 50} and limit 30, mirrored is 60. Only
                // -60 and -45 qualify, at distances 0 and 15, giving index 0 and angle -60. With
                // limit -30, mirrored is again 60. Now 20 and 50 qualify, at distances 40 and 10,
                // giving index 3 and angle 50.
                int best = 0;
                // Starting at 100 means an entry whose distance is 100 or more is never picked. If
                // nothing qualifies, best stays 0 and entry 0 is used, so angleValues must be
                // non-empty or the read below throws.
                float bestDist = 100f;
                for (int i = 0; i < angleValues.length; i++) {
                    float av = angleValues[i];
                    // A zero limit makes every product zero, so all entries qualify; a zero entry
                    // qualifies for any limit.
                    if (!(limit * av > 0)) {
                        float dist = Math.abs(Math.abs(av) - mirrored);
                        // Strict less-than keeps the earliest entry when two distances tie.
                        if (dist < bestDist) {
                            best = i;
                            bestDist = dist;
                        }
                    }
                }
                nearestAngle = angleValues[best];
                nearestIndex = best;
                activate();
            }
            // Non-terminal nodes change nothing and send no notification. Alternate nodes update
            // but stay silent.
            if (terminal && !flagB && filter != null) { filter.onBlockChanged(this); }
        }

        public AngleState asAngleState() {
            return flagB ? this : null;
        }

        @Override
        public void setAlt(boolean enable, float limit, float altValue) {
            // Writes the alternate values directly: there is no flagB check, no change test and no
            // listener call, and altIndex is left as it was.
            this.enabledAlt = enable;
            this.limitAlt = limit;
            angleAlt = altValue;
        }
    }

    /**
     * Each *State interface exposes only one setting's alternate slot. The matching as...State
     * methods return the setting only when flagB is set, and null otherwise.
     */
    public interface AngleState {
        boolean isEnabledAlt();

        void setAlt(boolean enabled, float limit, float angle);

        float getAltAngle();

        float getAltLimit();

        int getAltIndex();
    }

    public interface FlagState {
        boolean flagAltValue();

        void setFlagAlt(boolean v);
    }

    public interface FocusState {
        void setFocusAlt(int v);

        int focusAltValue();
    }

    public interface HarmonicState {
        boolean harmonicAltValue();

        void setHarmonicAlt(boolean v);
    }

    public interface ImageState {
        void setImageAlt(int v);

        int imageAltValue();
    }

    public interface RangeState {
        void setRangeAlt(int v);

        int rangeAltValue();
    }

    public interface VectorState {
        void setVectorAlt(int[] v);

        int[] getVectorAlt();
    }

    // ── 7. FocusSetting ──

    public static class FocusSetting extends ScanNode
            implements DeviceContracts.CurveSource, DeviceContracts.ModeControl, FocusState {
        public int focusValue;
        public float[][] focusTable;
        public int focusDepth;
        public int focusWidth;
        public int focusAlt;

        /**
         * start is the curve table served by getCurve. scale and pivot become focusDepth and
         * focusWidth, which getHeight and getDepth return.
         */
        public FocusSetting(float[][] start, int scale, int pivot, boolean isTerminal, boolean isAlternate, int v) {
            super();
            this.label = ConfigNode.ImageFeature.FOCUS.toString();

            this.focusTable = start;
            this.focusDepth = scale;
            this.focusWidth = pivot;
            this.terminal = isTerminal;
            this.flagB = isAlternate;
            this.focusValue = v;
            this.focusAlt = v;
            this.depth2 = 0;
            this.locked = false;
            // count snapshots the static focusCount at construction. setParent later copies only
            // between settings built while focusCount had the same value.
            this.count = focusCountValue();

            if (terminal) {
                active = true;
            }
        }

        /**
         * Shared by every FocusSetting instance. After incrementCount, newly built settings carry
         * a different count and neither accept values from earlier ones nor pass values to them.
         */
        public static int focusCount = 0;

        public int focusCountValue() {
            return focusCount;
        }

        public static void incrementCount() {
            focusCount++;
        }

        @Override
        public void setMode(int value) {
            if (terminal) {
                focusValue = value;
                activate();
            }
            if (terminal && !flagB && filter != null) filter.onBlockChanged(this);
        }

        @Override
        public int getMode() {
            return focusValue;
        }

        @Override
        public int getHeight() {
            return focusDepth;
        }

        @Override
        public int getDepth() {
            return focusWidth;
        }

        @Override
        public float[] getCurve(int index) {
            // An out-of-range index yields null rather than throwing.
            if (index < 0 || index >= focusTable.length) return null;
            return focusTable[index];
        }

        @Override
        public int getWidth() {
            return flagB ? focusAlt : focusValue;
        }

        public FocusState asFocusState() {
            return flagB ? this : null;
        }

        // FocusState narrow interface
        @Override
        public void setFocusAlt(int v) {
            if (flagB && focusAlt != v) {
                focusAlt = v;
                if (filter != null) filter.onBlockChanged(this);
            }
        }

        @Override
        public int focusAltValue() {
            return focusAlt;
        }

        /**
         * Averages one curve: {1, 2, 3} gives 2.0. An out-of-range index makes the loop throw
         * NullPointerException on the null curve, and an empty curve gives 0f / 0, which is NaN.
         * The local count shadows the field.
         */
        public float averageFocus(int index) {
            float total = 0;
            int count = 0;
            for (float row : getCurve(index)) {
                total += row;
                count++;
            }

            return total / count;
        }

        @Override
        public void setParent(ConfigNode other) {
            if (other == null || other == this) return;
            FocusSetting r = (FocusSetting) other;
            // A generation mismatch returns before activate, so nothing is copied and activation
            // does not change.
            if (r.count != count) return;

            if (terminal && r.terminal) {
                focusValue = r.focusValue;
            }
            if (flagB && r.flagB) {
                focusAlt = r.focusAlt;
            }
            activate();
        }
    }
}
