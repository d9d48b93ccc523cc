/*
 * Holds scan settings as ScanNode subclasses, each labelled in its constructor with a ConfigNode
 * name. Most keep two copies of a value: autoValue, written by a terminal-side setter only when
 * terminal is set, and manualValue, written by setManualValue only when flagB is set. The
 * effective getter reads manualValue when flagB is set and autoValue otherwise, and asWritable
 * returns the matching control interface only in that case, otherwise null. Setters report changes
 * to the inherited filter through onBlockChanged, and setParent copies values from a node of the
 * same class and calls activate. SingleTaskParam and the two F0 classes instead hold a counter or
 * a float list.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class PulseParams {

    /**
     * Counts repeated calls against limit, which defaults to 5, and keeps an engaged flag driven
     * by update. It has no auto/manual pair and never notifies the filter.
     */
    public static class SingleTaskParam extends ScanNode {
        public boolean engaged;
        public int count;
        public boolean limitReached;
        public int limit = 5;

        public SingleTaskParam() {
            this.label = ConfigNode.PowerParam.PW_SINGLE_TASK.toString();
        }

        /**
         * Increments before comparing, so limitReached first turns true on the call that takes
         * count past limit. With limit 5, calls one to five leave it false and the sixth, reaching
         * count 6, sets it. It then stays true until reset or update clears it.
         */
        public void increment() {
            if (++count > limit) {
                limitReached = true;
            }
        }

        public int getLimit() {
            return limit;
        }

        public boolean isEngaged() {
            return engaged;
        }

        public boolean isLimitReached() {
            return limitReached;
        }

        /**
         * Clears only the counter and the flag; engaged and limit keep their values.
         */
        public void reset() {
            limitReached = false;
            count = 0;
        }

        /**
         * The new limit is used from the next increment on; a limitReached that is already true is
         * not re-evaluated here.
         */
        public void setLimit(int limit) {
            this.limit = limit;
        }

        // Levels above 3 engage; the counter restarts unless it was already engaged at such a level.
        public void update(int level) {
            // Trace from engaged false: level 5 clears the counter and then sets engaged; a later
            // level 4 keeps count because engaged is already true; level 2 clears the counter and
            // sets engaged back to false.
            if (level <= 3 || !engaged) {
                limitReached = false;
                count = 0;
            }
            engaged = level > 3;
        }
    }

    /**
     * Holds an optional list of float samples plus a selected index. Until setValues creates the
     * list, getRatio falls back to defaultValue and getSampleCount reports 1.
     */
    public static class F0Param extends ScanNode implements Accessors2.Scalar {
        public List<Float> values;
        public int index = 0;
        public float defaultValue;

        public F0Param(float defaultValue) {
            this.label = ConfigNode.PowerParam.PW_F0.toString();
            this.defaultValue = defaultValue;
        }

        @Override
        public int getSampleCount() {
            return values != null ? values.size() : 1;
        }

        /**
         * Needs setValues to have run first, since it reads values.size(). An index outside 0 to
         * size - 1 returns -1f and leaves index as it was; a valid one becomes the index that
         * getRatio reads.
         */
        public float selectValue(int i) {
            if (i < 0 || i >= values.size()) {
                return -1f;
            }
            index = i;
            return values.get(i);
        }

        /**
         * One list is reused: it is cleared and refilled with the first size entries of data, so
         * size must not exceed data.length. index is not touched, so the earlier selection now
         * points at the same position in the new contents.
         */
        public void setValues(float[] data, int size) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.clear();
            for (int i = 0; i < size; i++) {
                values.add(data[i]);
            }
        }

        @Override
        public float getRatio() {
            // Once the list exists, even when empty, this reads the entry at index, so index must
            // be valid for the current contents.
            return values != null ? values.get(index) : defaultValue;
        }
    }

    /**
     * A PRF setting backed by three int arrays that share one index range, minValue to maxValue
     * inclusive: table feeds lookup, floatTable feeds valueAt and weights feeds scaleAt.
     */
    public static class PrfParam extends ScanNode implements Accessors2.Table, Accessors2.Cursor, PrfControl {
        public int[] table;
        public int[] floatTable;
        public int[] weights;
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        /**
         * Both value copies start at param. A terminal node is forced active; otherwise active
         * keeps whatever ScanNode gives it.
         */
        public PrfParam(int[] table, int min, int max, int[] floatTable, int[] weights,
                        boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.PowerParam.PW_PRF.toString();
            this.table = table;
            this.floatTable = floatTable;
            this.weights = weights;
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getRows() {
            // getRows returns the lower index bound and getCount the upper one; both are bounds of
            // the table range, not sizes.
            return minValue;
        }

        @Override
        public int getColumns() {
            // Effective value: with autoValue 3, manualValue 7 and flagB set this returns 7; with
            // flagB clear it returns 3.
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getCount() {
            return maxValue;
        }

        @Override
        public float valueAt(int i) {
            // Any index outside minValue to maxValue yields 0f; inside, the int entry widens to
            // float, so floatTable needs at least maxValue + 1 entries.
            return i >= minValue && i <= maxValue ? floatTable[i] : 0f;
        }

        @Override
        public float scaleAt(int i) {
            // Same inclusive range guard as valueAt, applied to weights, which needs the same
            // length.
            return i >= minValue && i <= maxValue ? weights[i] : 0f;
        }

        @Override
        public int getPosition() {
            // Always the terminal-side copy, whatever flagB says.
            return autoValue;
        }

        @Override
        public void setManualValue(int newValue) {
            // Does nothing unless flagB is set, and an equal value is a no-op, so the filter only
            // hears of real changes. Unlike setParent, no range check is made.
            if (flagB && manualValue != newValue) {
                manualValue = newValue;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        /**
         * activate fires on every terminal write, even when the value is unchanged. The
         * filter is told only while autoValue is the effective value, that is, when flagB is
         * false.
         */
        @Override
        public void setPosition(int index) {
            if (terminal) {
                // Any index is stored as given; nothing checks it against minValue and maxValue.
                autoValue = index;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public int lookup(int i) {
            return i >= minValue && i <= maxValue ? table[i] : 0;
        }

        public PrfControl asWritable() {
            // Hands out the narrow PrfControl view only when flagB is set, so callers receive null
            // for nodes whose manual value cannot be written.
            return flagB ? this : null;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setParent(ConfigNode p) {
            // Returns before the cast and before activate, so a null or self source leaves the
            // node fully untouched.
            if (p == null || p == this) {
                return;
            }
            // p must be a PrfParam; a ConfigNode of another class makes this cast throw
            // ClassCastException.
            PrfParam src = (PrfParam)p;
            if (terminal && src.terminal) {
                // An out-of-range source value is skipped and the current value kept, yet
                // activate below still fires.
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            // The manual copy moves only when both nodes have flagB set and the source value lies
            // within this node's minValue to maxValue.
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            // Runs whether or not either copy was taken, including when neither flag pair matched.
            activate();
        }
    }

    /**
     * Write view returned by PrfParam.asWritable; it exposes only the manual value.
     */
    public interface PrfControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * Same two-copy scheme as PrfParam over a single int table, with getIndex and setIndex as the
     * terminal-side pair and no float or weight arrays.
     */
    public static class ColorPrfParam extends ScanNode implements Accessors2.Lookup, Accessors2.Pointer, ColorPrfControl {
        public int[] table;
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public ColorPrfParam(int[] table, int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.ColorParam.COLOR_POWER_PRF.toString();
            this.table = table;
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getRows() {
            // getRows is the lower index bound and getCount the upper one, matching the guard in
            // lookup.
            return minValue;
        }

        @Override
        public int getColumns() {
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getIndex() {
            return autoValue;
        }

        @Override
        public int getCount() {
            return maxValue;
        }

        @Override
        public int lookup(int i) {
            // table needs at least maxValue + 1 entries; any index outside minValue to maxValue
            // gives 0.
            return i >= minValue && i <= maxValue ? table[i] : 0;
        }

        public ColorPrfControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setManualValue(int value) {
            // Ignored unless flagB is set; equal values do not reach the filter.
            if (flagB && manualValue != value) {
                manualValue = value;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setIndex(int param) {
            // Stores param unchecked and calls activate on every terminal write, even when the
            // value is unchanged; the filter is told only when flagB is clear, because only then
            // is autoValue the effective value.
            if (terminal) {
                autoValue = param;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a ColorPrfParam.
            ColorPrfParam src = (ColorPrfParam)p;
            if (terminal && src.terminal) {
                // An out-of-range source value is skipped, keeping the current one; activate below
                // still runs.
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    /**
     * A single float angle with no auto/manual pair and no terminal gate.
     */
    public static class AngleParam extends ScanNode {
        public float angle;

        public AngleParam(float angle) {
            this.label = ConfigNode.PowerParam.PW_ANGLE.toString();
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }

        public void setAngle(float v) {
            // Stores any value and notifies the filter on every call, even an unchanged one,
            // whereas the manual setters in this file skip equal values.
            this.angle = v;
            if (filter != null) {
                filter.onBlockChanged(this);
            }
        }
    }

    /**
     * Write view returned by ColorFocusParam.asWritable, limited to the manual value.
     */
    public interface ColorFocusControl {
        void setManualValue(int value);

        int getManualValue();
    }

    /**
     * Write view returned by ColorPrfParam.asWritable, limited to the manual value.
     */
    public interface ColorPrfControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * A focus setting over a table of float rows; rowAt selects rows by position in the table,
     * while minValue and maxValue are only reported through getColumns and getDepth.
     */
    public static class FocusParam extends ScanNode implements Accessors2.Matrix2, Accessors2.Flag, FocusControl {
        public float[][] table;
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public FocusParam(float[][] table, int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.PowerParam.PW_FOCUS.toString();
            this.table = table;
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;
            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getRows() {
            // Effective value, read as getRows: manualValue when flagB is set, else autoValue.
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getColumns() {
            return minValue;
        }

        @Override
        public int getFlag() {
            // Always the terminal-side copy, regardless of flagB.
            return autoValue;
        }

        @Override
        public int getDepth() {
            return maxValue;
        }

        @Override
        public float[] rowAt(int i) {
            // Bounds come from table.length, not from minValue and maxValue; any other index
            // returns null.
            if (i >= 0 && i < table.length) {
                return table[i];
            }
            return null;
        }

        public FocusControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int newValue) {
            // Ignored unless flagB is set and the value differs; recalculate runs before the
            // filter is told.
            if (flagB && manualValue != newValue) {
                manualValue = newValue;
                recalculate();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        /**
         * Children are refreshed before activate runs.
         */
        @Override
        public void setFlag(int i) {
            if (terminal) {
                autoValue = i;
                recalculate();
                activate();
            }

            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        public void recalculate() {
            // Only forwards to the inherited refreshChildren, giving the setters one name to call.
            refreshChildren();
        }

        public float getAverage(int row) {
            // Mean of one row: for a row of 1, 2 and 3 the sum 6 over count 3 gives 2. An empty
            // row gives 0f / 0f, which is NaN, and the row index must be valid because rowAt
            // returns null otherwise.
            float[] values = rowAt(row);
            float sum = 0f;
            float count = 0f;
            for (float x : values) {
                sum += x;
                count += 1f;
            }
            return sum / count;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            FocusParam src = (FocusParam)p;
            if (terminal && src.terminal) {
                // Unlike the PRF classes, both copies are taken without any range check, and
                // children are not refreshed here.
                autoValue = src.autoValue;
            }
            if (flagB && src.flagB) {
                manualValue = src.manualValue;
            }
            activate();
        }
    }

    /**
     * Write view returned by FocusParam.asWritable, limited to the manual value.
     */
    public interface FocusControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * Same row-table scheme as FocusParam, calling refreshChildren directly, and additionally
     * overriding getParent.
     */
    public static class ColorFocusParam extends ScanNode implements Accessors2.Grid, Accessors2.Switch2, ColorFocusControl {
        public float[][] table;
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public ColorFocusParam(float[][] table, int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString();
            this.table = table;
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;
            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getRows() {
            // Effective value, read as getRows; getCols returns minValue and getDepth maxValue as
            // raw bounds.
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getCols() {
            return minValue;
        }

        @Override
        public int getState() {
            return autoValue;
        }

        @Override
        public int getDepth() {
            return maxValue;
        }

        @Override
        public float[] rowAt(int i) {
            // Row bounds come from table.length; any other index returns null.
            if (i >= 0 && i < table.length) {
                return table[i];
            }
            return null;
        }

        public ColorFocusControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int newValue) {
            // Children are refreshed before the filter is notified, and only for a real change on
            // a flagB node.
            if (flagB && manualValue != newValue) {
                manualValue = newValue;
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setState(int i) {
            if (terminal) {
                // Stored unchecked; children are refreshed before activate, as in
                // FocusParam.setFlag.
                autoValue = i;
                refreshChildren();
                activate();
            }

            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        public float getAverage(int row) {
            // Mean of one row using an int count, promoted to float for the division: a row of 2
            // and 4 gives 6 / 2 = 3. An empty row yields NaN.
            float[] values = rowAt(row);
            float sum = 0f;
            int count = 0;
            for (float x : values) {
                sum += x;
                ++count;
            }
            return sum / count;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            ColorFocusParam src = (ColorFocusParam)p;
            if (terminal && src.terminal) {
                // Copied without a range check, as in FocusParam.
                autoValue = src.autoValue;
            }
            if (flagB && src.flagB) {
                manualValue = src.manualValue;
            }
            // Both steps run once past the null and self guard, children first and activate
            // second, even when nothing was copied.
            refreshChildren();
            activate();
        }

        @Override
        public ConfigNode getParent() {
            // A terminal node reports itself; any other reports null.
            return terminal ? this : null;
        }

    }

    /**
     * Same float-list behaviour as F0Param, with the size exposed as getCount instead of
     * getSampleCount.
     */
    public static class ColorF0Param extends ScanNode implements Accessors2.Ratio {
        public List<Float> values;
        public int index = 0;
        public float defaultValue;

        public ColorF0Param(float defaultValue) {
            this.label = ConfigNode.ColorParam.COLOR_F0.toString();
            this.defaultValue = defaultValue;
        }

        public int getCount() {
            return values != null ? values.size() : 1;
        }

        /**
         * Needs setValues first; out-of-range indices return -1f and keep the current selection.
         */
        public float selectValue(int i) {
            if (i < 0 || i >= values.size()) {
                return -1f;
            }
            index = i;
            return values.get(i);
        }

        /**
         * Clears and refills one reused list from the first size entries of data; index is left as
         * it was.
         */
        public void setValues(float[] data, int size) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.clear();
            for (int i = 0; i < size; i++) {
                values.add(data[i]);
            }
        }

        @Override
        public float getRatio() {
            // defaultValue is used only while no list exists; an existing list, even an empty one,
            // is read at index.
            return values != null ? values.get(index) : defaultValue;
        }
    }

    /**
     * A quadrangle setting holding a count value and four corner values, each with a manual copy
     * (cornerC to cornerF) and an auto copy (autoCornerC to autoCornerF), plus X, Y, width and
     * height bounds that fill uses to validate new corners.
     */
    public static class QuadrangleParam extends ScanNode implements Accessors2.Settings2, Accessors2.Buffer2, QuadrangleControl {
        public float[] table;
        public int minValue;
        public int maxValue;
        public int minY;
        public int maxY;
        public int minX;
        public int maxX;
        public int minHeight;
        public int minWidth;
        public int maxHeight;
        public int maxWidth;
        public int manualValue;
        public int autoValue;
        public int cornerC;
        public int autoCornerC;
        public int cornerD;
        public int autoCornerD;
        public int cornerE;
        public int autoCornerE;
        public int cornerF;
        public int autoCornerF;

        /**
         * The parameter order lists minWidth before maxWidth and minHeight before maxHeight; each
         * field is assigned from the parameter of the same name, and each corner argument seeds
         * both its manual and auto copies.
         */
        public QuadrangleParam(float[] table, int min, int max, int minY, int maxY, int minX, int maxX,
                               int minWidth, int maxWidth, int minHeight, int maxHeight,
                               boolean ta, boolean transplanted, int totalCount,
                               int offset, int align, int frameIndex, int length) {
            this.label = ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString();
            this.table = table;
            this.minValue = min;
            this.maxValue = max;
            this.minY = minY;
            this.maxY = maxY;
            this.minX = minX;
            this.maxX = maxX;
            this.minHeight = minHeight;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
            this.terminal = ta;
            this.flagB = transplanted;
            this.manualValue = totalCount;
            this.autoValue = totalCount;

            this.cornerC = offset;
            this.autoCornerC = offset;
            this.cornerD = align;
            this.autoCornerD = align;
            this.cornerE = frameIndex;
            this.autoCornerE = frameIndex;
            this.cornerF = length;
            this.autoCornerF = length;
            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getBandCount() {
            // The bound getters return raw fields: getBandCount minHeight, getThreshold minWidth,
            // getStride maxWidth, getHopSize minX, getPadding maxX, getFrameSize minY, getBitDepth
            // maxY, getSeekStep minValue and getTicks maxValue.
            return minHeight;
        }

        @Override
        public int getTicks() {
            return maxValue;
        }

        @Override
        public int getSeekStep() {
            return minValue;
        }

        @Override
        public int getBitDepth() {
            return maxY;
        }

        @Override
        public int getPadding() {
            return maxX;
        }

        @Override
        public int getChannels() {
            // Effective count. The corner getters follow the same rule: getVersion, getColStride,
            // getRowStride and getLength read corners C, D, E and F from the manual set when flagB
            // is set, while getOffset, getAlign, getQueueSize and getTimeout always read the auto
            // set.
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getWindowSize() {
            // Upper limit for the span align - offset in fill: maxHeight 102 gives 100.
            return maxHeight - 2;
        }

        @Override
        public int getLength() {
            return flagB ? cornerF : autoCornerF;
        }

        @Override
        public int getFrameSize() {
            return minY;
        }

        @Override
        public int getOffset() {
            return autoCornerC;
        }

        @Override
        public int getAlign() {
            return autoCornerD;
        }

        @Override
        public int getQueueSize() {
            return autoCornerE;
        }

        @Override
        public int getHopSize() {
            return minX;
        }

        @Override
        public int getStride() {
            return maxWidth;
        }

        @Override
        public int getTimeout() {
            return autoCornerF;
        }

        @Override
        public int getThreshold() {
            return minWidth;
        }

        @Override
        public int getVersion() {
            return flagB ? cornerC : autoCornerC;
        }

        @Override
        public int getRowStride() {
            return flagB ? cornerE : autoCornerE;
        }

        @Override
        public int getColStride() {
            return flagB ? cornerD : autoCornerD;
        }

        @Override
        public int getCapacity() {
            // Always the auto count, regardless of flagB.
            return autoValue;
        }

        @Override
        public int getCornerC() {
            // getCornerC to getCornerF return the manual corners whatever flagB says, which is
            // what QuadrangleControl exposes.
            return cornerC;
        }

        @Override
        public int getCornerD() {
            return cornerD;
        }

        @Override
        public int getCornerE() {
            return cornerE;
        }

        @Override
        public int getCornerF() {
            return cornerF;
        }

        @Override
        public float ratioOf(int i) {
            // Any index outside minValue to maxValue gives 0f; table needs at least maxValue + 1
            // entries.
            return i >= minValue && i <= maxValue ? table[i] : 0f;
        }

        @Override
        public void setOffset(int w) {
            if (terminal) {
                // Writes the auto count rather than a corner, and stores w unchecked.
                autoValue = w;
                activate();
            }
            if (terminal && !flagB) {
                // When autoValue is effective, children are refreshed before the filter hears of
                // the change.
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        public QuadrangleControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setManualValue(int totalCount) {
            // Only for a flagB node and a real change; children are refreshed before the filter is
            // told.
            if (flagB && manualValue != totalCount) {
                manualValue = totalCount;
                refreshChildren();

                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setCorners(int offset, int align, int frameIndex, int length) {
            // Ignored unless flagB is set. All four manual corners are replaced together when any
            // one differs, without the clamping and size checks that fill applies, and children
            // are not refreshed.
            if (!flagB) {
                return;
            }
            if (cornerC != offset || cornerD != align || cornerE != frameIndex || cornerF != length) {
                cornerC = offset;
                cornerD = align;
                cornerE = frameIndex;
                cornerF = length;

                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a QuadrangleParam.
            QuadrangleParam src = (QuadrangleParam)p;
            if (terminal && src.terminal) {
                // The auto corners travel only together with an in-range autoValue; an
                // out-of-range source count blocks all five fields.
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                    autoCornerC = src.autoCornerC;
                    autoCornerD = src.autoCornerD;
                    autoCornerE = src.autoCornerE;
                    autoCornerF = src.autoCornerF;
                }
            }
            if (flagB && src.flagB) {
                // Same for the manual set: all five manual fields move only when the source
                // manualValue is within minValue to maxValue.
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                    cornerC = src.cornerC;
                    cornerD = src.cornerD;
                    cornerE = src.cornerE;
                    cornerF = src.cornerF;
                }
            }
            // activate runs before refreshChildren here, the reverse of ColorFocusParam.setParent.
            activate();
            refreshChildren();
        }

        @Override
        public void fill(int offset, int align, int frameIndex, int length) {
            // Clamps each edge into its bounds: offset up to minX, align down to maxX, frameIndex
            // up to minY and length down to maxY.
            if (offset < getHopSize()) {
                offset = getHopSize();
            }
            if (align > getPadding()) {
                align = getPadding();
            }
            if (frameIndex < getFrameSize()) {
                frameIndex = getFrameSize();
            }
            if (length > getBitDepth()) {
                length = getBitDepth();
            }

            // The span align - offset must be at least 6 and at most getWindowSize. Example with
            // minX 10, maxX 200 and maxHeight 102: offset 4 clamps to 10, align 100 gives 90,
            // within 6 to 100, so the call continues.
            int d = align - offset;
            if (d > getWindowSize()) {
                return;
            }
            if (d <= 5) {
                return;
            }

            // The second span length - frameIndex must be at least 6 and at most getStride;
            // frameIndex 20 with length 25 gives 5, so the call returns with nothing written.
            d = length - frameIndex;
            if (d > getStride()) {
                return;
            }
            if (d <= 5) {
                return;
            }

            // Only the auto corners change; the count and the manual corners stay put, and
            // activate runs even when the corners are unchanged.
            if (terminal) {
                autoCornerC = offset;
                autoCornerD = align;
                autoCornerE = frameIndex;
                autoCornerF = length;

                activate();
            }

            // Children are refreshed and the filter notified only when the auto corners are the
            // effective ones, that is when flagB is clear.
            if (terminal && !flagB) {
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

    }

    /**
     * Write view returned by QuadrangleParam.asWritable, covering the manual count and the four
     * manual corners.
     */
    public interface QuadrangleControl {
        int getManualValue();

        void setManualValue(int v);

        int getCornerF();

        int getCornerD();

        int getCornerC();

        void setCorners(int corner1, int corner2, int corner3, int corner4);

        int getCornerE();
    }

    /**
     * A steering setting using the standard two-copy scheme over one int table.
     */
    public static class SteerParam extends ScanNode implements Accessors2.Window2, Accessors2.Reading, SteerControl {
        public int[] table;
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public SteerParam(int[] table, int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.PowerParam.PW_STEER.toString();
            this.table = table;
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getSize() {
            // getSize is the lower index bound and getStart the upper one; getEnd is the effective
            // value and getValue5 the auto copy.
            return minValue;
        }

        @Override
        public int getStart() {
            return maxValue;
        }

        @Override
        public int getEnd() {
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int offsetOf(int i) {
            // Any index outside minValue to maxValue yields 0; table needs at least maxValue + 1
            // entries.
            return i >= minValue && i <= maxValue ? table[i] : 0;
        }

        public SteerControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setManualValue(int value) {
            // Ignored unless flagB is set and the value changes.
            if (flagB && manualValue != value) {
                manualValue = value;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setValue(int p0) {
            if (terminal) {
                // Stored unchecked; activate fires on every terminal write, and the filter is told
                // only when flagB is clear.
                autoValue = p0;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public int getValue5() {
            return autoValue;
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a SteerParam.
            SteerParam src = (SteerParam)p;
            if (terminal && src.terminal) {
                // Out-of-range source values are skipped per copy; activate still runs afterwards.
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    /**
     * Write view returned by SteerParam.asWritable, limited to the manual value.
     */
    public interface SteerControl {
        int getManualValue();

        void setManualValue(int value);
    }

    /**
     * Write view returned by DynamicRangeParam.asWritable, limited to the manual value.
     */
    public interface DynamicRangeControl {
        public void setManualValue(int i);

        public int getManualValue();
    }

    /**
     * A dynamic range setting with no table; minValue and maxValue only bound what setParent
     * accepts and are reported as raw values.
     */
    public static class DynamicRangeParam extends ScanNode implements Accessors2.Sizes, Accessors2.Counter, DynamicRangeControl {
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public DynamicRangeParam(int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString();
            this.minValue = min;
            this.maxValue = max;
            this.manualValue = param;
            this.autoValue = param;
            this.terminal = ta;
            this.flagB = transplanted;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getDepth() {
            // getDepth returns minValue and getHeight maxValue; getCount is the auto copy and
            // getWidth the effective value.
            return minValue;
        }

        @Override
        public int getHeight() {
            return maxValue;
        }

        @Override
        public int getCount() {
            return autoValue;
        }

        @Override
        public int getWidth() {
            return flagB ? manualValue : autoValue;
        }

        public DynamicRangeControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int newValue) {
            // Ignored unless flagB is set and the value changes; no range check is made.
            if (flagB && manualValue != newValue) {
                manualValue = newValue;

                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setCount(int count) {
            if (terminal) {
                // Stored unchecked, unlike setParent, which only takes in-range values.
                autoValue = count;
                activate();
            }

            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a DynamicRangeParam.
            DynamicRangeParam src = (DynamicRangeParam)p;

            if (terminal && src.terminal) {
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    /**
     * A wall filter setting with the standard two-copy scheme and no table.
     */
    public static class WallFilterParam extends ScanNode implements Accessors2.Stats, Accessors2.Toggle, WallFilterControl {
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public WallFilterParam(int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.ColorParam.COLOR_POWER_WF.toString();
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getAverage() {
            // getAverage returns minValue and getMax maxValue; getMin is the effective value and
            // getEnabled the auto copy.
            return minValue;
        }

        @Override
        public int getMax() {
            return maxValue;
        }

        @Override
        public int getMin() {
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getEnabled() {
            return autoValue;
        }

        @Override
        public void setEnabled(int p0) {
            if (terminal) {
                // Stored unchecked; activate fires on every terminal write and the filter only
                // when flagB is clear.
                autoValue = p0;
                activate();
            }

            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        public WallFilterControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int value) {
            // Ignored unless flagB is set and the value changes.
            if (flagB && manualValue != value) {
                manualValue = value;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a WallFilterParam.
            WallFilterParam src = (WallFilterParam)p;
            if (terminal && src.terminal) {
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    public interface WallFilterControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * A gain setting whose terminal-side setter clamps its input to the bounds.
     */
    public static class GainParam extends ScanNode implements Accessors2.Range, Accessors2.Slot, GainControl {
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public GainParam(int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.PowerParam.PW_GAIN.toString();
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getMin() {
            // getMin returns maxValue and getMax returns minValue, so callers receive the bounds
            // in that order.
            return maxValue;
        }

        @Override
        public int getMax() {
            return minValue;
        }

        @Override
        public int getMid() {
            // Effective value; getIndex below always returns the auto copy.
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getIndex() {
            return autoValue;
        }

        public GainControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int value) {
            // Only for flagB nodes and real changes; unlike setIndex, no clamping is applied.
            if (flagB && manualValue != value) {
                manualValue = value;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setIndex(int param) {
            // Clamps before the terminal check: with bounds 0 to 10, 15 becomes 10 and -3 becomes
            // 0. On a non-terminal node the clamped value is simply discarded. If minValue
            // exceeded maxValue, the second clamp would decide the result.
            if (param < minValue) {
                param = minValue;
            }
            if (param > maxValue) {
                param = maxValue;
            }
            if (terminal) {
                autoValue = param;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a GainParam.
            GainParam src = (GainParam)p;
            if (terminal && src.terminal) {
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    /**
     * Write view returned by GainParam.asWritable, limited to the manual value.
     */
    public interface GainControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * Colour gain setting with the same clamping terminal setter as GainParam.
     */
    public static class ColorGainParam extends ScanNode implements Accessors2.Dimensions, Accessors2.Index, ColorGainControl {
        public int minValue;
        public int maxValue;
        public int autoValue;
        public int manualValue;

        public ColorGainParam(int min, int max, boolean ta, boolean transplanted, int param) {
            this.label = ConfigNode.ColorParam.COLOR_POWER_GAIN.toString();
            this.minValue = min;
            this.maxValue = max;
            this.terminal = ta;
            this.flagB = transplanted;
            this.autoValue = param;
            this.manualValue = param;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getDepth() {
            // getDepth returns minValue and getWidth maxValue; getHeight is the effective value
            // and getIndex the auto copy.
            return minValue;
        }

        @Override
        public int getWidth() {
            return maxValue;
        }

        @Override
        public int getHeight() {
            return flagB ? manualValue : autoValue;
        }

        @Override
        public int getIndex() {
            return autoValue;
        }

        public ColorGainControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setManualValue(int value) {
            // Only for flagB nodes and real changes, without clamping.
            if (flagB && manualValue != value) {
                manualValue = value;
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public int getManualValue() {
            return manualValue;
        }

        @Override
        public void setIndexValue(int param) {
            // Same clamp as GainParam.setIndex: bounds 2 to 8 turn 9 into 8 and 1 into 2.
            if (param < minValue) {
                param = minValue;
            }
            if (param > maxValue) {
                param = maxValue;
            }
            if (terminal) {
                autoValue = param;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a ColorGainParam.
            ColorGainParam src = (ColorGainParam)p;
            if (terminal && src.terminal) {
                if (src.autoValue >= minValue && src.autoValue <= maxValue) {
                    autoValue = src.autoValue;
                }
            }
            if (flagB && src.flagB) {
                if (src.manualValue >= minValue && src.manualValue <= maxValue) {
                    manualValue = src.manualValue;
                }
            }
            activate();
        }
    }

    /**
     * Write view returned by ColorGainParam.asWritable, limited to the manual value.
     */
    public interface ColorGainControl {
        void setManualValue(int v);

        int getManualValue();
    }

    /**
     * A volume setting with three auto/manual pairs (left, right, third), an int and a float table
     * indexed by minValue to maxValue, a separate range rangeMin to rangeMax for the right pair,
     * and a scale used by the derived levels.
     */
    public static class VolumeParam extends ScanNode implements Accessors2.Metrics, Accessors2.Control, VolumeControl {
        public int[] intTable;
        public float[] floatTable;
        public int minValue;
        public int maxValue;
        public int rangeMin;
        public int rangeMax;
        public int startIndex;
        public int endIndex;
        public int leftManual;
        public int leftAuto;
        public int rightManual;
        public int rightAuto;
        public int thirdManual;
        public int thirdAuto;
        public float scale;

        /**
         * index1 seeds both left copies, index2 both right copies and index3 both third copies.
         */
        public VolumeParam(int[] intTable, float[] floatTable, int min, int max,
                           int rangeMin, int rangeMax, int startIndex, int endIndex,
                           boolean ta, boolean transplanted, float scale, int index1,
                           int index2, int index3) {
            this.label = ConfigNode.PowerParam.PW_VOLUME.toString();
            this.intTable = intTable;
            this.floatTable = floatTable;
            this.minValue = min;
            this.maxValue = max;
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.terminal = ta;
            this.flagB = transplanted;
            this.leftManual = index1;
            this.leftAuto = index1;
            this.rightManual = index2;
            this.rightAuto = index2;
            this.thirdManual = index3;
            this.thirdAuto = index3;
            this.scale = scale;

            if (ta) {
                this.active = true;
            }
        }

        @Override
        public int getBlockCount() {
            // Effective right value; getFrameCount and getSampleRate give the effective left and
            // third values by the same flagB rule.
            return flagB ? rightManual : rightAuto;
        }

        @Override
        public int getFrameCount() {
            return flagB ? leftManual : leftAuto;
        }

        @Override
        public int getSampleRate() {
            return flagB ? thirdManual : thirdAuto;
        }

        @Override
        public int getChannelCount() {
            // Raw fields: getChannelCount is rangeMax, getTotalCount rangeMin, getUnitCount
            // startIndex, getRate endIndex, getMinCount maxValue and getMaxCount minValue.
            return rangeMax;
        }

        @Override
        public int getTotalCount() {
            return rangeMin;
        }

        @Override
        public int getUnitCount() {
            return startIndex;
        }

        @Override
        public int getMinCount() {
            return maxValue;
        }

        @Override
        public int getMaxCount() {
            return minValue;
        }

        @Override
        public float levelOf(int index) {
            // gainOf divided by scale; an out-of-range index gives 0f / scale, and a scale of 0
            // gives infinity or NaN.
            return gainOf(index) / scale;
        }

        @Override
        public int getRate() {
            return endIndex;
        }

        @Override
        public float gainOf(int index) {
            // Any index outside minValue to maxValue yields 0f; floatTable needs at least maxValue
            // + 1 entries.
            return index >= minValue && index <= maxValue ? floatTable[index] : 0f;
        }

        @Override
        public int bandOf(int index) {
            return index >= minValue && index <= maxValue ? intTable[index] : 0;
        }

        @Override
        public int getGain() {
            // The auto copies are read with crossed names: getGain returns rightAuto, getLimit
            // thirdAuto and getMode leftAuto.
            return rightAuto;
        }

        @Override
        public int getLimit() {
            return thirdAuto;
        }

        @Override
        public int getMode() {
            return leftAuto;
        }

        @Override
        public float getPeak() {
            // Effective right value times scale: right 4 and scale 2 give 8.
            return getBlockCount() * scale;
        }

        @Override
        public float getAverage() {
            // levelOf the effective left index plus the effective right value. With scale 2,
            // floatTable[3] = 8, left 3 and right 4: levelOf(3) = 4, so this returns 8 and
            // getFloor returns 16.
            return levelOf(getFrameCount()) + getBlockCount();
        }

        @Override
        public float getFloor() {
            return getAverage() * scale;
        }

        @Override
        public int getLeftManual() {
            return leftManual;
        }

        @Override
        public int getRightManual() {
            return rightManual;
        }

        @Override
        public int getThirdManual() {
            return thirdManual;
        }

        public void setScale(float scale) {
            // Equal values are ignored; otherwise children are refreshed before the filter is
            // told.
            if (this.scale != scale) {
                this.scale = scale;
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setLimit(int value) {
            if (terminal) {
                // setLimit writes leftAuto, read back by getMode; setMode writes thirdAuto, read
                // back by getLimit. Values are stored unchecked.
                leftAuto = value;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setMode(int value) {
            if (terminal) {
                thirdAuto = value;
                activate();
            }
            if (terminal && !flagB && filter != null) {
                filter.onBlockChanged(this);
            }
        }

        @Override
        public void setGain(int value) {
            if (terminal) {
                rightAuto = value;
                activate();
            }

            // Among the three auto setters only setGain also refreshes children, and it does so
            // before notifying the filter.
            if (terminal && !flagB) {
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        public VolumeControl asWritable() {
            return flagB ? this : null;
        }

        @Override
        public void setLeftManual(int value) {
            // Of the three manual setters only this one refreshes children, which happens before
            // the filter is told.
            if (flagB && leftManual != value) {
                leftManual = value;
                refreshChildren();
                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setRightManual(int value) {
            if (flagB && rightManual != value) {
                rightManual = value;

                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setThirdManual(int value) {
            if (flagB && thirdManual != value) {
                thirdManual = value;

                if (filter != null) {
                    filter.onBlockChanged(this);
                }
            }
        }

        @Override
        public void setParent(ConfigNode p) {
            if (p == null || p == this) {
                return;
            }
            // Throws ClassCastException if p is not a VolumeParam.
            VolumeParam src = (VolumeParam)p;
            if (terminal && src.terminal) {
                // The left pair is checked against minValue to maxValue, the range of the tables;
                // the right pair against rangeMin to rangeMax; the third pair is copied with no
                // check.
                if (src.leftAuto >= minValue && src.leftAuto <= maxValue) {
                    leftAuto = src.leftAuto;
                }
                if (src.rightAuto >= rangeMin && src.rightAuto <= rangeMax) {
                    rightAuto = src.rightAuto;
                }
                thirdAuto = src.thirdAuto;
            }
            if (flagB && src.flagB) {
                if (src.leftManual >= minValue && src.leftManual <= maxValue) {
                    leftManual = src.leftManual;
                }
                if (src.rightManual >= rangeMin && src.rightManual <= rangeMax) {
                    rightManual = src.rightManual;
                }
                thirdManual = src.thirdManual;
            }
            // activate runs before refreshChildren, and both run even when nothing was copied.
            activate();
            refreshChildren();
        }
    }

    /**
     * Write view returned by VolumeParam.asWritable, covering the three manual values.
     */
    public interface VolumeControl {
        public int getRightManual();

        public int getThirdManual();

        public int getLeftManual();

        public void setLeftManual(int i);

        public void setRightManual(int i);

        public void setThirdManual(int i);
    }
}
